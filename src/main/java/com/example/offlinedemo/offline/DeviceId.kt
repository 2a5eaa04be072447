/*
 * @Synchronized makes the read-then-store atomic within the process, and apply() updates the
 * in-memory prefs at once, so concurrent or later calls get the first UUID.
 */
package com.example.offlinedemo.offline

import android.content.Context
import java.util.UUID

/** 设备唯一ID：首次调用时随机生成并保存在 SharedPreferences，之后每次都返回同一个值 */
object DeviceId {
    private const val PREFS = "offline_device"
    private const val KEY = "device_id"

    @Synchronized
    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY, id).apply()
        return id
    }
}
