/*
 * Holds details of one downloaded APK file, including its size and SHA-256 checksum string.
 */
package pl.jalvirel.kioskapp.update

data class DownloadedApkMetadata(
    val updateId: Int,
    val version: String,
    val buildNumber: Int,
    val filePath: String,
    val fileSize: Long,
    val checksumSha256: String,
    val downloadedAt: Long,
)
