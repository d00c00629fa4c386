/*
 * Wraps a list of MessageDto records under a single messages field.
 */
package com.sytetro.clinic.common.network

data class MessagesResponse(val messages: List<MessageDto>)
