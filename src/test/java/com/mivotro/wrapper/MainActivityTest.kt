/*
 * Robolectric tests that drive the main activity's WebView through its shadow, calling the view
 * client and chrome client callbacks directly and checking the loading and error views, started
 * intents, toasts and evaluated scripts. Each test gets a fresh activity built and set up in the
 * field initialisers, so `controller`, `webView` and both overlay views all refer to that one
 * instance. A test builds extra activities only when it needs a cold start or a second launch.
 * Fake requests and file chooser parameters come from the helpers at the bottom, and every
 * app-origin URL is built on `WORKER`.
 */
package com.mivotro.wrapper

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.mivotro.wrapper.bridge.BridgeApi
import com.mivotro.wrapper.bridge.BridgeScripts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * `setup()` takes the activity through create, start and resume, so it has already loaded its
     * start page before any test body runs.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.web_view)
    private val shadowWebView = shadowOf(webView)
    private val loading = activity.findViewById<View>(R.id.page_loading)
    private val error = activity.findViewById<View>(R.id.page_error)

    @Test
    fun startLoadsWorkerPageWithLoadingViewUntilCommit() {
        // With no deep link, the first load is the worker page, and the loading overlay stays up
        // until the page's first commit.
        assertEquals(WORKER, shadowWebView.lastLoadedUrl)
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals(View.GONE, error.visibility)

        shadowWebView.webViewClient.onPageCommitVisible(webView, WORKER)
        assertEquals(View.GONE, loading.visibility)

        // A history entry pushed on the shadow stands for where the user has navigated, and the
        // recreated activity is expected to reopen that URL.
        shadowWebView.pushEntryToHistory("https://app.example/inbox")
        controller.recreate()
        assertEquals("https://app.example/inbox", controller.get().findViewById<WebView>(R.id.web_view).url)
    }

    @Test
    fun deepLinkLoadsOnlyAppOriginUrlsAndIsRemoved() {
        // A cold start with an app-origin link loads it directly and removes the extra from the
        // intent, so a later recreation would not reopen it.
        val cold = Robolectric.buildActivity(MainActivity::class.java, openUrl("https://app.example/inbox")).setup()
        assertEquals("https://app.example/inbox", shadowOf(cold.get().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertFalse(cold.get().intent.hasExtra(MainActivity.EXTRA_OPEN_URL))

        // A link on another host is not loaded, and the activity falls back to the worker page.
        val foreign = Robolectric.buildActivity(MainActivity::class.java, openUrl("https://evil.example/inbox")).setup()
        assertEquals(WORKER, shadowOf(foreign.get().findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        val running = openUrl("https://app.example/settings")
        // A link delivered to the running activity is loaded too, and the extra is removed from
        // that delivered intent.
        controller.newIntent(running)
        assertEquals("https://app.example/settings", shadowWebView.lastLoadedUrl)
        assertFalse(running.hasExtra(MainActivity.EXTRA_OPEN_URL))
        // Neither a foreign host nor plain http on the app host replaces the page, so the last
        // loaded URL stays at the settings page.
        controller.newIntent(openUrl("http://evil.example/"))
        controller.newIntent(openUrl("http://app.example/inbox"))
        assertEquals("https://app.example/settings", shadowWebView.lastLoadedUrl)
    }

    @Test
    fun sameOriginStaysOtherOriginsAndSchemesOpenExternally() {
        val client = shadowWebView.webViewClient
        shadowOf(activity).clearNextStartedActivities()
        // `false` lets the WebView load the same-origin page itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/page")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Another origin is taken out of the WebView and sent as a VIEW intent, and the Custom
        // Tabs session extra shows it is opened as a custom tab.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/")))
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(Uri.parse("https://other.example/"), tab.data)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))

        // Non-http schemes such as mailto go to a plain VIEW intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:team@app.example")))
        assertEquals(Uri.parse("mailto:team@app.example"), shadowOf(activity).nextStartedActivity.data)

        // With activity checking on, Robolectric throws `ActivityNotFoundException` when nothing
        // handles an intent, so the tel link reaches the path that shows the no-app toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        assertEquals(activity.getString(R.string.external_no_app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mainFrameLoadErrorsShowErrorViewAndRetryLoadsWorker() {
        val client = shadowWebView.webViewClient
        val failure = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // An error on a subresource (`mainFrame = false`) leaves the page as it is, and only a
        // main-frame failure brings up the error view and hides the loader.
        client.onReceivedError(webView, request("https://app.example/img.png", mainFrame = false), failure)
        assertEquals(View.GONE, error.visibility)
        client.onReceivedError(webView, request(WORKER), failure)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(View.GONE, loading.visibility)

        // A new page start hides the error view again, so each block below begins with it hidden.
        client.onPageStarted(webView, WORKER, null)
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        client.onReceivedHttpError(webView, request("https://app.example/x.js", mainFrame = false), notFound)
        assertEquals(View.GONE, error.visibility)
        client.onReceivedHttpError(webView, request(WORKER), notFound)
        assertEquals(View.VISIBLE, error.visibility)

        client.onPageStarted(webView, WORKER, null)
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            // Calling proceed fails the test, so the SSL case passes only if the handler is
            // cancelled.
            override fun proceed() = throw AssertionError("TLS errors must not proceed")
        }
        val certificate = SslCertificate("app.example", "issuer", "20260101000000Z", "20270101000000Z")
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, certificate, WORKER))
        assertTrue(cancelled)
        assertEquals(View.VISIBLE, error.visibility)

        // The failed URL is loaded first to show that retry ignores it and reloads the worker
        // page, showing the loader in place of the error view.
        webView.loadUrl("https://app.example/failed")
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertEquals(View.GONE, error.visibility)
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals(WORKER, shadowWebView.lastLoadedUrl)
    }

    @Test
    fun fileInputOpensDocumentPickerAndReturnsPicks() {
        val answers = mutableListOf<Array<Uri>?>()
        val chrome = shadowWebView.webChromeClient
        // The empty accept type is dropped, so the picker's MIME list holds only "image/png".
        assertTrue(chrome.onShowFileChooser(webView, { answers.add(it) }, chooser("image/png", "")))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals(listOf("image/png"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())

        val picked = Uri.parse("content://docs/1")
        // The picked URI reaches the page callback as a one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), answers.single()!!.toList())

        chrome.onShowFileChooser(webView, { answers.add(it) }, chooser(""))
        val anyType = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(listOf("*/*"), anyType.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // A second request while the first picker is still open gets `null` at once, so `answers`
        // grows to 2 before any result arrives.
        chrome.onShowFileChooser(webView, { answers.add(it) }, chooser())
        assertEquals(2, answers.size)
        assertNull(answers[1])
        // A cancelled picker also answers `null`, which is the third answer.
        shadowOf(activity).receiveResult(anyType, Activity.RESULT_CANCELED, null)
        assertEquals(3, answers.size)
        assertNull(answers[2])
    }

    @Test
    fun bridgeIsInjectedOnPageStartAndAcceptsOnlyAppOriginMessages() {
        // Each page start injects the bootstrap script and makes the bridge object available under
        // that name.
        shadowWebView.webViewClient.onPageStarted(webView, WORKER, null)
        assertEquals(BridgeScripts.BOOTSTRAP, shadowWebView.lastEvaluatedJavascript)
        val bridge = shadowWebView.getJavascriptInterface("MivotroNativeApi") as BridgeApi

        // A blank VAPID key is refused, and the reply is sent back through the page's dispatch
        // function.
        bridge.postMessage("""{"type":"REGISTER_UNIFIEDPUSH","vapidPublicKey":" "}""")
        // The reply is posted to the main looper, so it has to be run before the script can be
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val reply = shadowWebView.lastEvaluatedJavascript
        assertTrue(reply.contains("MivotroNative.__nativeDispatch("))
        // The reply payload sits inside a quoted string, so its quotes appear escaped in the
        // script.
        assertTrue(reply.contains("""\"reason\":\"VAPID_REQUIRED\""""))

        // While a foreign page is loaded, the bridge ignores messages; an empty key here would
        // otherwise have drawn a VAPID_REQUIRED reply.
        webView.loadUrl("https://evil.example/")
        shadowWebView.webViewClient.onPageStarted(webView, "https://evil.example/", null)
        bridge.postMessage("""{"type":"REGISTER_UNIFIEDPUSH","vapidPublicKey":""}""")
        webView.loadUrl(WORKER)
        shadowWebView.webViewClient.onPageStarted(webView, WORKER, null)
        bridge.postMessage("{not json")
        bridge.postMessage("""{"type":"SOMETHING_ELSE"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BridgeScripts.BOOTSTRAP, shadowWebView.lastEvaluatedJavascript)
    }

    @Test
    fun notificationPermissionIsAskedOnlyOnce() {
        // The first activity asks for notification permission during setup.
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        // A second activity in the same application asks for nothing.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(next).lastRequestedPermission)
    }

    private fun openUrl(url: String) =
        Intent(activity, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_URL, url)

    /**
     * `mainFrame` defaults to `true`, so a call without it stands for a top-level navigation.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Each string given becomes one accept type, and passing none gives an empty array.
     */
    private fun chooser(vararg types: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    private companion object {
        const val WORKER = "https://app.example/worker"
    }
}
