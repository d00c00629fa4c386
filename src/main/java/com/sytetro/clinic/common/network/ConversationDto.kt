/*
 * One conversation entry, made of the partner, an optional last-message preview and an unread
 * count.
 */
package com.sytetro.clinic.common.network

data class ConversationDto(
    val other: ConversationPartnerDto,
    val lastMessage: MessagePreviewDto?,
    val unreadCount: Int,
)
