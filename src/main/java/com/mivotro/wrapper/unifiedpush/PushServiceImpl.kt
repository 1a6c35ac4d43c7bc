package com.mivotro.wrapper.unifiedpush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.mivotro.wrapper.MainActivity
import com.mivotro.wrapper.R
import com.mivotro.wrapper.bridge.PushBridge
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/**
 * UnifiedPush push service.
 *
 *  - [onNewEndpoint] : a new endpoint (and keys, if any) is forwarded to the WebView bridge as
 *    `UNIFIEDPUSH_SUBSCRIPTION`.
 *  - [onMessage] : the message content is shown as an Android notification. The expected payload is
 *    JSON: `{"title":"…","body":"…","url":"…"}`; if it is not JSON, the raw text is used as the body
 *    and the app name as the title.
 *  - [onRegistrationFailed] : reported to the page as `UNIFIEDPUSH_ERROR`.
 */
class PushServiceImpl : PushService() {

    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
        val message = JSONObject().put("type", "UNIFIEDPUSH_SUBSCRIPTION")
            .put("endpoint", endpoint.url)
            .put("appRole", "SERVICE_WORKER")
        endpoint.pubKeySet?.let { keys ->
            message.put(
                "keys",
                JSONObject().put("p256dh", keys.pubKey).put("auth", keys.auth),
            )
        }
        PushBridge.postToWeb(message)
        Log.i(TAG, "New push endpoint for instance $instance")
    }

    override fun onMessage(message: PushMessage, instance: String) {
        val payload = parsePayload(application, message)
        showNotification(application, payload.title, payload.body, payload.url)
    }

    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        PushBridge.postToWeb(
            JSONObject().put("type", "UNIFIEDPUSH_ERROR").put("reason", reason.name),
        )
    }

    override fun onUnregistered(instance: String) { /* no-op */ }

    private data class Payload(val title: String, val body: String, val url: String, val tag: String?)

    private fun parsePayload(app: Context, message: PushMessage): Payload {
        val raw = runCatching { String(message.content, Charsets.UTF_8) }
            .getOrDefault("")
            .trim()
        return try {
            val json = JSONObject(raw)
            Payload(
                title = json.optString("title").takeIf { it.isNotBlank() }
                    ?: app.getString(R.string.app_name),
                body = json.optString("body").takeIf { it.isNotBlank() } ?: raw,
                url = json.optString("url").takeIf { it.isNotBlank() } ?: defaultUrl(),
                tag = json.optString("tag").takeIf { it.isNotBlank() },
            )
        } catch (_: Exception) {
            Payload(
                title = app.getString(R.string.app_name),
                body = raw.ifEmpty { app.getString(R.string.default_notification_body) },
                url = defaultUrl(),
                tag = null,
            )
        }
    }

    private fun defaultUrl(): String = "https://app.example/worker"

    private fun showNotification(app: Context, title: String, body: String, url: String) {
        val id = notificationId.getAndIncrement()
        val open = Intent(app, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_OPEN_URL, url)
        }
        // Each notification gets its own request code so it keeps its own URL.
        val pending = PendingIntent.getActivity(
            app,
            id,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, app.getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pending)
            .build()
        nm.notify(id, notification)
    }

    companion object {
        private const val TAG = "MivotroPush"
        private const val CHANNEL_ID = "mivotro_push"
        // Seeded from the clock, so ids do not restart at 1 when the process restarts while earlier
        // notifications are still shown.
        private val notificationId = AtomicInteger(System.currentTimeMillis().toInt())
    }
}
