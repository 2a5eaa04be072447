package com.example.offlinedemo.offline

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 离线包管理器：负责检查版本、校验、下载、解压、md5校验、激活、回滚
 *
 * @param bizId 业务标识
 */
class OfflinePackageManager(private val context: Context, private val bizId: String) {

    /**
     * Calls through this client use execute(), which blocks the calling thread until the response
     * arrives.
     */
    private val okHttpClient = OkHttpClient()

    /** 设备唯一ID */
    private val deviceId: String by lazy { DeviceId.get(context) }

    /** App自身版本号（从PackageManager动态获取，不写死） */
    private val appVersionName: String by lazy {
        // Computed once by lazy; a null versionName or any lookup exception falls back to "1.0.0".
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    /** 本地包存放目录：app专属目录/offline_packages/<环境storageKey>/<bizId>/ */
    private fun getBizDir(): File {
        // For example, Dev with bizId "home" gives filesDir/offline_packages/dev/home; the
        // environment is read on every call, not cached.
        val dir = File(
            context.filesDir,
            "offline_packages/${ApiConfig.environment.storageKey}/$bizId"
        )
        // Created on demand so version.txt and the child directories always have an existing
        // parent.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /** 当前生效版本目录 */
    fun getActiveDir(): File = File(getBizDir(), "active")
    /** 上一个稳定版本备份目录 */
    private fun getBackupDir(): File = File(getBizDir(), "backup")
    /** 下载/解压临时目录 */
    private fun getTempDir(): File = File(getBizDir(), "temp")
    /** 记录当前本地版本号的文件 */
    private fun getVersionFile(): File = File(getBizDir(), "version.txt")

    /** 向版本管理平台上报事件，仅在真实服务器模式下生效 */
    private fun report(eventType: String) {
        // In Mock mode no events are sent at all.
        if (!ApiConfig.useRealServer) return
        // The version sent is whatever version.txt holds at that moment, so "check" carries the
        // old version and "activate_success" the newly saved one.
        RealServerApi.report(ApiConfig.baseUrl, deviceId, bizId, getLocalVersion(), eventType, appVersionName)
    }

    /** 当前本地版本号（首次运行返回 "0"） */
    fun getLocalVersion(): String =
        if (getVersionFile().exists()) getVersionFile().readText().trim() else "0"

    /**
     * getLocalVersion trims on read, so surrounding whitespace in the file does not matter.
     */
    private fun saveLocalVersion(version: String) = getVersionFile().writeText(version)

    /** 是否存在可用的离线包 */
    fun hasActivePackage(): Boolean =
        getActiveDir().exists() && File(getActiveDir(), "manifest.json").exists()

    /** 读取当前使用的离线包的清单信息 */
    fun getActiveManifest(): PackageManifest? {
        val manifestFile = File(getActiveDir(), "manifest.json")
        if (!manifestFile.exists()) return null
        // A missing file and an unparseable manifest both give null.
        return try {
            PackageManifest.fromJson(manifestFile.readText())
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 检查并更新离线包。返回 true 表示本次更新成功（需要重新加载页面），false 表示无更新或失败。
     * [onLog] 每一步的进度日志，让用户/测试人员看到实际发生了什么。
     */
    @Synchronized
    fun checkAndUpdate(onLog: (String) -> Unit): Boolean {
        // The lock is this instance, so concurrent calls on the same manager run one after
        // another.
        onLog(
            if (ApiConfig.useRealServer) "【1/6】调用版本检查接口（版本管理平台：${ApiConfig.baseUrl}）..."
            else "【1/6】调用版本检查接口（Mock模式）..."
        )
        // Read once here; "0" on first run.
        val localVersion = getLocalVersion()

        val resp = if (ApiConfig.useRealServer) {
            // Only IOException becomes a logged failure; other exceptions from the call reach the
            // caller.
            try {
                RealServerApi.checkUpdate(ApiConfig.baseUrl, bizId, localVersion, deviceId, appVersionName)
            } catch (e: IOException) {
                return fail(
                    onLog,
                    "调用版本管理平台/check失败：${e.message}（检查baseUrl是否正确、平台是否已启动、清单是否允许明文流量）"
                )
            }
        } else {
            MockServer.checkUpdate(bizId, localVersion)
        }
        // 不论有没有新版本都上报一次 check 事件
        report("check")

        // With no update nothing on disk is touched.
        if (!resp.hasUpdate) {
            onLog("当前已是最新版本（本地版本：$localVersion），无需更新")
            return false
        }
        onLog("发现新版本：${resp.version}（本地当前：$localVersion）")

        // A null URL aborts before any file work; the Elvis returns from checkAndUpdate itself.
        val manifestUrl = normalizePlatformUrl(resp.manifestUrl ?: return fail(onLog, "manifestUrl为空"))
        val packageUrl = normalizePlatformUrl(resp.packageUrl ?: return fail(onLog, "packageUrl为空"))

        // 第一步：先拉清单文件
        onLog("【2/6】拉取manifest.json...")
        val manifestJson = try {
            readText(manifestUrl)
        } catch (e: Exception) {
            return fail(onLog, "manifest下载失败：${e.message}")
        }
        val manifest = try {
            PackageManifest.fromJson(manifestJson)
        } catch (e: Exception) {
            return fail(onLog, "manifest解析失败：${e.message}")
        }

        // 第二步：下载离线包 zip
        onLog("【3/6】下载离线包 ${manifest.version}（${manifest.packageSize}字节）...")
        // The temp tree is wiped each run, so files left by an earlier failed run are never
        // reused.
        getTempDir().deleteRecursively()
        getTempDir().mkdirs()
        val zipFile = File(getTempDir(), "download.zip")
        val downloadOk = try {
            downloadFile(packageUrl, zipFile)
        } catch (e: Exception) {
            report("download_fail")
            return fail(onLog, "下载异常：${e.message}")
        }
        // downloadFile returns false for a non-2xx status or a missing body.
        if (!downloadOk) {
            report("download_fail")
            return fail(onLog, "下载失败")
        }
        // 下载成功即上报download_success，不等后面解压/校验/激活的结果
        report("download_success")

        // 第三步：解压
        onLog("【4/6】解压离线包...")
        val extractDir = File(getTempDir(), "extract")
        extractDir.deleteRecursively()
        extractDir.mkdirs()
        try {
            unzip(zipFile, extractDir)
        } catch (e: Exception) {
            return fail(onLog, "解压失败：${e.message}")
        }

        // 第四步：逐文件md5校验——零容忍，任何一个不一致就整包丢弃
        onLog("【5/6】逐文件校验md5（共${manifest.files.size}个文件）...")
        // Only files listed in the manifest are checked; the first missing or mismatched file ends
        // the update with active untouched.
        for (fileInfo in manifest.files) {
            val target = File(extractDir, fileInfo.path)
            if (!target.exists()) {
                report("verify_fail")
                return fail(onLog, "校验失败：${fileInfo.path} 文件缺失")
            }
            val actualMd5 = Md5Utils.md5OfFile(target)
            // Plain string comparison, so any difference, including letter case, counts as a
            // mismatch.
            if (actualMd5 != fileInfo.md5) {
                report("verify_fail")
                return fail(onLog, "校验失败：${fileInfo.path} md5不匹配（期望${fileInfo.md5}，实际${actualMd5}）")
            }
        }
        onLog("全部文件校验通过 ✓")
        // 清单随包保存在 active 目录，供 getActiveManifest()（资源拦截、回滚）读取
        File(extractDir, "manifest.json").writeText(manifestJson)

        // 第五步：原子切换（关键保护）
        // - 先把旧的 active 重命名为 backup（如果之前失败过，backup可能已存在，先删掉）
        // - 再把解压好的 extract 重命名为 active
        // - 如果两步都成功，算更新成功；任何一步失败，说明还在旧版本，直接让本次更新作废
        onLog("【6/6】原子切换到新版本...")
        // Up to here active is untouched; every earlier failure leaves the current version live.
        val activated = activate(extractDir)
        if (!activated) {
            return fail(onLog, "切换失败，已保留原版本不受影响")
        }

        // Saved only after the swap, so if the process dies before this line version.txt stays old
        // and the next check offers the update again.
        saveLocalVersion(manifest.version)
        // extract has already been renamed into active, so this removes only download.zip and the
        // temp folder.
        getTempDir().deleteRecursively()
        report("activate_success")
        onLog("✅ 已激活新版本 ${manifest.version}！点击「重新加载页面」查看效果")
        return true
    }

    /** 原子切换逻辑，封装好方便复用 */
    private fun activate(extractDir: File): Boolean {
        // 如果已经有备份目录（可能上一次更新失败了），先清掉
        getBackupDir().deleteRecursively()
        // If this rename fails, only the old backup is gone and active is still intact.
        if (getActiveDir().exists()) {
            val ok = getActiveDir().renameTo(getBackupDir())
            if (!ok) return false
        } else {
            // 第一次安装，没有旧版本
            getBackupDir().mkdirs()
        }
        // On failure the backup just made is renamed back, so active reverts to the previous
        // version.
        val ok = extractDir.renameTo(getActiveDir())
        if (!ok) {
            // 激活失败，把备份恢复回去（兜底）
            if (getBackupDir().exists()) getBackupDir().renameTo(getActiveDir())
            return false
        }
        return true
    }

    /**
     * 手动回滚到备份版本
     */
    fun rollbackToBackup(onLog: (String) -> Unit): Boolean {
        // Only one backup level exists; each activation deletes the previous backup first.
        if (!getBackupDir().exists()) {
            onLog("没有可回滚的备份版本")
            return false
        }
        // The current active is moved aside instead of deleted so it can be put back if the backup
        // rename fails.
        val tempSwap = File(getBizDir(), "active_to_discard")
        tempSwap.deleteRecursively()
        if (getActiveDir().exists()) getActiveDir().renameTo(tempSwap)
        val ok = getBackupDir().renameTo(getActiveDir())
        if (ok) {
            tempSwap.deleteRecursively()
            // 本地版本号文件也要跟着回退，否则下次"检查是否有新版本"拿的还是废弃版本的版本号，会误判没更新
            val manifest = getActiveManifest()
            // Version comes from the restored manifest; a backup without manifest.json yields "0",
            // and hasActivePackage then returns false.
            saveLocalVersion(manifest?.version ?: "0")
            // 回滚也上报一次事件
            report("rollback")
            onLog("✅ 已回滚到版本 ${manifest?.version ?: "未知"}")
        } else {
            // Puts the moved-aside active back in place.
            tempSwap.renameTo(getActiveDir())
            onLog("回滚失败")
        }
        return ok
    }

    /** 删除当前生效的离线包，本地版本号归零（回退到内置/在线版本） */
    fun clearPackageContent() {
        // The backup directory is kept, so rollbackToBackup can still restore it afterwards.
        getActiveDir().deleteRecursively()
        saveLocalVersion("0")
    }

    /**
     * Always false, so callers can write return fail(...).
     */
    private fun fail(onLog: (String) -> Unit, msg: String): Boolean {
        onLog("❌ $msg（本次更新已放弃，当前线上版本不受影响）")
        return false
    }

    /** 平台返回 localhost/127.0.0.1 的地址时，替换为当前 baseUrl 的 scheme/host/port */
    private fun normalizePlatformUrl(urlString: String): String {
        val url = urlString.toHttpUrlOrNull() ?: return urlString
        val baseUrl = ApiConfig.baseUrl.toHttpUrlOrNull() ?: return urlString
        if (url.host != "localhost" && url.host != "127.0.0.1") {
            return urlString
        }
        return url.newBuilder()
            .scheme(baseUrl.scheme)
            .host(baseUrl.host)
            .port(baseUrl.port)
            .build()
            .toString()
    }

    // ======== 网络请求工具方法 ========

    private fun readText(urlString: String): String {
        if (urlString.startsWith("asset://")) {
            val assetPath = urlString.removePrefix("asset://")
            return context.assets.open(assetPath).bufferedReader().use { it.readText() }
        }
        val request = Request.Builder().url(urlString).build()
        // A non-2xx status or missing body throws, which checkAndUpdate reports as a manifest
        // download failure.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return response.body?.string() ?: throw IOException("空响应")
        }
    }

    private fun downloadFile(urlString: String, destFile: File): Boolean {
        // The asset branch either returns true or throws; only the HTTP branch returns false.
        if (urlString.startsWith("asset://")) {
            val assetPath = urlString.removePrefix("asset://")
            context.assets.open(assetPath).use { input ->
                FileOutputStream(destFile).use { output -> input.copyTo(output) }
            }
            return true
        }
        val request = Request.Builder().url(urlString).build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return false
            response.body?.byteStream()?.use { input ->
                FileOutputStream(destFile).use { output -> input.copyTo(output) }
            } ?: return false
        }
        return true
    }

    private fun unzip(zipFile: File, destDir: File) {
        // The trailing separator stops a sibling such as extract2 from passing the prefix test: an
        // entry "../extract2/a" resolves to .../extract2/a, which does not start with
        // ".../extract/".
        val destPath = destDir.canonicalPath + File.separator
        ZipInputStream(zipFile.inputStream()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val outFile = File(destDir, entry.name)
                // 防止条目名含 "../" 写出解压目录之外
                if (!outFile.canonicalPath.startsWith(destPath) && outFile.canonicalPath != destDir.canonicalPath) {
                    throw IOException("非法的压缩包条目：${entry.name}")
                }
                // Parent directories are created for files too, because an archive may have no
                // separate directory entries.
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { output -> zis.copyTo(output) }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }
}
