/*
 * Intercepts WebView requests under a covered CDN prefix and serves them from the active offline
 * package, from bundled online assets, or not at all. shouldInterceptRequest strips the prefix,
 * query and fragment to get a relative path. That path keys the manifest's fileMap, names the file
 * under the active directory, and names the asset under online/. buildResponse picks the MIME type
 * and headers, and every decision is reported through onEvent.
 */
package com.example.offlinedemo.offline

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.io.InputStream

/**
 * 拦截 WebView 资源请求：
 * 本地命中且 MD5 校验通过 → 返回 InputStream
 * 本地不命中/校验失败 → 从 assets/online/ 读取（模拟 CDN 在线版本），流程不中断
 */
class OfflineWebViewClient(
    private val context: Context,
    private val offlinePackageManager: OfflinePackageManager,
    private val onEvent: (String) -> Unit  // 输出日志
) : WebViewClient() {

    companion object {
        // 离线包覆盖的 CDN URL 前缀（支持 PROD 和 TEST 环境）
        private val CDN_PREFIXES = listOf(
            "https://h5.shop-cdn.example/trade_h5/"
        )
        // 兼容 TEST 域名
        private val TEST_PREFIX_PATTERN = Regex("https://[^.]+\\.test\\.shop-cdn\\.example/trade_h5/")

        const val CDN_PREFIX = "https://h5.shop-cdn.example/trade_h5/"
        private const val ONLINE_ASSET_PREFIX = "online/"
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()

        // 找到匹配的 CDN 前缀
        val matchedPrefix = CDN_PREFIXES.firstOrNull { url.startsWith(it) }
            ?: TEST_PREFIX_PATTERN.find(url)?.value
            ?: return null  // 不是离线包覆盖的 URL，走默认网络

        // A version query or fragment is not part of the packaged file's path.
        val relativePath = url.removePrefix(matchedPrefix).substringBefore('?').substringBefore('#')

        // Step 1: 尝试使用本地离线包
        val manifest = offlinePackageManager.getActiveManifest()
        if (manifest != null) {
            val fileInfo = manifest.fileMap[relativePath]
            if (fileInfo != null) {
                val localFile = File(offlinePackageManager.getActiveDir(), relativePath)
                // The MD5 is recomputed on every request, so a file changed after install is
                // rejected, and a missing file is caught before any hashing.
                if (localFile.exists() && Md5Utils.md5OfFile(localFile) == fileInfo.md5) {
                    onEvent("✅ 命中本地离线包：$relativePath")
                    return buildResponse(relativePath, localFile.inputStream())
                } else {
                    // After a mismatch, both this warning and the miss message below are logged.
                    onEvent("⚠️ 本地文件缺失或被篡改：$relativePath，降级处理")
                    // 降级：继续从 assets 兜底
                }
            }
        }

        // Step 2: 本地没有，走"在线版本"
        // 模拟 CDN 返回在线最新版本（已发布）
        onEvent("⬜ 未命中本地离线包：$relativePath")
        // Any exception from opening the asset, such as a missing file, returns null so the
        // WebView loads the URL itself.
        return try {
            val onlinePath = "$ONLINE_ASSET_PREFIX$relativePath"
            val inputStream = context.assets.open(onlinePath)
            onEvent("🌐 走网络兜底（模拟CDN在线版本）：$relativePath")
            buildResponse(relativePath, inputStream)
        } catch (e: Exception) {
            // 资源不存在，走默认网络
            null
        }
    }

    private fun buildResponse(path: String, stream: InputStream): WebResourceResponse {
        // Suffix matching is case-sensitive, so APP.JS falls through to application/octet-stream.
        val mimeType = when {
            path.endsWith(".html") -> "text/html"
            path.endsWith(".js") -> "application/javascript"
            path.endsWith(".css") -> "text/css"
            path.endsWith(".png") -> "image/png"
            path.endsWith(".jpg") || path.endsWith(".jpeg") -> "image/jpeg"
            else -> "application/octet-stream"
        }
        // UTF-8 is declared for every type, including images.
        val response = WebResourceResponse(mimeType, "UTF-8", stream)
        // These headers stop the WebView caching the response and allow any origin to read it.
        response.responseHeaders = mapOf(
            "Cache-Control" to "no-store, no-cache, must-revalidate",
            "Pragma" to "no-cache",
            "Access-Control-Allow-Origin" to "*"
        )
        return response
    }
}
