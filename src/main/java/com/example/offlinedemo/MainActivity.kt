/*
 * Hosts a WebView that shows an H5 entry page, plus a log panel, and drives an offline package
 * manager for one business id. The environment radio group, the check-update button and the
 * rollback button first push the typed base URL into ApiConfig, then act. checkAndUpdate and
 * clearPackageContent run on the IO dispatcher, while log lines and WebView calls are posted back
 * to the main thread. After an environment switch, a successful update or a rollback, the WebView
 * cache is cleared and the entry URL is reloaded through OfflineWebViewClient, which holds the
 * same manager instance.
 */
package com.example.offlinedemo

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.offlinedemo.offline.ApiConfig
import com.example.offlinedemo.offline.OfflinePackageManager
import com.example.offlinedemo.offline.OfflineWebViewClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /** 业务标识 */
    private val bizId = "trade_h5"

    // 延迟初始化：在 onCreate 中 setContentView 之后赋值
    private lateinit var manager: OfflinePackageManager

    private lateinit var statusText: TextView
    private lateinit var statusScrollView: ScrollView
    lateinit var webView: WebView
    private lateinit var radioEnvGroup: RadioGroup
    private lateinit var editBaseUrl: EditText
    lateinit var btnCheckUpdate: Button

    /** 防止重复触发更新：true 表示更新任务正在执行中 */
    var isUpdating = false

    /** 日志行缓冲：用 ArrayDeque 存储最近 N 行，避免无限增长 */
    private val logLines = ArrayDeque<String>()

    /** 入口页地址：按当前环境拼接 */
    fun getEntryUrl(): String {
        // The base is read from ApiConfig.environment at call time, so a reload after a switch
        // uses the new environment; for example, Test yields H5_BASE_TEST followed by
        // "index.html".
        val base = when (ApiConfig.environment) {
            ApiConfig.Environment.Prod -> H5_BASE_PROD
            ApiConfig.Environment.Test -> H5_BASE_TEST
            ApiConfig.Environment.Dev  -> H5_BASE_DEV
        }
        return base + "index.html"
    }

    private val H5_BASE_PROD = "https://h5.shop-cdn.example/trade_h5/"
    private val H5_BASE_TEST = "https://test.test.shop-cdn.example/trade_h5/"
    private val H5_BASE_DEV = "http://10.0.2.2:5173/"
    // Android 10.0.2.2：模拟器访问宿主机 localhost

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The manager must exist before the radio listener, the WebViewClient and the first
        // version log use it; it receives applicationContext rather than the Activity.
        manager = OfflinePackageManager(applicationContext, bizId)

        statusText = findViewById(R.id.statusText)
        statusScrollView = findViewById(R.id.statusScrollView)
        webView = findViewById(R.id.webView)
        radioEnvGroup = findViewById(R.id.radioEnvGroup)
        editBaseUrl = findViewById(R.id.editBaseUrl)
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate)

        // ============ 环境切换 ============
        radioEnvGroup.setOnCheckedChangeListener { _, checkedId ->
            applyServerConfig()  // 切换前先应用当前手动输入的服务器配置

            // Any checked id other than the Dev or Test buttons falls back to Prod.
            val env = when (checkedId) {
                R.id.radioEnvDev  -> ApiConfig.Environment.Dev
                R.id.radioEnvTest -> ApiConfig.Environment.Test
                else              -> ApiConfig.Environment.Prod
            }

            // 调用 ApiConfig 的环境切换方法
            ApiConfig.applyEnvironment(env)
            // editBaseUrl 也更新为新环境的 baseUrl，让用户一目了然
            editBaseUrl.setText(env.baseUrl)

            appendLog("已切换到${env.label}环境：${env.baseUrl}")
            // This is logged after applyEnvironment, so the version and storage key shown reflect
            // the state after the switch.
            appendLog("当前本地版本：${manager.getLocalVersion()}（环境：${env.storageKey}）")

            // 清缓存 + 重新加载页面
            appendLog("———— 重新加载页面 ————")
            // With true, clearCache also removes disk-cached files, so the reload cannot reuse
            // responses fetched under the previous environment.
            webView.clearCache(true)
            webView.loadUrl(getEntryUrl())
        }

        // ============ WebView 配置 ============
        webView.settings.javaScriptEnabled = true
        // 关掉 WebView 自带缓存，避免与离线包管理的缓存策略冲突
        webView.settings.cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
        // The client gets the same manager instance that the update and rollback buttons change.
        webView.webViewClient = OfflineWebViewClient(applicationContext, manager) { msg ->
            // 在 UI 线程中追加日志
            runOnUiThread { appendLog(msg) }
        }

        appendLog("当前本地版本：${manager.getLocalVersion()}（0表示尚未激活任何离线包）")

        // ============ 打开页面 ============
        webView.loadUrl(getEntryUrl())

        // ============ 检查更新按钮（状态机防重复 + 锁按钮） ============
        btnCheckUpdate.setOnClickListener {
            // isUpdating is read and written only on the main thread, here and inside
            // runOnUiThread in finally, so this check and the assignment below cannot interleave.
            if (isUpdating) {
                appendLog("已有更新任务正在执行，请稍候...")
                return@setOnClickListener
            }
            applyServerConfig()  // 每次点击时都应用当前 UI 的 Base URL 和模式
            isUpdating = true
            btnCheckUpdate.isEnabled = false
            appendLog("———— 开始检查更新 ————")

            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val updated = manager.checkAndUpdate { msg ->
                        // 跨线程回调，切到主线程追加日志
                        runOnUiThread { appendLog(msg) }
                    }
                    // When updated is false, the page is left as it is and only the log shows the
                    // outcome.
                    if (updated) {
                        // 有更新 → 清除缓存 + 重新加载页面
                        runOnUiThread {
                            appendLog("———— 自动重新加载页面 ————")
                            webView.clearCache(true)
                            webView.loadUrl(getEntryUrl())
                        }
                    }
                } catch (e: Exception) {
                    // An exception message can be null; the class simple name is then logged
                    // instead, for example "IOException".
                    runOnUiThread { appendLog("❌ 更新任务异常：${e.message ?: e.javaClass.simpleName}") }
                } finally {
                    // 无论成功失败都恢复按钮
                    runOnUiThread {
                        // This reset sits in finally so that a thrown exception still re-enables
                        // the button; otherwise it would stay disabled.
                        isUpdating = false
                        btnCheckUpdate.isEnabled = true
                    }
                }
            }
        }

        // ============ 重新加载 ============
        findViewById<Button>(R.id.btnReload).setOnClickListener {
            appendLog("———— 重新加载页面 ————")
            webView.clearCache(true)
            webView.loadUrl(getEntryUrl())
        }

        // ============ 回滚按钮 ============
        findViewById<Button>(R.id.btnRollback).setOnClickListener {
            applyServerConfig()
            appendLog("———— 回滚到上一版本 ————")
            lifecycleScope.launch(Dispatchers.IO) {
                val currentVersion = manager.getLocalVersion()
                // A version of 0 or below means no offline package is active, so the coroutine
                // logs this and returns without deleting anything.
                if (currentVersion.toInt() <= 0) {
                    runOnUiThread { appendLog("📋 当前版本为 0，无需回滚") }
                    return@launch
                }
                runOnUiThread { appendLog("📋 当前版本 v$currentVersion，正在删除离线包...") }
                try {
                    // 删除当前版本的离线包内容
                    manager.clearPackageContent()
                    runOnUiThread {
                        appendLog("✅ 已删除 v$currentVersion 的离线包")
                        appendLog("✅ 本地版本已降级为 0（回退到内置包）")
                        // clearCache 必须在主线程调用
                        appendLog("———— 重新加载页面 ————")
                        webView.clearCache(true)
                        webView.loadUrl(getEntryUrl())
                    }
                } catch (e: Exception) {
                    // 异常收口为 UI 反馈
                    runOnUiThread { appendLog("❌ 回滚失败：${e.message ?: e.javaClass.simpleName}") }
                }
            }
        }
    }

    /** 应用 UI 当前输入的 Base URL 到 ApiConfig，并启用真实服务器。 */
    private fun applyServerConfig() {
        // Every call switches to the real server. The field is trimmed, and a blank input such as
        // "  " becomes empty and leaves the previous ApiConfig.baseUrl unchanged.
        ApiConfig.useRealServer = true
        val url = editBaseUrl.text.toString().trim()
        if (url.isNotEmpty()) {
            ApiConfig.baseUrl = url
        }
        appendLog("（${ApiConfig.environment.label}环境，baseUrl=${ApiConfig.baseUrl}）")
    }

    /** 追加一行日志，超过 80 行自动移除最早的，并滚动到底部 */
    fun appendLog(line: String) {
        logLines.addLast(line)   // 追加最新一行
        // 超过上限移除最旧的
        while (logLines.size > 80) logLines.removeFirst()
        statusText.text = logLines.joinToString("\n")
        // 滚动到底部
        statusScrollView.post {
            statusScrollView.fullScroll(View.FOCUS_DOWN)
        }
    }
}
