package com.mivotro.wrapper

import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.web_view)
    private val loading = activity.findViewById<View>(R.id.page_loading)
    private val error = activity.findViewById<View>(R.id.page_error)

    @Test
    fun startLoadsWorkerPageWithLoadingViewUntilCommit() {
        assertEquals("https://app.example/worker", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals(View.GONE, error.visibility)

        shadowOf(webView).webViewClient.onPageCommitVisible(webView, "https://app.example/worker")
        assertEquals(View.GONE, loading.visibility)
    }
}
