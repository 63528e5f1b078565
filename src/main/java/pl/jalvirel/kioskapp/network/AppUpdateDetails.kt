package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Details of an available app update
 */
data class AppUpdateDetails(
    val id: Int,
    val version: String,
    @SerializedName("build_number")
    val buildNumber: Int,
    @SerializedName("package_name")
    val packageName: String,
    @SerializedName("file_size")
    val fileSize: Long,
    @SerializedName("checksum_sha256")
    val checksumSha256: String,
    @SerializedName("release_notes")
    val releaseNotes: String? = null,
    val changelog: String? = null,
    @SerializedName("download_url")
    val downloadUrl: String
)
