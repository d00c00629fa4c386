/*
 * Passes new tokens to FcmManager and shows only messages that carry a notification part through
 * UiNotifications.
 */
package com.sytetro.clinic.common.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class SytetroMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        FcmManager.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val notification = message.notification ?: return
        // A missing title falls back to a fixed name, and a missing body to empty text.
        UiNotifications.notify(
            this,
            UiNotifications.nextId(message.messageId),
            notification.title ?: "Example Health",
            notification.body.orEmpty(),
            message.data,
        )
    }
}
