package com.mivotro.wrapper

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import com.mivotro.wrapper.bridge.BridgeApi
import com.mivotro.wrapper.bridge.BridgeScripts
import com.mivotro.wrapper.bridge.PushBridge
import org.json.JSONException
import org.json.JSONObject

/**
 * PWA wrapper host.
 *
 * The WebView loads /worker first; deep links (notifications) override the
 * start URL. File input is handled natively, and the native bridge carries
 * push registration and native-to-web messages.
 *
 * Navigation policy:
 * - same-origin → stays inside the app
 * - cross-origin http(s) and any other scheme → opened externally
 *   (Custom Tab, falling back to any app that can view it)
 *
 * SSL: TLS errors always cancel the load; there is no proceed() anywhere.
 */
class MainActivity : ComponentActivity() {

    companion object {
        private const val TAG = "WebWrapper"
        private const val BRIDGE_OBJECT = "MivotroNative"
        private const val BRIDGE_INTERFACE = "MivotroNativeApi"

        private const val PREFS_NAME = "web_wrapper"
        private const val PREF_PUSH_PERMISSION_PROMPTED = "push_permission_prompted"
        private const val PERMISSION_REQUEST_NOTIFICATIONS = 42871

        /** Extra carrying a deep-link URL (e.g. a notification tap) into the WebView. */
        const val EXTRA_OPEN_URL = "com.example.wrapper.extra.OPEN_URL"
    }

    /**
     * Only the scheme, host and port of this URI are used for the origin checks.
     */
    private val appUri: Uri = Uri.parse("https://app.example")

    private lateinit var webView: WebView
    private lateinit var loadingView: View
    private lateinit var errorView: View

    private lateinit var fileChooserLauncher: ActivityResultLauncher<Array<String>>
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /** URL of the last started page, for the bridge check, which runs off the UI thread. */
    @Volatile
    private var pageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.web_view)
        loadingView = findViewById(R.id.page_loading)
        errorView = findViewById(R.id.page_error)

        findViewById<View>(R.id.retry_button).setOnClickListener {
            errorView.visibility = View.GONE
            loadingView.visibility = View.VISIBLE
            // Retry always reloads the worker page, not the URL that failed.
            webView.loadUrl("https://app.example/worker")
        }

        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments()
        ) { uris ->
            val callback = fileChooserCallback
            // Cleared before the callback runs, so a chooser opened from inside that callback is
            // not wiped out. No selection is reported as null rather than an empty array.
            fileChooserCallback = null
            callback?.onReceiveValue(if (uris.isNotEmpty()) uris.toTypedArray() else null)
        }

        setupWebView()
        ensureNotificationPermission()

        if (savedInstanceState == null) {
            // A cold start may carry a notification deep link (only app-origin
            // links are loaded); otherwise the worker start page is the default entry.
            val deepLink = intent.getStringExtra(EXTRA_OPEN_URL)
            // The extra is removed so the same intent does not load the deep link a second time.
            intent.removeExtra(EXTRA_OPEN_URL)
            // A deep link outside the app origin is dropped and the worker page opens instead.
            val startUrl = deepLink?.takeIf { isAppOrigin(Uri.parse(it)) }
            webView.loadUrl(startUrl ?: "https://app.example/worker")
        } else {
            // A recreated activity shows the page it had; state the WebView cannot restore falls
            // back to the worker page.
            webView.restoreState(savedInstanceState) ?: webView.loadUrl("https://app.example/worker")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Attaching only while resumed means native messages reach the page only while this
        // activity is in the foreground.
        PushBridge.attach(this) { json -> dispatchToWeb(json) }
        webView.onResume()
        webView.resumeTimers()
    }

    override fun onPause() {
        PushBridge.detach(this)
        webView.onPause()
        // pauseTimers affects every WebView in the process, so it is paired with resumeTimers in
        // onResume.
        webView.pauseTimers()
        super.onPause()
    }

    override fun onDestroy() {
        // Detaching again on destroy lets the WebView be destroyed without any attach still
        // pointing at it.
        PushBridge.detach(this)
        webView.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        setIntent(newIntent)
        val deepLink = newIntent.getStringExtra(EXTRA_OPEN_URL)
        // Removed for the same reason as in onCreate; a deep link outside the app origin leaves
        // the current page as it is.
        newIntent.removeExtra(EXTRA_OPEN_URL)
        if (deepLink != null && isAppOrigin(Uri.parse(deepLink))) {
            webView.loadUrl(deepLink)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // HTTP subresources are never loaded on an HTTPS page.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = false
            // Fixing the zoom at 100 keeps the system font size from scaling the page text.
            textZoom = 100
            useWideViewPort = true
            loadWithOverviewMode = true
        }

        webView.addJavascriptInterface(BridgeApi(bridgeListener), BRIDGE_INTERFACE)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Each WebView file callback must be answered exactly once, so a chooser still
                // waiting gets null before it is replaced.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = callback

                val acceptTypes = fileChooserParams.acceptTypes.filter { it.isNotBlank() }
                val mimeTypes = if (acceptTypes.isEmpty()) arrayOf("*/*") else acceptTypes.toTypedArray()
                fileChooserLauncher.launch(mimeTypes)
                // Returning true tells the WebView this callback is now handled here; it is
                // answered from the launcher result.
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                pageUrl = url
                loadingView.visibility = View.VISIBLE
                errorView.visibility = View.GONE
                // A navigation starts a fresh window, so the bridge object is installed again on
                // every page start; the script itself skips pages that already define it.
                injectBridgeScript()
            }

            override fun onPageCommitVisible(view: WebView, url: String) {
                super.onPageCommitVisible(view, url)
                loadingView.visibility = View.GONE
                errorView.visibility = View.GONE
            }

            @SuppressLint("WebViewClientOnReceivedSslError")
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                handler.cancel()
                Log.w(TAG, "TLS error blocked")
                showLoadError(getString(R.string.ssl_error))
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                // Failed subresources such as images or scripts do not replace the page with the
                // error screen.
                if (request.isForMainFrame) {
                    showLoadError(error.description.toString())
                }
            }

            // Main-frame failures the request-level error callback may miss,
            // e.g. HTTP error responses.
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse
            ) {
                super.onReceivedHttpError(view, request, response)
                // Only main-frame responses of 400 or higher show the error screen; redirects and
                // subresource errors do not.
                if (request.isForMainFrame && response.statusCode >= 400) {
                    showLoadError("HTTP ${response.statusCode}")
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                return when (uri.scheme) {
                    "https", "http" -> {
                        if (isAppOrigin(uri)) {
                            false // stays in the WebView
                        } else {
                            openExternal(uri)
                            true
                        }
                    }
                    // Any other scheme is handed to an external app, never loaded in the WebView,
                    // even when no app can open it.
                    else -> {
                        openExternal(uri)
                        true
                    }
                }
            }
        }
    }

    /** Swaps the loading indicator for the error screen; the reason is only logged. */
    private fun showLoadError(reason: String) {
        Log.w(TAG, "Main page failed to load: $reason")
        loadingView.visibility = View.GONE
        errorView.visibility = View.VISIBLE
    }

    /**
     * Installs the page-facing bridge object unless the page already has one.
     * It forwards messages to the native interface and hands native messages
     * to the registered "message" listeners.
     */
    private fun injectBridgeScript() {
        webView.evaluateJavascript(BridgeScripts.BOOTSTRAP, null)
    }

    /**
     * Messages posted by the web app through the JavascriptInterface surface;
     * they are handled directly on the calling thread, the JavaScript bridge thread, where the
     * WebView itself may not be read.
     */
    private val bridgeListener = object : BridgeApi.Listener {
        override fun canAccessBridge(): Boolean =
            // Only pages of the app origin may use the bridge.
            isAppOrigin(pageUrl?.let(Uri::parse))

        override fun onBridgeMessage(json: String) {
            handleWebBridgeMessage(json)
        }
    }

    private fun handleWebBridgeMessage(json: String) {
        val message = try {
            JSONObject(json)
        } catch (_: JSONException) {
            // Malformed JSON from the page is dropped without any reply.
            return
        }
        // A missing "type" reads as "", so that message falls through to the ignored branch.
        when (message.optString("type")) {
            "REGISTER_UNIFIEDPUSH" -> {
                // A missing or blank key is sent back to the page as a VAPID_REQUIRED error and
                // starts no registration.
                val vapid = message.optString("vapidPublicKey").trim()
                if (vapid.isEmpty()) {
                    PushBridge.postToWeb(
                        JSONObject()
                            .put("type", "UNIFIEDPUSH_ERROR")
                            .put("reason", "VAPID_REQUIRED"),
                    )
                } else {
                    PushBridge.startRegistration(this, vapid)
                }
            }
            "UNREGISTER_UNIFIEDPUSH" -> PushBridge.unregister(this)
            else -> { /* unknown message types are ignored */ }
        }
    }

    /**
     * Native→web delivery goes through the listeners registered on the bridge
     * object installed by injectBridgeScript().
     */
    private fun dispatchToWeb(json: String) {
        // The payload goes over as a JS string literal, not a parsed object, so listeners receive
        // the raw JSON text: {"a":1} becomes "{\"a\":1}".
        val literal = JSONObject.quote(json)
        val script = "(function(){try{window.$BRIDGE_OBJECT.__nativeDispatch($literal);}catch(e){}})();"
        // Posting runs evaluateJavascript on the WebView's own thread, whichever thread called
        // dispatchToWeb.
        webView.post { webView.evaluateJavascript(script, null) }
    }

    /**
     * Exact scheme and host match (case-insensitive); the port must match as well when the
     * app URL carries an explicit one.
     */
    private fun isAppOrigin(uri: Uri?): Boolean {
        if (uri == null) return false
        if (!appUri.scheme.equals(uri.scheme, ignoreCase = true)) return false
        val host = uri.host ?: return false
        if (!host.equals(appUri.host, ignoreCase = true)) return false
        return when {
            appUri.port <= 0 -> true
            else -> uri.port == appUri.port
        }
    }

    /** Custom Tab first, then any app that can view the URI; a toast says when nothing could open it. */
    private fun openExternal(uri: Uri) {
        try {
            CustomTabsIntent.Builder().build().launchUrl(this, uri)
        } catch (_: Exception) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: Exception) {
                Log.w(TAG, "No app to open $uri")
                Toast.makeText(this, R.string.external_no_app, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** On Android 13+ the notification permission is requested once. */
    private fun ensureNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return

        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(PREF_PUSH_PERMISSION_PROMPTED, false)) return

        // The flag is saved before the dialog appears, so a denied or dismissed prompt is never
        // shown again.
        prefs.edit().putBoolean(PREF_PUSH_PERMISSION_PROMPTED, true).apply()
        requestPermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            PERMISSION_REQUEST_NOTIFICATIONS
        )
    }
}
