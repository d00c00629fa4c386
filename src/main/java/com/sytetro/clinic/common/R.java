package com.sytetro.clinic.common;

/**
 * Resource ids for the shared module.
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_hospital_clinic = 0x7f04001f;
        public static int ic_launcher_background = 0x7f040021;
        public static int ic_launcher_foreground = 0x7f040022;
        public static int ic_stethoscope = 0x7f040024;

        public static int ic_heart_pulse = 0x7f04001e;

        public static int ic_clinic_cross = 0x7f04001d;

        public static int ic_language = 0x7f040020;

        public static int ic_stat_notify = 0x7f040023;

        public static int clinic_logo = 0x7f040000;
        public static int clinic_logo_off = 0x7f040001;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {
        }

        public static int portal_patient = 0x7f0a0126;
        public static int portal_doctor = 0x7f0a0125;
        public static int portal_secretary = 0x7f0a0127;
        public static int welcome_clinic_title = 0x7f0a0186;
        public static int welcome_clinic_subtitle = 0x7f0a0185;
        public static int clinic_full_title = 0x7f0a0022;
        public static int clinic_specialty = 0x7f0a0024;
        public static int common_hello = 0x7f0a0043;
        public static int common_back = 0x7f0a002a;
        public static int common_close = 0x7f0a0030;
        public static int common_unknown = 0x7f0a0052;
        public static int pick_language = 0x7f0a0124;
        public static int lang_fr = 0x7f0a00aa;
        public static int lang_ar = 0x7f0a00a8;
        public static int lang_en = 0x7f0a00a9;
        public static int service_5_title = 0x7f0a016a;
        public static int service_5_desc = 0x7f0a0169;
        public static int service_4_title = 0x7f0a0168;
        public static int service_4_desc = 0x7f0a0167;
        public static int service_3_title = 0x7f0a0166;
        public static int service_3_desc = 0x7f0a0165;
        public static int service_2_title = 0x7f0a0164;
        public static int service_2_desc = 0x7f0a0163;
        public static int service_1_title = 0x7f0a0162;
        public static int service_1_desc = 0x7f0a0161;
        public static int services_section_title = 0x7f0a016b;
        public static int clinic_sender_title = 0x7f0a0023;
        public static int role_patient = 0x7f0a0144;
        public static int role_doctor = 0x7f0a0143;
        public static int role_secretary = 0x7f0a0145;
        public static int login_new_patient = 0x7f0a00ad;
        public static int guest_welcome_action = 0x7f0a009b;
        public static int common_login = 0x7f0a0044;
        public static int common_password = 0x7f0a004a;
        public static int login_email_or_phone = 0x7f0a00ac;
        public static int login_to_book_title = 0x7f0a00b0;
        public static int common_cancel = 0x7f0a002d;
        public static int login_secretary_title = 0x7f0a00af;
        public static int login_doctor_title = 0x7f0a00ab;
        public static int continue_as_guest = 0x7f0a0059;
        public static int app_name_clinic = 0x7f0a0002;
        public static int network_debug_title = 0x7f0a00fe;
        public static int network_host_label = 0x7f0a0101;
        public static int network_port_label = 0x7f0a0102;
        public static int network_current_url = 0x7f0a00fd;
        public static int network_save = 0x7f0a0103;
        public static int network_auto_detect = 0x7f0a00fc;
        public static int network_test = 0x7f0a0105;
        public static int register_email = 0x7f0a0139;
        public static int register_first_name_required = 0x7f0a013a;
        public static int field_last_name = 0x7f0a0097;
        public static int register_last_name_required = 0x7f0a013d;
        public static int field_birth_date_hint = 0x7f0a0095;
        public static int gender_male = 0x7f0a009a;
        public static int gender_female = 0x7f0a0099;
        public static int register_password_hint = 0x7f0a013f;
        public static int register_password_confirm = 0x7f0a013e;
        public static int network_hold_hint = 0x7f0a0100;
        public static int network_detected_ip = 0x7f0a00ff;
        public static int network_saved = 0x7f0a0104;
        public static int refresh_success = 0x7f0a0136;
        public static int network_test_ok = 0x7f0a0107;
        public static int network_test_failed = 0x7f0a0106;
        public static int network_testing = 0x7f0a0108;
        public static int reg_patient_title = 0x7f0a0137;
        public static int register_full_name = 0x7f0a013b;
        public static int register_phone_required = 0x7f0a0141;
        public static int register_password_mismatch = 0x7f0a0140;
        public static int phone_optional = 0x7f0a0122;
        public static int secretary_create_account = 0x7f0a015a;
        public static int email_optional = 0x7f0a0089;
        public static int doctor_registered = 0x7f0a0083;
        public static int sec_patient_registered = 0x7f0a0156;
        public static int register_btn = 0x7f0a0138;
        public static int register_title = 0x7f0a0142;
        public static int register_have_account = 0x7f0a013c;
        public static int field_address = 0x7f0a0094;
        public static int common_refresh = 0x7f0a004b;
        public static int nav_documents = 0x7f0a00f6;
        public static int doc_deleted_notice = 0x7f0a006d;
        public static int doc_too_large = 0x7f0a0071;
        public static int doc_read_failed = 0x7f0a0070;
        public static int docs_short = 0x7f0a007d;
        public static int no_docs_patient = 0x7f0a010d;
        public static int common_view = 0x7f0a0053;
        public static int doc_expires_prefix = 0x7f0a006e;
        public static int doc_uploaded_prefix = 0x7f0a0074;
        public static int doc_pdf_open_failed = 0x7f0a006f;
        public static int doc_uploaded_notice = 0x7f0a0073;
        public static int common_delete = 0x7f0a0033;
        public static int docs_delete_warn = 0x7f0a0078;
        public static int docs_delete_title = 0x7f0a0077;
        public static int doc_upload = 0x7f0a0072;
        public static int docs_for_fmt = 0x7f0a0079;
        public static int docs_allowed_types = 0x7f0a0076;
        public static int docs_allowed_note = 0x7f0a0075;
        public static int docs_my_title = 0x7f0a007a;
        public static int enter_time_hint = 0x7f0a008b;
        public static int appt_cancelled_notice = 0x7f0a0007;
        public static int new_patient_not_file = 0x7f0a010a;
        public static int appt_arrival_lead_badge = 0x7f0a0004;
        public static int queue_ahead_fmt = 0x7f0a012e;
        public static int cancelled_shift_date_fmt = 0x7f0a0020;
        public static int done_btn = 0x7f0a0087;
        public static int queue_next_up = 0x7f0a0130;
        public static int queue_pos_fmt = 0x7f0a0131;
        public static int queue_waiting_threshold = 0x7f0a0133;
        public static int queue_current_serving_fmt = 0x7f0a012f;
        public static int move_btn = 0x7f0a00ed;
        public static int custom_date_schedule = 0x7f0a005a;
        public static int move_pick_slot_fmt = 0x7f0a00ee;
        public static int action_reschedule = 0x7f0a0000;
        public static int appt_confirmed_notice = 0x7f0a0008;
        public static int move_appointment = 0x7f0a00ec;
        public static int common_arrived = 0x7f0a0029;
        public static int itinerary_not_available = 0x7f0a00a7;
        public static int common_save = 0x7f0a004c;
        public static int msg_reply = 0x7f0a00f2;
        public static int modify_schedule_date = 0x7f0a00eb;
        public static int day_thursday = 0x7f0a0062;
        public static int day_tuesday = 0x7f0a0063;
        public static int day_updated_notice = 0x7f0a0064;
        public static int day_wednesday = 0x7f0a0065;
        public static int day_monday = 0x7f0a005f;
        public static int day_all_full = 0x7f0a005c;
        public static int day_friday = 0x7f0a005d;
        public static int day_saturday = 0x7f0a0060;
        public static int common_select_day = 0x7f0a004d;
        public static int consultation_days = 0x7f0a0057;
        public static int day_sunday = 0x7f0a0061;
        public static int manage_schedule_title = 0x7f0a00ea;
        public static int apply_block = 0x7f0a0003;
        public static int appt_booked_fmt = 0x7f0a0005;
        public static int appt_booked_interval_fmt = 0x7f0a0006;
        public static int appt_detail = 0x7f0a0009;
        public static int appt_history = 0x7f0a000a;
        public static int appt_today_title = 0x7f0a000b;
        public static int arrive_30min = 0x7f0a000c;
        public static int block_from = 0x7f0a000d;
        public static int book_confirm_body = 0x7f0a000e;
        public static int book_confirm_title = 0x7f0a000f;
        public static int book_walkin_label = 0x7f0a0010;
        public static int booking_for_fmt = 0x7f0a0011;
        public static int btn_print_or_save = 0x7f0a0012;
        public static int btn_print_sheet = 0x7f0a0013;
        public static int btn_print_ticket = 0x7f0a0014;
        public static int cancel_all_after = 0x7f0a001c;
        public static int cancel_all_day = 0x7f0a001d;
        public static int cancel_appointment_confirm = 0x7f0a001e;
        public static int cancel_from_block = 0x7f0a001f;
        public static int cancelled_shift_fmt = 0x7f0a0021;
        public static int close_day = 0x7f0a0025;
        public static int common_absent = 0x7f0a0028;
        public static int common_book = 0x7f0a002b;
        public static int common_booked = 0x7f0a002c;
        public static int common_cancelled = 0x7f0a002e;
        public static int common_chat = 0x7f0a002f;
        public static int common_completed = 0x7f0a0031;
        public static int common_confirm = 0x7f0a0032;
        public static int common_logout = 0x7f0a0045;
        public static int common_no_appointments_today = 0x7f0a0046;
        public static int common_no_phone = 0x7f0a0047;
        public static int common_online = 0x7f0a0048;
        public static int common_send = 0x7f0a004e;
        public static int common_today = 0x7f0a0051;
        public static int common_walkin = 0x7f0a0054;
        public static int confirm_appointment_msg = 0x7f0a0055;
        public static int confirm_appointment_title = 0x7f0a0056;
        public static int contact_secretary_btn = 0x7f0a0058;
        public static int date_picker_dialog_title = 0x7f0a005b;
        public static int day_label = 0x7f0a005e;
        public static int detail_email_fmt = 0x7f0a0068;
        public static int detail_phone_fmt = 0x7f0a0069;
        public static int detail_status_fmt = 0x7f0a006a;
        public static int dialog_booking_success_sub = 0x7f0a006b;
        public static int dialog_booking_success_title = 0x7f0a006c;
        public static int docs_none_yet = 0x7f0a007b;
        public static int docs_preview = 0x7f0a007c;
        public static int doctor_booked_fmt = 0x7f0a007e;
        public static int doctor_create_account = 0x7f0a007f;
        public static int doctor_identity_note = 0x7f0a0080;
        public static int doctor_pick_title = 0x7f0a0081;
        public static int doctor_register_title = 0x7f0a0082;
        public static int doctor_remaining_fmt = 0x7f0a0084;
        public static int doctor_signup_disabled = 0x7f0a0085;
        public static int doctor_specialty = 0x7f0a0086;
        public static int end_label = 0x7f0a008a;
        public static int err_auth = 0x7f0a008c;
        public static int err_cannot_reach_server = 0x7f0a008d;
        public static int err_failed_appointments_today = 0x7f0a008e;
        public static int err_failed_office = 0x7f0a008f;
        public static int err_failed_weekly = 0x7f0a0090;
        public static int err_network = 0x7f0a0091;
        public static int err_request_failed = 0x7f0a0092;
        public static int field_first_name = 0x7f0a0096;
        public static int field_phone_required = 0x7f0a0098;
        public static int home_cancel_body = 0x7f0a009c;
        public static int home_cancel_btn = 0x7f0a009d;
        public static int home_cancel_title = 0x7f0a009e;
        public static int home_hello = 0x7f0a009f;
        public static int home_keep = 0x7f0a00a0;
        public static int home_my_appointments = 0x7f0a00a1;
        public static int home_online_spots = 0x7f0a00a2;
        public static int in_visit = 0x7f0a00a4;
        public static int itinerary_btn = 0x7f0a00a6;
        public static int login_prompt_to_book = 0x7f0a00ae;
        public static int msg_label = 0x7f0a00ef;
        public static int msg_none = 0x7f0a00f0;
        public static int msg_none_yet = 0x7f0a00f1;
        public static int msg_send = 0x7f0a00f3;
        public static int nav_appointments = 0x7f0a00f4;
        public static int nav_dashboard = 0x7f0a00f5;
        public static int nav_manage = 0x7f0a00f7;
        public static int nav_messages = 0x7f0a00f8;
        public static int nav_patients = 0x7f0a00f9;
        public static int nav_schedule = 0x7f0a00fa;
        public static int new_chat_btn = 0x7f0a0109;
        public static int no_appointments_yet = 0x7f0a010b;
        public static int no_consultation_days = 0x7f0a010c;
        public static int no_free_slots_day = 0x7f0a010e;
        public static int no_patients_found = 0x7f0a010f;
        public static int notif_appt_cancelled_body = 0x7f0a0111;
        public static int notif_appt_cancelled_title = 0x7f0a0112;
        public static int notif_appt_confirmed_body = 0x7f0a0113;
        public static int notif_appt_confirmed_title = 0x7f0a0114;
        public static int notif_channel_desc = 0x7f0a0115;
        public static int notif_channel_name = 0x7f0a0116;
        public static int notif_default_body = 0x7f0a0117;
        public static int office_address = 0x7f0a0118;
        public static int office_coords_invalid = 0x7f0a0119;
        public static int office_latitude = 0x7f0a011a;
        public static int office_longitude = 0x7f0a011b;
        public static int office_not_set = 0x7f0a011c;
        public static int office_pick_in_maps = 0x7f0a011d;
        public static int office_save = 0x7f0a011e;
        public static int office_saved = 0x7f0a011f;
        public static int office_title = 0x7f0a0120;
        public static int patient_name_phone = 0x7f0a0121;
        public static int pick_date_btn = 0x7f0a0123;
        public static int practice_code_invalid = 0x7f0a0128;
        public static int practice_code_label = 0x7f0a0129;
        public static int print_service_unavailable = 0x7f0a012a;
        public static int profile_save = 0x7f0a012b;
        public static int profile_saved_notice = 0x7f0a012c;
        public static int profile_title = 0x7f0a012d;
        public static int queue_title = 0x7f0a0132;
        public static int save_day = 0x7f0a0146;
        public static int save_weekly = 0x7f0a0147;
        public static int search_btn = 0x7f0a0148;
        public static int search_clear = 0x7f0a0149;
        public static int search_field_birth_date = 0x7f0a014a;
        public static int search_field_email = 0x7f0a014b;
        public static int search_field_name = 0x7f0a014c;
        public static int search_field_phone = 0x7f0a014d;
        public static int search_label = 0x7f0a014e;
        public static int search_patients_title = 0x7f0a014f;
        public static int sec_appt_booked_fmt = 0x7f0a0150;
        public static int sec_appt_moved_fmt = 0x7f0a0151;
        public static int sec_desk = 0x7f0a0152;
        public static int sec_enter_full_name = 0x7f0a0153;
        public static int sec_msg_none_yet = 0x7f0a0154;
        public static int sec_password_min = 0x7f0a0155;
        public static int sec_pick_patient = 0x7f0a0157;
        public static int sec_type_more_chars = 0x7f0a0158;
        public static int sec_walkin_booked_fmt = 0x7f0a0159;
        public static int secretary_register_title = 0x7f0a015b;
        public static int select_btn = 0x7f0a015c;
        public static int select_patient_to_msg = 0x7f0a015d;
        public static int select_selected = 0x7f0a015e;
        public static int selected_day = 0x7f0a0160;
        public static int sheet_clinic_name = 0x7f0a016c;
        public static int sheet_kind_col = 0x7f0a016d;
        public static int sheet_patient_col = 0x7f0a016e;
        public static int sheet_phone_col = 0x7f0a016f;
        public static int sheet_status_col = 0x7f0a0170;
        public static int sheet_time_col = 0x7f0a0171;
        public static int sheet_title = 0x7f0a0172;
        public static int slot_blocked = 0x7f0a0173;
        public static int slot_booked_count_fmt = 0x7f0a0174;
        public static int slot_free = 0x7f0a0175;
        public static int slot_full = 0x7f0a0176;
        public static int start_label = 0x7f0a0177;
        public static int status_confirmed = 0x7f0a017c;
        public static int total_capacity = 0x7f0a0182;
        public static int walkin_reserve = 0x7f0a0183;
        public static int weekly_saved_notice = 0x7f0a0184;
        public static int welcome_browse = 0x7f0a0187;
        public static int appt_upcoming = 0x7f0a0188;
        public static int appt_no_past = 0x7f0a0189;
        public static int no_upcoming_appointments = 0x7f0a018a;
        public static int note_be_there_at = 0x7f0a018b;
        public static int note_on_arrival = 0x7f0a018c;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f0d0001;
    }
}
