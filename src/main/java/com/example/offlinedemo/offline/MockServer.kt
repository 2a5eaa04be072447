package com.example.offlinedemo.offline

/**
 * Mock 模式下的版本管理平台：更新来自 App assets 中内置的离线包（assets/mock/<bizId>/）。
 * 本地版本低于内置包版本时返回更新，内置版本激活后不再返回更新。
 */
object MockServer {
    /** 内置包的版本号，与 assets/mock/<bizId>/manifest.json 中的 version 一致 */
    const val BUNDLED_VERSION = 1

    fun checkUpdate(bizId: String, localVersion: String): CheckUpdateResponse {
        // A localVersion that is not a number counts as 0, so "" or "x" gets an update, while "1"
        // or "2" gets none.
        if ((localVersion.toIntOrNull() ?: 0) >= BUNDLED_VERSION) {
            return CheckUpdateResponse(hasUpdate = false)
        }
        return CheckUpdateResponse(
            hasUpdate = true,
            version = BUNDLED_VERSION.toString(),
            manifestUrl = "asset://mock/$bizId/manifest.json",
            packageUrl = "asset://mock/$bizId/package.zip"
        )
    }
}
