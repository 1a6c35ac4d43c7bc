package com.mivotro.wrapper.bridge

import android.webkit.JavascriptInterface

/**
 * The web-facing surface area of the bridge.
 *
 * [postMessage] is exposed to JavaScript. Every call is dropped unless
 * [Listener.canAccessBridge] allows it; accepted messages are passed on to the listener as raw JSON.
 */
class BridgeApi(
    private val listener: Listener,
) {
    interface Listener {
        /** Whether bridge messages may be accepted right now. */
        fun canAccessBridge(): Boolean

        /** Called with the raw JSON message the page sent via the bridge. */
        fun onBridgeMessage(json: String)
    }

    @JavascriptInterface
    fun postMessage(json: String) {
        if (!listener.canAccessBridge()) return
        listener.onBridgeMessage(json)
    }
}
