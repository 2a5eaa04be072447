/*
 * Runs OfflinePackageManager's update and rollback against FakePlatform without any activity.
 * update() publishes one version and runs one check, returning whether that version became active,
 * while log keeps every progress line so tests can match the last one. A failing update is set up
 * by making the manifest list other files or texts than the zip holds, and each such test then
 * checks that the earlier version stays active.
 */
package com.example.offlinedemo.offline

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflinePackageManagerTest {
    private lateinit var manager: OfflinePackageManager
    private val log = mutableListOf<String>()
    private val platform = FakePlatform()

    @Before
    fun setUp() {
        ApiConfig.applyEnvironment(ApiConfig.Environment.Prod)
        ApiConfig.useRealServer = true
        // checkAndUpdate reaches the platform through ApiConfig's base URL, so it points at this
        // test's server before any update.
        ApiConfig.baseUrl = platform.baseUrl
        manager = OfflinePackageManager(RuntimeEnvironment.getApplication(), "trade_h5")
    }

    @After
    fun stop() = platform.stop()

    private fun update(version: Int, files: Map<String, String>, listed: Map<String, String> = files): Boolean {
        platform.publish(version, files, listed)
        return manager.checkAndUpdate { log += it }
    }

    private fun activeIndex() = File(manager.getActiveDir(), "index.html").readText()

    @Test
    fun mockModeActivatesTheBundledPackageOnce() {
        ApiConfig.useRealServer = false
        // Mock mode needs nothing published, and the second call returns false because the bundled
        // version 1 is now local.
        assertTrue(manager.checkAndUpdate { log += it })
        assertEquals("1", manager.getLocalVersion())
        assertTrue(activeIndex().contains("内置离线包"))
        assertEquals(listOf("index.html", "style.css"), manager.getActiveManifest()!!.files.map { it.path })

        assertFalse(manager.checkAndUpdate { log += it })
        assertTrue(log.last().contains("当前已是最新版本"))
    }

    @Test
    fun md5MismatchKeepsTheOldVersion() {
        assertTrue(update(1, mapOf("index.html" to "v1")))
        // The zip holds tampered, but the manifest lists the MD5 of v2. The fail event carries
        // version 1, the version still active.
        assertFalse(update(2, mapOf("index.html" to "tampered"), listed = mapOf("index.html" to "v2")))
        assertTrue(log.last().contains("index.html md5不匹配"))
        assertEquals("verify_fail@1", platform.events.last())
        assertEquals("1", manager.getLocalVersion())
        assertEquals("v1", activeIndex())
    }

    @Test
    fun missingFileAndBadZipKeepTheOldVersion() {
        assertTrue(update(1, mapOf("index.html" to "v1")))
        assertFalse(update(2, mapOf("index.html" to "v2"), listed = mapOf("index.html" to "v2", "app.js" to "")))
        assertTrue(log.last().contains("app.js 文件缺失"))
        // An entry named ../evil.html points outside the unzip directory, and the update is
        // expected to stop with an illegal-entry error before writing it.
        assertFalse(update(3, mapOf("../evil.html" to "x"), listed = emptyMap()))
        assertTrue(log.last().contains("解压失败：非法的压缩包条目"))
        assertFalse(File(manager.getActiveDir().parentFile, "temp/evil.html").exists())
        assertEquals("1", manager.getLocalVersion())
        assertEquals("v1", activeIndex())
    }

    @Test
    fun rollbackToBackupBringsBackTheVersionBeforeTheLastUpdate() {
        assertTrue(update(1, mapOf("index.html" to "v1")))
        assertTrue(update(2, mapOf("index.html" to "v2")))
        // After v1 then v2, the backup is v1, and a second rollback straight after returns false.
        assertTrue(manager.rollbackToBackup { log += it })
        assertEquals("1", manager.getLocalVersion())
        assertEquals("v1", activeIndex())
        assertEquals("rollback@1", platform.events.last())
        assertFalse(manager.rollbackToBackup { log += it })
    }
}
