package com.example.offlinedemo

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.job
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: Android is not on this machine, so Robolectric hosts MainActivity.
 * Not run by plain `mvn test`; run it as
 * `mvn test -Dtest=AppLauncher -Dtaps=radioEnvTest,btnCheckUpdate,btnReload [-DbaseUrl=http://127.0.0.1:8080]`.
 * Before each tap it types baseUrl (when given) into editBaseUrl, taps the view and waits for
 * the work the tap started; then it prints the log, the page last loaded and that page as the
 * WebView gets it through its WebViewClient.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val baseUrl = System.getProperty("baseUrl")
        for (name in System.getProperty("taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            if (baseUrl != null) activity.findViewById<EditText>(R.id.editBaseUrl).setText(baseUrl)
            activity.findViewById<View>(R.id::class.java.getField(name).getInt(null)).performClick()
            settle(activity)
        }
        val url = shadowOf(activity.webView).lastLoadedUrl
        val page = fetch(activity.webView, url)?.lines()?.let { lines -> lines.firstOrNull { "<body" in it } ?: lines[0] }
        println("==== log ====\n" + activity.findViewById<TextView>(R.id.statusText).text)
        println("==== WebView loaded: $url")
        println("==== page: " + (page ?: "(left to the network)"))
    }
}

/** Runs the main looper until every coroutine that the activity launched has ended. */
fun settle(activity: MainActivity) {
    val job = activity.lifecycleScope.coroutineContext.job
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    } while (job.children.any())
    shadowOf(Looper.getMainLooper()).idle()
}

/** The body that the WebView's client answers for [url], or null when it leaves it to the network. */
fun fetch(webView: WebView, url: String): String? {
    val request = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request) ?: return null
    return response.data.bufferedReader().use { it.readText() }
}
