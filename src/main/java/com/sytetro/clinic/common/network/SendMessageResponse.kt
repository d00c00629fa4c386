/*
 * Pairs the resulting message with the conversation partner it was sent to.
 */
package com.sytetro.clinic.common.network

data class SendMessageResponse(val message: MessageDto, val recipient: ConversationPartnerDto)
