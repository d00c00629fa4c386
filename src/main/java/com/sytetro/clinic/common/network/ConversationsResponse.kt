/*
 * Wraps the list of conversations that the messages route returns.
 */
package com.sytetro.clinic.common.network

data class ConversationsResponse(val conversations: List<ConversationDto>)
