package com.example.offlinedemo.offline

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflinePackageManagerTest {
    private lateinit var manager: OfflinePackageManager
    private val log = mutableListOf<String>()

    @Before
    fun setUp() {
        ApiConfig.applyEnvironment(ApiConfig.Environment.Prod)
        ApiConfig.useRealServer = true
        manager = OfflinePackageManager(RuntimeEnvironment.getApplication(), "trade_h5")
    }

    @Test
    fun mockModeActivatesTheBundledPackageOnce() {
        ApiConfig.useRealServer = false
        assertTrue(manager.checkAndUpdate { log += it })
        assertEquals("1", manager.getLocalVersion())
        assertTrue(File(manager.getActiveDir(), "index.html").readText().contains("内置离线包"))
        assertEquals(listOf("index.html", "style.css"), manager.getActiveManifest()!!.files.map { it.path })

        assertFalse(manager.checkAndUpdate { log += it })
        assertTrue(log.last().contains("当前已是最新版本"))
    }
}
