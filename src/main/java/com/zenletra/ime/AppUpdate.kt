/*
 * Describes one update: version code and name, APK URL, SHA-256 digest.
 */
package com.zenletra.ime

data class AppUpdate(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
)
