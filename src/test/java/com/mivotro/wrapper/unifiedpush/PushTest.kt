/*
 * Robolectric tests for the UnifiedPush path. Page messages go in through the bridge, distributor
 * broadcasts are checked, and `PushServiceImpl` callbacks are fed in to see what reaches the page
 * or the notification shade. Every test shares one set-up activity and one created service, and
 * `init` reports a worker page start so that the bridge accepts messages. Replies reach the page
 * as scripts posted to the main looper, so `lastPageMessage` runs that looper before reading the
 * last evaluated script.
 */
package com.mivotro.wrapper.unifiedpush

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import com.mivotro.wrapper.MainActivity
import com.mivotro.wrapper.R
import com.mivotro.wrapper.bridge.BridgeApi
import com.mivotro.wrapper.bridge.PushBridge
import java.security.KeyPairGenerator
import java.security.Security
import java.security.interfaces.ECPublicKey
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.data.PublicKeySet
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage
import stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = shadowOf(activity.findViewById<WebView>(R.id.web_view))
    private val bridge = webView.getJavascriptInterface("MivotroNativeApi") as BridgeApi
    /**
     * The service is only created, not bound, and the tests call its connector callbacks directly.
     */
    private val service = Robolectric.buildService(PushServiceImpl::class.java).create().get()

    init {
        // The page start a WebView reports, which lets the app page use the bridge.
        webView.webViewClient.onPageStarted(activity.findViewById(R.id.web_view), "https://app.example/worker", null)
    }

    /** What the page's message listeners were last handed. */
    private fun lastPageMessage(): String {
        // Returns "" when no script has been evaluated yet, so `contains` checks simply fail
        // rather than throw.
        shadowOf(Looper.getMainLooper()).idle()
        return webView.lastEvaluatedJavascript ?: ""
    }

    @Test
    fun registrationGoesToTheOnlyDistributorWithThePageVapidKey() {
        // The connector needs an AndroidKeyStore KeyStore and AES KeyGenerator to register, and
        // this provider supplies them in memory.
        Security.addProvider(AndroidKeyStoreProvider())
        bridge.postMessage("""{"type":"REGISTER_UNIFIEDPUSH","vapidPublicKey":"$VAPID"}""")
        // With no distributor installed, registration answers NO_DISTRIBUTOR and sends no
        // broadcast.
        assertTrue(lastPageMessage().contains("""\"reason\":\"NO_DISTRIBUTOR\""""))

        // With exactly one distributor listed, the REGISTER broadcast is sent to its package and
        // carries the page's key as the "vapid" extra.
        listDistributor("org.example.distributor")
        bridge.postMessage("""{"type":"REGISTER_UNIFIEDPUSH","vapidPublicKey":"$VAPID"}""")
        val register = shadowOf(activity.application).broadcastIntents.last()
        assertEquals("org.unifiedpush.android.distributor.REGISTER", register.action)
        assertEquals("org.example.distributor", register.`package`)
        assertEquals(VAPID, register.getStringExtra("vapid"))

        // Unregistering goes to the same distributor package.
        bridge.postMessage("""{"type":"UNREGISTER_UNIFIEDPUSH"}""")
        val unregister = shadowOf(activity.application).broadcastIntents.last()
        assertEquals("org.unifiedpush.android.distributor.UNREGISTER", unregister.action)
        assertEquals("org.example.distributor", unregister.`package`)

        // Once a second distributor is listed, the registration fails with DISTRIBUTOR_REQUIRED.
        listDistributor("org.example.other")
        bridge.postMessage("""{"type":"REGISTER_UNIFIEDPUSH","vapidPublicKey":"$VAPID"}""")
        assertTrue(lastPageMessage().contains("""\"reason\":\"DISTRIBUTOR_REQUIRED\""""))
    }

    @Test
    fun messagesPostedWhilePausedReachThePageOnResume() {
        // While the activity is paused, a posted message is held rather than evaluated, and
        // resuming delivers it.
        controller.pause()
        PushBridge.postToWeb(JSONObject().put("type", "QUEUED"))
        assertFalse(lastPageMessage().contains("QUEUED"))
        controller.resume()
        assertTrue(lastPageMessage().contains("""\"type\":\"QUEUED\""""))
    }

    @Test
    fun endpointsAndFailuresReachThePage() {
        // A new endpoint is passed to the page as a subscription object with the endpoint and the
        // p256dh and auth keys.
        service.onNewEndpoint(PushEndpoint("https://push.example/e1", PublicKeySet("p256", "secret"), false), "")
        // The dispatch argument is a JSON string literal, so `nextValue` first turns it into a
        // String, and that string is then parsed as the object.
        val subscription = JSONObject(JSONTokener(payload(lastPageMessage())).nextValue() as String)
        assertEquals("UNIFIEDPUSH_SUBSCRIPTION", subscription.getString("type"))
        assertEquals("https://push.example/e1", subscription.getString("endpoint"))
        assertEquals("p256", subscription.getJSONObject("keys").getString("p256dh"))
        assertEquals("secret", subscription.getJSONObject("keys").getString("auth"))

        service.onRegistrationFailed(FailedReason.VAPID_REQUIRED, "")
        assertTrue(lastPageMessage().contains("""{\"type\":\"UNIFIEDPUSH_ERROR\",\"reason\":\"VAPID_REQUIRED\"}"""))
    }

    @Test
    fun pushMessagesShowNotificationsThatOpenTheirUrl() {
        // A JSON payload supplies title, body and URL. Plain text becomes the body, with the app
        // name as title and the worker page as the URL.
        service.onMessage(PushMessage("""{"title":"Hi","body":"New reply","url":"https://app.example/t/7"}""".toByteArray(), true), "")
        service.onMessage(PushMessage("plain text".toByteArray(), true), "")
        // The manager keeps no posting order, so the notifications are put in the order of their bodies.
        val shown = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
            .sortedBy { it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(2, shown.size)

        assertNotification(shown[0], "Hi", "New reply", "https://app.example/t/7")
        assertNotification(shown[1], activity.getString(R.string.app_name), "plain text", "https://app.example/worker")
    }

    private fun assertNotification(notification: Notification, title: String, body: String, opens: String) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(body, notification.extras.getString(Notification.EXTRA_TEXT))
        // The saved intent inside the notification's PendingIntent is the one a tap would launch.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(opens, tap.getStringExtra(MainActivity.EXTRA_OPEN_URL))
        // Launching a fresh activity with that intent must load the URL the notification carries.
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals(opens, shadowOf(opened.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    /** A distributor app's receiver for the connector's REGISTER broadcast. */
    private fun listDistributor(packageName: String) {
        // Lists an exported receiver with the REGISTER filter under the package, so an intent
        // query for REGISTER finds that package as a distributor.
        val receiver = ComponentName(packageName, "$packageName.RegisterReceiver")
        val packageManager = shadowOf(activity.packageManager)
        packageManager.addReceiverIfNotPresent(receiver).exported = true
        packageManager.addIntentFilterForReceiver(receiver, IntentFilter("org.unifiedpush.android.distributor.REGISTER"))
    }

    /**
     * Takes the text between "__nativeDispatch(" and ");}", which is the quoted argument of the
     * dispatch call.
     */
    private fun payload(script: String) = script.substringAfter("__nativeDispatch(").substringBefore(");}")

    private companion object {
        // A fresh EC key for each run, encoded as the leading byte 4 followed by X and Y at 32
        // bytes each, 65 bytes in all, then as URL-safe Base64 with no padding or line breaks.
        val VAPID: String = KeyPairGenerator.getInstance("EC").run {
            initialize(256)
            val key = generateKeyPair().public as ECPublicKey
            val point = byteArrayOf(4) + fixed(key.w.affineX.toByteArray()) + fixed(key.w.affineY.toByteArray())
            Base64.encodeToString(point, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }

        // `BigInteger.toByteArray` may add a sign byte (33 bytes, and `takeLast` drops it) or be
        // shorter (31 bytes, and one zero byte is put in front), so the result is always 32 bytes.
        fun fixed(bytes: ByteArray) = bytes.takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
    }
}
