/*
 * Calls the version platform over HTTP with one shared OkHttpClient. checkUpdate sends a GET to
 * /check with its arguments as query parameters and maps the JSON reply to a CheckUpdateResponse,
 * and report POSTs one event as JSON. Both use execute(), which blocks the calling thread.
 */
package com.example.offlinedemo.offline

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 版本管理平台的真实接口：/check 版本检查、/report 事件上报 */
object RealServerApi {

    private val client = OkHttpClient()

    /** 平台不可达或返回 HTTP 错误时抛 IOException */
    fun checkUpdate(
        baseUrl: String,
        bizId: String,
        localVersion: String,
        deviceId: String,
        appVersion: String
    ): CheckUpdateResponse {
        val url = ("${baseUrl.trimEnd('/')}/check").toHttpUrlOrNull()
            ?: throw IOException("baseUrl无效：$baseUrl")
        val request = Request.Builder().url(
            url.newBuilder()
                .addQueryParameter("bizId", bizId)
                .addQueryParameter("localVersion", localVersion)
                .addQueryParameter("deviceId", deviceId)
                .addQueryParameter("appVersion", appVersion)
                .build()
        ).build()
        // use closes the response even when a non-2xx status throws, and the body is read before
        // that close.
        val body = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            response.body?.string() ?: throw IOException("空响应")
        }
        val obj = JSONObject(body)
        // optString gives an empty string for a missing key, which ifEmpty turns into null, and a
        // missing hasUpdate reads as false, so {"hasUpdate": false} yields three nulls.
        return CheckUpdateResponse(
            hasUpdate = obj.optBoolean("hasUpdate"),
            version = obj.optString("version").ifEmpty { null },
            manifestUrl = obj.optString("manifestUrl").ifEmpty { null },
            packageUrl = obj.optString("packageUrl").ifEmpty { null }
        )
    }

    /** 事件上报，尽力而为：失败只忽略，不影响更新流程 */
    fun report(
        baseUrl: String,
        deviceId: String,
        bizId: String,
        version: String,
        eventType: String,
        appVersion: String
    ) {
        val json = JSONObject()
            .put("deviceId", deviceId)
            .put("bizId", bizId)
            .put("version", version)
            .put("eventType", eventType)
            .put("appVersion", appVersion)
        // Any exception is dropped here, including the IllegalArgumentException that url() throws
        // for an unparsable baseUrl.
        try {
            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/report")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(request).execute().close()
        } catch (e: Exception) {
            // 上报失败不影响主流程
        }
    }
}
