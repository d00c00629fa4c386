/*
 * One message between a sender and a recipient; read_at is nullable, created_at is not.
 */
package com.sytetro.clinic.common.network

data class MessageDto(
    val id: Long,
    val sender_id: Long,
    val recipient_id: Long,
    val body: String,
    val read_at: String?,
    val created_at: String,
)
