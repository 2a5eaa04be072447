/*
 * Checks which requests MainActivity's WebViewClient answers itself. fetch() calls its
 * shouldInterceptRequest directly, and null means the request is left to the network. Tests start
 * in prod and mock mode, so a package can be activated from the bundled assets with no server.
 */
package com.example.offlinedemo.offline

import com.example.offlinedemo.MainActivity
import com.example.offlinedemo.R
import com.example.offlinedemo.fetch
import com.example.offlinedemo.settle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Serving pages offline, through the WebViewClient that MainActivity sets on its WebView. */
@RunWith(RobolectricTestRunner::class)
class OfflineWebViewClientTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        ApiConfig.applyEnvironment(ApiConfig.Environment.Prod)
        ApiConfig.useRealServer = false
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun page(url: String) = fetch(activity.webView, url)

    @Test
    fun entryPageComesFromTheActivePackageElseFromTheOnlineCopy() {
        val manager = OfflinePackageManager(activity.applicationContext, "trade_h5")
        assertTrue(manager.checkAndUpdate {})
        ApiConfig.useRealServer = true
        assertTrue(page(activity.getEntryUrl())!!.contains("v1 内置离线包"))

        // Appending makes index.html differ from its manifest MD5, so the client answers with the
        // online copy of that page instead. The unchanged style.css is still served from the
        // package.
        File(manager.getActiveDir(), "index.html").appendText("<!-- changed -->")
        assertTrue(page(activity.getEntryUrl())!!.contains("在线版本"))
        assertTrue(page("https://h5.shop-cdn.example/trade_h5/style.css")!!.contains("v1 内置离线包"))
    }

    @Test
    fun filesThatNeitherHoldsAndOtherHostsAreLeftToTheNetwork() {
        // In prod, a file the client has no copy of and a path on another host both get null.
        assertNull(page("https://h5.shop-cdn.example/trade_h5/missing.js"))
        assertNull(page("https://example.org/trade_h5/index.html"))
    }

    @Test
    fun testEnvironmentPageIsCovered() {
        activity.findViewById<android.view.View>(R.id.radioEnvTest).performClick()
        settle(activity)
        assertEquals("https://test.test.shop-cdn.example/trade_h5/index.html", activity.getEntryUrl())
        assertTrue(page(activity.getEntryUrl())!!.contains("在线版本"))
    }
}
