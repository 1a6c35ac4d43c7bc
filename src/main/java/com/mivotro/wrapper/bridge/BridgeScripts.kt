package com.mivotro.wrapper.bridge

/**
 * JavaScript that exposes the `window.MivotroNative` bridge object.
 *
 * Outside this app the native `MivotroNativeApi` is missing, so `postMessage` silently does nothing.
 * Incoming native messages are dispatched as `message` events on that same object.
 */
object BridgeScripts {

    const val BOOTSTRAP = """
(function () {
  if (window.MivotroNative) return;
  var listeners = [];
  window.MivotroNative = {
    postMessage: function (message) {
      try {
        window.MivotroNativeApi.postMessage(
          typeof message === "string" ? message : JSON.stringify(message)
        );
      } catch (error) { /* native bridge unavailable (plain browser) */ }
    },
    addEventListener: function (type, listener) {
      if (type === "message" && typeof listener === "function") listeners.push(listener);
    },
    removeEventListener: function (type, listener) {
      if (type !== "message") return;
      var index = listeners.indexOf(listener);
      if (index !== -1) listeners.splice(index, 1);
    },
    __nativeDispatch: function (data) {
      var event = { type: "message", data: data };
      for (var i = listeners.length - 1; i >= 0; i -= 1) {
        try { listeners[i](event); } catch (error) { /* one bad listener must not break others */ }
      }
    }
  };
})();
"""
}
