package com.example.offlinedemo.offline

/** 版本检查接口 /check 的应答 */
class CheckUpdateResponse(
    val hasUpdate: Boolean,
    val version: String? = null,
    val manifestUrl: String? = null,
    val packageUrl: String? = null
)
