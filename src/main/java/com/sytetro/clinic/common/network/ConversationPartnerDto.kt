/*
 * The person on the other side of a conversation, given by id, full_name and role.
 */
package com.sytetro.clinic.common.network

data class ConversationPartnerDto(
    val id: Long,
    val full_name: String,
    val role: String,
)
