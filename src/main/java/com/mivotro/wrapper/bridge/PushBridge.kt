package com.mivotro.wrapper.bridge

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.unifiedpush.android.connector.UnifiedPush

/**
 * Handoff point between the UnifiedPush service and the WebView.
 *
 * Outbound (native → web): [postToWeb] hands a message to the attached deliverer. If no activity is
 * attached, the message is queued (up to 16 entries) and flushed when one [attach]es.
 *
 * Registration: [startRegistration] picks the distributor and registers, or replies with a
 * `UNIFIEDPUSH_ERROR` message.
 */
object PushBridge {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var activityRef: WeakReference<Activity>? = null
    private var deliverer: ((String) -> Unit)? = null
    private val pending = ArrayBlockingQueue<String>(16)

    /** Attach the live activity so queued and future messages are delivered. */
    fun attach(activity: Activity, deliver: (String) -> Unit) {
        synchronized(lock) {
            activityRef = WeakReference(activity)
            deliverer = deliver
            // Take the queued messages under the lock, but deliver them outside it.
            val queued = pending.toTypedArray()
            pending.clear()
            queued
        }.forEach { deliver(it) }
    }

    /** Detach; later messages are queued until the next activity attaches. */
    fun detach(activity: Activity) {
        synchronized(lock) {
            if (activity === activityRef?.get()) {
                activityRef = null
                deliverer = null
            }
        }
    }

    /** Deliver a message to the page now, or queue it until an activity attaches. Thread-safe. */
    fun postToWeb(message: JSONObject) {
        val json = message.toString()
        val deliver: ((String) -> Unit)? =
            synchronized(lock) {
                if (activityRef?.get() != null) {
                    deliverer
                } else {
                    pending.offer(json, 500, TimeUnit.MILLISECONDS)
                    null
                }
            }
        deliver?.invoke(json)
    }

    /**
     * Run the UnifiedPush registration flow.
     * A failure to find a usable distributor is reported back through [postToWeb].
     */
    fun startRegistration(activity: Activity, vapidPublicKey: String) {
        val appContext = activity.applicationContext
        UnifiedPush.tryUseCurrentOrDefaultDistributor(activity) { success ->
            if (success) {
                register(appContext, vapidPublicKey)
            } else {
                val distributors = UnifiedPush.getDistributors(appContext)
                if (distributors.size == 1) {
                    UnifiedPush.saveDistributor(appContext, distributors[0])
                    register(appContext, vapidPublicKey)
                } else {
                    val reason = if (distributors.isEmpty()) "NO_DISTRIBUTOR" else "DISTRIBUTOR_REQUIRED"
                    postToWeb(JSONObject().put("type", "UNIFIEDPUSH_ERROR").put("reason", reason))
                }
            }
        }
    }

    private fun register(context: Context, vapidPublicKey: String) {
        UnifiedPush.register(context, "", vapid = vapidPublicKey)
        // The endpoint + keys arrive asynchronously via PushServiceImpl.onNewEndpoint.
    }

    /** Unregister the background-push subscription. */
    fun unregister(activity: Activity) {
        UnifiedPush.unregister(activity.applicationContext, "")
    }
}
