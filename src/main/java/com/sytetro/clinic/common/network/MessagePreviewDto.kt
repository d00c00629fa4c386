/*
 * Shorter message view that holds only the id, body and creation time.
 */
package com.sytetro.clinic.common.network

data class MessagePreviewDto(
    val id: Long,
    val body: String,
    val created_at: String,
)
