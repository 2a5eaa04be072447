/*
 * Streams the file through MD5 in 8192-byte reads, so the file never has to fit in memory; %02x
 * writes each byte as two digits, negative bytes too, so -1 gives ff.
 */
package com.example.offlinedemo.offline

import java.io.File
import java.security.MessageDigest

object Md5Utils {
    /** 文件内容的 md5，32 位小写十六进制 */
    fun md5OfFile(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
