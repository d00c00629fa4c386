/*
 * Renders clinic paperwork as HTML and sends it to the Android print framework, either as a full
 * day sheet of booked slots or as a single appointment ticket. Each public method first resolves
 * an Activity-backed context and a PrintManager, then builds the complete HTML string on the
 * caller's thread. It then posts to the main looper, where it creates a WebView, loads the HTML
 * and starts the print job from onPageFinished. The shared activeWebView field keeps the most
 * recent WebView reachable for a while after printing starts. Errors are logged and passed to the
 * optional onError callback rather than thrown.
 */
package com.sytetro.clinic.common.util

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import com.sytetro.clinic.common.R
import com.sytetro.clinic.common.network.DaySlotsResponse
import com.sytetro.clinic.common.session.AppLocale

/**
 * Because this is an object, its single activeWebView field is shared by every call to both print
 * methods, from anywhere in the process.
 */
object ClinicPdfPrinter {
    private const val TAG = "ClinicPdfPrinter"
    /**
     * Holds the WebView of the latest print request so it stays referenced while its print adapter
     * is in use. A new request overwrites it, so only one WebView is held at a time.
     */
    private var activeWebView: WebView? = null

    /**
     * Walks down the ContextWrapper chain through baseContext until it meets an Activity. It
     * returns null when the chain ends without one, for example for an application context, so
     * callers can start printing from an Activity context where one exists.
     */
    private fun findActivity(context: Context): android.app.Activity? {
        var ctx = context
        // The loop stops as soon as ctx is not a ContextWrapper. A bare Context implementation
        // therefore skips the loop entirely and yields null.
        while (ctx is ContextWrapper) {
            if (ctx is android.app.Activity) return ctx
            ctx = ctx.baseContext
        }
        return null
    }

    /**
     * Prints the entire day sheet using the native Android WebView print engine.
     */
    fun printDaySheet(
        context: Context,
        day: DaySlotsResponse,
        onError: ((String) -> Unit)? = null
    ) {
        try {
            // If no Activity is found, the original context is used unchanged for both the print
            // service and the WebView.
            val safeContext: Context = findActivity(context) ?: context
            // The safe cast turns both a missing service and an unexpected type into the fallback
            // branch, which reports a localized message and returns before any HTML is built or
            // any work is posted.
            val printManager = safeContext.getSystemService(Context.PRINT_SERVICE) as? PrintManager
                ?: run {
                    onError?.invoke(context.getString(R.string.print_service_unavailable))
                    // This return leaves printDaySheet itself, not just the run block, because run
                    // is inline.
                    return
                }

            // Localized Strings from strings.xml
            val clinicName = context.getString(R.string.sheet_clinic_name)
            val sheetTitle = context.getString(R.string.sheet_title)
            // Unlike the other headers, the number column label is a fixed symbol and is not
            // localized.
            val colNo = "#"
            val colTime = context.getString(R.string.sheet_time_col)
            val colPatient = context.getString(R.string.sheet_patient_col)
            val colPhone = context.getString(R.string.sheet_phone_col)
            val colStatus = context.getString(R.string.sheet_status_col)
            val labelOnline = context.getString(R.string.common_online)
            val labelWalkin = context.getString(R.string.common_walkin)

            // Build HTML Table rows containing patient blocks
            val rowsHtml = buildString {
                // rowIdx counts printed rows, not slots. For example, a slot with two patients
                // followed by a blocked slot produces rows numbered 1, 2 and 3.
                var rowIdx = 1
                // Each slot yields one row per entry in patients, or one summary row if that list
                // is empty and the slot qualifies, or nothing at all.
                day.slots.forEach { slot ->
                    if (slot.patients.isNotEmpty()) {
                        // Patient name and phone pass through htmlEncode, so characters such as <
                        // or & appear as text instead of breaking the table markup.
                        slot.patients.forEach { patient ->
                            val timeDisplay = "${slot.start} - ${slot.end}"
                            append(
                                """
                                <tr>
                                    <td style="text-align: center; font-weight: bold;">${rowIdx}</td>
                                    <td style="text-align: center;">$timeDisplay</td>
                                    <td style="font-weight: 500;">${TextUtils.htmlEncode(patient.name)}</td>
                                    <td>${TextUtils.htmlEncode(patient.phone ?: "-")}</td>
                                    <td style="text-align: center;">${patient.status}</td>
                                </tr>
                            """.trimIndent()
                            )
                            rowIdx++
                        }
                    } else if (slot.patient != null || slot.bookedCount > 0 || slot.status == "blocked") {
                        // The name falls back first to the localized blocked label, then to "-".
                        // For example, a slot with bookedCount 2 but no patient object shows "-"
                        // for both name and phone.
                        val name = slot.patient?.name 
                            ?: if (slot.status == "blocked") context.getString(R.string.slot_blocked) else "-"
                        val phone = slot.patient?.phone ?: "-"
                        val timeDisplay = "${slot.start} - ${slot.end}"

                        append(
                            """
                            <tr>
                                <td style="text-align: center; font-weight: bold;">${rowIdx}</td>
                                <td style="text-align: center;">$timeDisplay</td>
                                <td style="font-weight: 500;">${TextUtils.htmlEncode(name)}</td>
                                <td>${TextUtils.htmlEncode(phone)}</td>
                                <td style="text-align: center;">${slot.status}</td>
                            </tr>
                        """.trimIndent()
                        )
                        rowIdx++
                    }
                }
                // isEmpty checks the builder itself, so this is true only when no slot produced a
                // row. A single placeholder row spanning all five columns then keeps the table
                // from being blank.
                if (isEmpty()) {
                    append(
                        """
                        <tr>
                            <td colspan="5" style="text-align: center; padding: 20px; color: #666;">
                                ${context.getString(R.string.common_no_appointments_today)}
                            </td>
                        </tr>
                    """.trimIndent()
                    )
                }
            }

            // dir="auto" lets the renderer choose text direction from the content. The stats bar
            // sets confirmed counts against their capacities, and Total adds the two confirmed
            // counts, for example 7 online plus 3 walk-in gives 10. The built rows go into tbody
            // under the five headers.
            val html = """
                <!DOCTYPE html>
                <html dir="auto">
                <head>
                    <meta charset="utf-8">
                    <style>
                        body {
                            font-family: system-ui, -apple-system, sans-serif;
                            margin: 24px;
                            color: #1a1a1a;
                        }
                        .header {
                            border-bottom: 2px solid #005a9c;
                            padding-bottom: 12px;
                            margin-bottom: 20px;
                            display: flex;
                            justify-content: space-between;
                            align-items: center;
                        }
                        .clinic-title {
                            font-size: 22px;
                            font-weight: bold;
                            color: #005a9c;
                        }
                        .doc-title {
                            font-size: 16px;
                            color: #555;
                            margin-top: 4px;
                        }
                        .meta {
                            font-size: 14px;
                            color: #333;
                        }
                        .stats {
                            background: #f0f4f8;
                            border-radius: 6px;
                            padding: 10px 16px;
                            margin-bottom: 20px;
                            font-size: 14px;
                            display: flex;
                            gap: 20px;
                        }
                        table {
                            width: 100%;
                            border-collapse: collapse;
                            margin-top: 10px;
                        }
                        th {
                            background: #005a9c;
                            color: #ffffff;
                            padding: 10px 8px;
                            font-size: 13px;
                            text-align: left;
                        }
                        td {
                            border-bottom: 1px solid #ddd;
                            padding: 10px 8px;
                            font-size: 13px;
                        }
                        tr:nth-child(even) {
                            background: #fafafa;
                        }
                        @media print {
                            body { margin: 0; }
                        }
                    </style>
                </head>
                <body>
                    <div class="header">
                        <div>
                            <div class="clinic-title">$clinicName</div>
                            <div class="doc-title">$sheetTitle</div>
                        </div>
                        <div class="meta" style="text-align: right;">
                            <div><strong>Date:</strong> ${day.date}</div>
                            <div><strong>Shift:</strong> ${day.start} - ${day.end}</div>
                        </div>
                    </div>

                    <div class="stats">
                        <div><strong>$labelOnline:</strong> ${day.confirmedOnline} / ${day.onlineCapacity}</div>
                        <div><strong>$labelWalkin:</strong> ${day.confirmedWalkin} / ${day.walkinReserved}</div>
                        <div><strong>Total:</strong> ${day.confirmedOnline + day.confirmedWalkin}</div>
                    </div>

                    <table>
                        <thead>
                            <tr>
                                <th style="width: 40px; text-align: center;">$colNo</th>
                                <th style="width: 110px; text-align: center;">$colTime</th>
                                <th>$colPatient</th>
                                <th style="width: 130px;">$colPhone</th>
                                <th style="width: 100px; text-align: center;">$colStatus</th>
                            </tr>
                        </thead>
                        <tbody>
                            $rowsHtml
                        </tbody>
                    </table>
                </body>
                </html>
            """.trimIndent()

            // WebView must be created and driven on the main thread. The post always defers this
            // work, even when the caller is already on the main thread, so printDaySheet returns
            // before printing starts and any later onError call arrives from the main thread.
            Handler(Looper.getMainLooper()).post {
                try {
                    // The WebView is built with the same resolved context that supplied the
                    // PrintManager.
                    val webView = WebView(safeContext)
                    // Replacing the field drops the hold on any earlier WebView, even if its print
                    // is still in progress.
                    activeWebView = webView // Strong reference held until cleanup
                    
                    // The print job starts only after the page has finished loading, so the
                    // adapter renders the completed document rather than an empty page.
                    webView.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            try {
                                // The job name carries the sheet's date, for example
                                // "Appointments-" followed by day.date.
                                val jobName = "Appointments-${day.date}"
                                val printAdapter = webView.createPrintDocumentAdapter(jobName)
                                printManager.print(
                                    jobName,
                                    printAdapter,
                                    PrintAttributes.Builder().build()
                                )
                            } catch (e: Exception) {
                                Log.e(TAG, "Error initiating print job", e)
                                onError?.invoke(e.localizedMessage ?: "Print error")
                            } finally {
                                // Release the reference after a delay
                                Handler(Looper.getMainLooper()).postDelayed({
                                    // The identity check stops an older timer from clearing a
                                    // WebView that a later print request has since stored in the
                                    // field.
                                    if (activeWebView === webView) {
                                        activeWebView = null
                                    }
                                }, 30000) // 30s window
                            }
                        }
                    }

                    // The HTML is fully self-contained with inline styles, so no base URL or
                    // history URL is passed.
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                } catch (e: Exception) {
                    // Errors in this block happen inside the posted runnable, after printDaySheet
                    // has returned, so onError is the only way they reach the caller.
                    Log.e(TAG, "Failed to create or load WebView for printing", e)
                    onError?.invoke(e.localizedMessage ?: "Print error")
                }
            }
        } catch (t: Throwable) {
            // This covers failures during context resolution and HTML building, which run
            // synchronously on the caller's thread. Catching Throwable means errors as well as
            // exceptions end up in onError.
            Log.e(TAG, "Print sheet failed", t)
            onError?.invoke(t.localizedMessage ?: "Print error")
        }
    }

    /**
     * Prints a one-patient receipt using the same resolve, build, post and print-on-load flow as
     * printDaySheet. Its labels are fixed strings chosen by locale rather than string resources,
     * and the arrival time is derived from slotStart and arrivalLeadMinutes.
     */
    fun printAppointmentTicket(
        context: Context,
        appointmentId: Long?,
        patientName: String,
        patientPhone: String?,
        date: String,
        slotStart: String,
        slotEnd: String,
        arrivalLeadMinutes: Int = 30,
        onError: ((String) -> Unit)? = null
    ) {
        try {
            val safeContext: Context = findActivity(context) ?: context
            val printManager = safeContext.getSystemService(Context.PRINT_SERVICE) as? PrintManager
                ?: run {
                    onError?.invoke(context.getString(R.string.print_service_unavailable))
                    return
                }

            val clinicName = context.getString(R.string.sheet_clinic_name)
            // Only the locale code "ar" selects Arabic labels and right-to-left layout; every
            // other locale gets the French labels and left-to-right layout.
            val isArabic = AppLocale.current(context) == "ar"
            val direction = if (isArabic) "rtl" else "ltr"

            // A negative offset is passed so the arrival time comes before the slot, for example
            // -30 minutes with the default lead. The note below repeats the same number of
            // minutes.
            val arrivalTime = ClinicTimes.shift(slotStart, -arrivalLeadMinutes)
            val arrivalNote = if (isArabic) {
                "يرجى الحضور $arrivalLeadMinutes دقيقة قبل الموعد"
            } else {
                "Présentez-vous $arrivalLeadMinutes min avant l'horaire"
            }

            val title = if (isArabic) "تذكرة موعد طبي" else "Récépissé de Rendez-vous"
            val labelPatient = if (isArabic) "اسم المريض" else "Nom du patient"
            val labelPhone = if (isArabic) "رقم الهاتف" else "Téléphone"
            val labelDate = if (isArabic) "تاريخ الموعد" else "Date du RDV"
            val labelTicketNumber = if (isArabic) "رقم الحجز" else "N° Rendez-vous"
            val labelTime = if (isArabic) "التوقيت المحدد" else "Créneau horaire"
            val labelArrival = if (isArabic) "ساعة الحضور إلى العيادة" else "Heure d'arrivée recommandée"

            // Fall back to a random four-digit number when there is no appointment ID
            val ticketNumber = appointmentId?.let { "#$it" } ?: "#${(1000..9999).random()}"
            
            // This is the same locale code that chose isArabic, written into the lang attribute
            // alongside dir.
            val currentLocaleStr = AppLocale.current(context)

            // Patient name and phone are HTML-encoded, but date and slot times are inserted as
            // given. The phone row is emitted only when patientPhone is neither null nor blank,
            // and the ticket number appears both in the badge and in its own row.
            val html = """
                <!DOCTYPE html>
                <html dir="$direction" lang="$currentLocaleStr">
                <head>
                    <meta charset="utf-8">
                    <title>$title</title>
                    <style>
                        body { font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, "Helvetica Neue", Arial, sans-serif; margin: 30px; color: #1e293b; background: #fff; }
                        .ticket-card { max-width: 520px; margin: 0 auto; border: 2px solid #0284c7; border-radius: 16px; padding: 24px; box-shadow: 0 4px 12px rgba(0,0,0,0.06); }
                        .header { text-align: center; border-bottom: 2px dashed #cbd5e1; padding-bottom: 16px; margin-bottom: 20px; }
                        .clinic-title { font-size: 20px; font-weight: bold; color: #0284c7; margin: 0; }
                        .clinic-sub { font-size: 13px; color: #64748b; margin-top: 4px; }
                        .ticket-badge { display: inline-block; background: #e0f2fe; color: #0369a1; font-weight: bold; padding: 6px 16px; border-radius: 20px; font-size: 14px; margin-top: 10px; }
                        .info-grid { display: flex; flex-direction: column; gap: 12px; margin-bottom: 20px; }
                        .row { display: flex; justify-content: space-between; border-bottom: 1px solid #f1f5f9; padding-bottom: 8px; font-size: 14px; }
                        .row-label { color: #64748b; font-weight: 500; }
                        .row-value { font-weight: bold; color: #0f172a; }
                        .highlight-box { background: #fef3c7; border: 1px solid #fde047; border-radius: 10px; padding: 12px; text-align: center; font-weight: bold; color: #92400e; font-size: 15px; margin: 16px 0; }
                        .footer { font-size: 11px; text-align: center; color: #94a3b8; border-top: 1px solid #f1f5f9; padding-top: 12px; margin-top: 12px; }
                    </style>
                </head>
                <body>
                    <div class="ticket-card">
                        <div class="header">
                            <h1 class="clinic-title">$clinicName</h1>
                            <div class="clinic-sub">أمراض القلب و الشرايين - د. سالمي.ك</div>
                            <div class="ticket-badge">$title $ticketNumber</div>
                        </div>
                        <div class="info-grid">
                            <div class="row"><span class="row-label">$labelPatient</span><span class="row-value">${TextUtils.htmlEncode(patientName)}</span></div>
                            ${if (!patientPhone.isNullOrBlank()) "<div class=\"row\"><span class=\"row-label\">$labelPhone</span><span class=\"row-value\">${TextUtils.htmlEncode(patientPhone)}</span></div>" else ""}
                            <div class="row"><span class="row-label">$labelDate</span><span class="row-value">$date</span></div>
                            <div class="row"><span class="row-label">$labelTime</span><span class="row-value">$slotStart - $slotEnd</span></div>
                            <div class="row"><span class="row-label">$labelTicketNumber</span><span class="row-value">$ticketNumber</span></div>
                        </div>
                        <div class="highlight-box">
                            <div>$labelArrival: <strong>$arrivalTime</strong></div>
                            <div style="font-size: 12px; font-weight: normal; margin-top: 4px;">$arrivalNote</div>
                        </div>
                        <div class="footer">
                            حي الأمل، شارع الورود مقابل الحديقة - المدينة الجديدة
                        </div>
                    </div>
                </body>
                </html>
            """.trimIndent()

            // This follows the same main-thread pattern as the day sheet and writes to the same
            // activeWebView. A ticket printed within 30 seconds of a sheet therefore takes over
            // the field from the sheet's WebView.
            Handler(Looper.getMainLooper()).post {
                try {
                    val webView = WebView(safeContext)
                    activeWebView = webView
                    
                    webView.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            try {
                                // The job name combines date and slot start, for example "Ticket-"
                                // followed by the date, a hyphen and slotStart.
                                val jobName = "Ticket-$date-$slotStart"
                                val printAdapter = webView.createPrintDocumentAdapter(jobName)
                                printManager.print(
                                    jobName,
                                    printAdapter,
                                    PrintAttributes.Builder().build()
                                )
                            } catch (e: Exception) {
                                Log.e(TAG, "Error initiating ticket print job", e)
                                onError?.invoke(e.localizedMessage ?: "Print error")
                            } finally {
                                // This is the same delayed, identity-checked release as the day
                                // sheet, so a ticket's timer never clears a newer request's
                                // WebView.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    if (activeWebView === webView) {
                                        activeWebView = null
                                    }
                                }, 30000)
                            }
                        }
                    }
                    // The load triggers onPageFinished above, which is where the ticket's print
                    // job actually begins.
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                } catch (e: Exception) {
                    // This runs inside the posted runnable, after printAppointmentTicket has
                    // returned, so failures are reported only through onError.
                    Log.e(TAG, "Failed to create or load WebView for ticket printing", e)
                    onError?.invoke(e.localizedMessage ?: "Print error")
                }
            }
        } catch (t: Throwable) {
            // This catches synchronous failures during setup and HTML building, including the
            // locale lookup and the arrival time calculation.
            Log.e(TAG, "Print ticket failed", t)
            onError?.invoke(t.localizedMessage ?: "Print error")
        }
    }
}
