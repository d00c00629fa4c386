package com.sytetro.clinic.common.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.sytetro.clinic.common.R
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** System notifications for the clinic's updates, on one channel; a tap opens the app. */
object UiNotifications {
    private const val CHANNEL_ID = "clinic_updates"
    private val counter = AtomicInteger(0)
    private val idsByKey = ConcurrentHashMap<String, Int>()

    /** A notification id: the same for the same [key], so a repeat replaces it; new otherwise. */
    fun nextId(key: String?): Int =
        if (key == null) counter.incrementAndGet() else idsByKey.getOrPut(key) { counter.incrementAndGet() }

    fun notify(context: Context, id: Int, title: String, body: String, data: Map<String, String>) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = context.getString(R.string.notif_channel_desc) }
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { open ->
            data.forEach { (key, value) -> open.putExtra(key, value) }
            builder.setContentIntent(
                PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }
        manager.notify(id, builder.build())
    }
}
