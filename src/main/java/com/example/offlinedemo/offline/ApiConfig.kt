package com.example.offlinedemo.offline

/**
 * 是否走真实版本管理平台。true = 走 baseUrl 的真实接口；false = 走本地 MockServer。
 */
object ApiConfig {
    var useRealServer: Boolean = true

    /**
     * 当前环境，默认 Prod。
     */
    var environment: Environment = Environment.Prod

    /**
     * 当前选中环境对应的 baseUrl，切换环境时由 [applyEnvironment] 同步。
     */
    var baseUrl: String = environment.baseUrl

    /** 切换环境，并立刻同步 baseUrl。 */
    fun applyEnvironment(value: Environment) {
        environment = value
        baseUrl = value.baseUrl
    }

    /**
     * @param storageKey 用于离线包本地目录隔离（offline_packages/$storageKey/$bizId），不同环境用不同目录，互不污染。
     */
    enum class Environment(val label: String, val baseUrl: String, val storageKey: String) {
        // 10.0.2.2 是 Android 模拟器访问宿主机的地址
        Dev("开发", "http://10.0.2.2:4000", "dev"),
        Test("测试", "https://offline-package-test.example", "test"),
        Prod("正式", "https://offline-package.example", "prod"),
    }
}
