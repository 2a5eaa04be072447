/*
 * Drives MainActivity under Robolectric. Each test taps views, lets settle() finish the coroutines
 * the tap launched, then reads the status log, the WebView's last loaded URL and the active
 * package's files. Updates come from a FakePlatform on a local port. A second
 * OfflinePackageManager for trade_h5 sees the same versions as the activity, so tests use it to
 * seed version 1 and to check what the activity activated or removed.
 */
package com.example.offlinedemo

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.example.offlinedemo.offline.ApiConfig
import com.example.offlinedemo.offline.FakePlatform
import com.example.offlinedemo.offline.OfflinePackageManager
import com.example.offlinedemo.offline.OfflineWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var manager: OfflinePackageManager
    /**
     * JUnit builds a new instance for each test method, so each test gets its own FakePlatform,
     * which stop() shuts down.
     */
    private val platform = FakePlatform()

    @Before
    fun start() {
        // ApiConfig keeps its environment and mode across tests, so both are set again before the
        // activity is built.
        ApiConfig.applyEnvironment(ApiConfig.Environment.Prod)
        ApiConfig.useRealServer = true
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        manager = OfflinePackageManager(activity.applicationContext, "trade_h5")
    }

    @After
    fun stop() = platform.stop()

    private fun log() = activity.findViewById<TextView>(R.id.statusText).text.toString()
    private fun lastLoaded() = shadowOf(activity.webView).lastLoadedUrl

    /** Activates the package bundled in the assets through the app's own mock-mode update. */
    private fun activateBundledPackage() {
        // Mock mode takes the update from the bundled assets, which makes version 1 active with
        // nothing published. Real mode is restored so that later taps go to FakePlatform.
        ApiConfig.useRealServer = false
        assertTrue(manager.checkAndUpdate {})
        ApiConfig.useRealServer = true
    }

    private fun checkForUpdate(baseUrl: String) {
        activity.findViewById<EditText>(R.id.editBaseUrl).setText(baseUrl)
        tap(R.id.btnCheckUpdate)
    }

    private fun tap(id: Int) {
        // The WebView is blanked first. A tap that reloads then leaves the entry URL as the last
        // one loaded, while a tap that does not leaves about:blank.
        activity.webView.loadUrl("about:blank")
        activity.findViewById<android.view.View>(id).performClick()
        settle(activity)
    }

    @Test
    fun startShowsTheScreenLogsVersionZeroAndLoadsTheEntryPage() {
        val theme = activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource
        assertEquals(R.style.Theme_OfflineDemo, theme)
        assertNotNull(activity.supportActionBar)
        assertEquals(activity.getString(R.string.app_name), activity.title)
        assertTrue(activity.findViewById<Button>(R.id.btnCheckUpdate).isEnabled)
        assertEquals("当前本地版本：0（0表示尚未激活任何离线包）", log().lines().first())
        assertEquals(activity.getEntryUrl(), lastLoaded())
        assertTrue(shadowOf(activity.webView).webViewClient is OfflineWebViewClient)
    }

    @Test
    fun reloadLoadsTheEntryPageAgain() {
        tap(R.id.btnReload)
        assertEquals(activity.getEntryUrl(), lastLoaded())
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
    }

    @Test
    fun rollbackAtVersionZeroHasNothingToDo() {
        tap(R.id.btnRollback)
        assertTrue(log().contains("当前版本为 0，无需回滚"))
        assertEquals("about:blank", lastLoaded())
    }

    @Test
    fun rollbackDeletesTheActivePackageAndReloads() {
        activateBundledPackage()
        tap(R.id.btnRollback)
        assertEquals("0", manager.getLocalVersion())
        assertFalse(manager.getActiveDir().exists())
        assertTrue(log().contains("已删除 v1 的离线包"))
        assertEquals(activity.getEntryUrl(), lastLoaded())
    }

    @Test
    fun switchingEnvironmentChangesBaseUrlVersionAndPage() {
        activateBundledPackage()
        // The test environment keeps its own local version of 0, while v1 stays active under prod
        // and shows again after switching back.
        tap(R.id.radioEnvTest)
        assertEquals(ApiConfig.Environment.Test, ApiConfig.environment)
        assertEquals(ApiConfig.Environment.Test.baseUrl, ApiConfig.baseUrl)
        assertEquals(ApiConfig.baseUrl, activity.findViewById<EditText>(R.id.editBaseUrl).text.toString())
        assertTrue(log().contains("当前本地版本：0（环境：test）"))
        assertEquals(activity.getEntryUrl(), lastLoaded())
        assertTrue(lastLoaded().contains("test"))

        tap(R.id.radioEnvProd)
        assertTrue(log().contains("当前本地版本：1（环境：prod）"))
    }

    @Test
    fun checkForUpdateActivatesTheNewVersionAndReloads() {
        // The nested css/app.css makes the unzip create a subdirectory in the active package.
        platform.publish(2, mapOf("index.html" to "<p>v2</p>", "css/app.css" to "p{}"))
        activity.findViewById<EditText>(R.id.editBaseUrl).setText(platform.baseUrl)
        // This click starts an update without settling, so the tap right after it arrives while
        // that update still runs. The test expects that tap to be refused with the already-running
        // message rather than starting a second update.
        activity.findViewById<Button>(R.id.btnCheckUpdate).performClick()
        tap(R.id.btnCheckUpdate)
        assertTrue(log().contains("已有更新任务正在执行"))
        assertEquals(platform.baseUrl, ApiConfig.baseUrl)
        assertEquals("2", manager.getLocalVersion())
        assertEquals("<p>v2</p>", File(manager.getActiveDir(), "index.html").readText())
        assertEquals("p{}", File(manager.getActiveDir(), "css/app.css").readText())
        assertTrue(log().contains("已激活新版本 2"))
        assertEquals(activity.getEntryUrl(), lastLoaded())
        // Each event carries the local version at that moment: 0 for the check and the download,
        // and 2 once activated. The refused tap adds no check event.
        assertEquals(listOf("check@0", "download_success@0", "activate_success@2"), platform.events)

        // With v2 local, FakePlatform answers no update, so nothing is reloaded and the button is
        // enabled again.
        checkForUpdate(platform.baseUrl)
        assertTrue(log().lines().last().contains("当前已是最新版本（本地版本：2）"))
        assertEquals("about:blank", lastLoaded())
        assertTrue(activity.findViewById<Button>(R.id.btnCheckUpdate).isEnabled)
    }

    @Test
    fun unreachablePlatformKeepsTheVersionAndReenablesTheButton() {
        activateBundledPackage()
        // Binding port 0 picks a free port, and closing it at once leaves nothing listening there,
        // so /check fails to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        checkForUpdate("http://127.0.0.1:$closedPort")
        assertTrue(log().contains("调用版本管理平台/check失败"))
        assertEquals("1", manager.getLocalVersion())
        // A failed check is expected to clear isUpdating, re-enable the button and keep v1 active.
        assertFalse(activity.isUpdating)
        assertTrue(activity.findViewById<Button>(R.id.btnCheckUpdate).isEnabled)
        assertEquals("about:blank", lastLoaded())
    }
}
