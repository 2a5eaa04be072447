/*
 * Plays the version platform on a MockWebServer bound to a local port and answers each request by
 * its path. /check compares localVersion with the published version, /manifest.json and
 * /package.zip return what the last publish built, and /report appends to events. publish builds
 * the zip and the manifest in memory. Its manifest may list other texts than the zip holds, which
 * is how tests make an update fail verification.
 */
package com.example.offlinedemo.offline

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** The version platform played in-test: publishes one version at a time and records the events reported. */
class FakePlatform : Dispatcher() {
    /**
     * Property initializers run in order, so the server has already started when baseUrl reads its
     * port.
     */
    private val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val baseUrl = "http://127.0.0.1:${server.port}"
    /** eventType@version of each report, in order */
    val events = CopyOnWriteArrayList<String>()
    /**
     * This stays 0 until the first publish, so /check answers no update to any localVersion of 0
     * or more.
     */
    private var version = 0
    private var manifest = ""
    private var zip = ByteArray(0)

    /** Publishes a zip of [files] (path to text) as [version]; its manifest lists [listed]. */
    fun publish(version: Int, files: Map<String, String>, listed: Map<String, String> = files) {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            files.forEach { (path, text) -> zip.putNextEntry(ZipEntry(path)); zip.write(text.toByteArray()) }
        }
        zip = out.toByteArray()
        // The MD5s come from the listed texts, not from the zip, so a listed text that differs
        // from the zipped one fails the md5 check.
        val entries = listed.map { (path, text) ->
            val md5 = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
            JSONObject().put("path", path).put("md5", md5)
        }
        manifest = JSONObject().put("bizId", "trade_h5").put("version", "$version")
            .put("packageSize", zip.size).put("files", JSONArray(entries)).toString()
        this.version = version
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val local = "http://localhost:${server.port}"
        return when (url.encodedPath) {
            "/check" -> MockResponse().setBody(
                if (url.queryParameter("localVersion")!!.toInt() >= version) """{"hasUpdate": false}"""
                else """{"hasUpdate": true, "version": "$version", "manifestUrl": "$local/manifest.json", "packageUrl": "$local/package.zip"}"""
            )
            "/manifest.json" -> MockResponse().setBody(manifest)
            "/package.zip" -> MockResponse().setBody(Buffer().write(zip))
            "/report" -> {
                // dispatch runs on the server's threads while the test reads events, hence the
                // CopyOnWriteArrayList. Each report becomes eventType@version, e.g.
                // activate_success@2.
                val event = JSONObject(request.body.readUtf8())
                events += event.getString("eventType") + "@" + event.getString("version")
                MockResponse()
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    fun stop() = server.shutdown()
}
