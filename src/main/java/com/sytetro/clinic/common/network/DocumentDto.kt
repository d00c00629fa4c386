/*
 * Describes one patient's uploaded file; its size is in bytes and its timestamps stay unparsed
 * strings.
 */
package com.sytetro.clinic.common.network

data class DocumentDto(
    val id: Long,
    val patient_id: Long,
    val original_name: String,
    val mime_type: String,
    val size_bytes: Long,
    val uploaded_at: String,
    val expires_at: String,
)
