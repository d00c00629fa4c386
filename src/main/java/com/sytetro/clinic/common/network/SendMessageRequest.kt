/*
 * Holds only the body text of the message to send.
 */
package com.sytetro.clinic.common.network

data class SendMessageRequest(val body: String)
