/*
 * Parses manifest.json with org.json into a PackageManifest. files keeps the entries in the order
 * they are listed, while fileMap indexes them by path and keeps only the last entry when a path is
 * listed twice.
 */
package com.example.offlinedemo.offline

import org.json.JSONObject

/** 离线包清单（manifest.json）：版本号、zip 大小、每个文件的路径与 md5 */
class PackageManifest(
    val version: String,
    val packageSize: Long,
    val files: List<FileInfo>
) {
    class FileInfo(val path: String, val md5: String)

    /** 按相对路径索引的文件表 */
    val fileMap: Map<String, FileInfo> = files.associateBy { it.path }

    companion object {
        fun fromJson(json: String): PackageManifest {
            val obj = JSONObject(json)
            val array = obj.getJSONArray("files")
            val files = (0 until array.length()).map { i ->
                val file = array.getJSONObject(i)
                FileInfo(file.getString("path"), file.getString("md5"))
            }
            // getString throws a JSONException when version is missing, but optLong gives 0 for a
            // missing packageSize.
            return PackageManifest(obj.getString("version"), obj.optLong("packageSize"), files)
        }
    }
}
