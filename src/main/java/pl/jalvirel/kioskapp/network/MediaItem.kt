/*
 * Holds one media file entry as read from the server's JSON, with Gson mapping the snake_case keys
 * of three fields. It writes itself to a Parcel and rebuilds itself from one by hand.
 */
package pl.jalvirel.kioskapp.network

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A media file named by the server; activeFrom is in epoch milliseconds. Parcelable, as it travels
 * to MediaDownloadService in an intent extra.
 */
data class MediaItem(
    val id: Int,
    val title: String,
    val checksum: String,
    @SerializedName("file_size") val fileSize: Long,
    @SerializedName("active_from") val activeFrom: Long,
    @SerializedName("download_url") val downloadUrl: String
) : Parcelable {
    /**
     * Fields are written in this order, and createFromParcel must read them in exactly the same
     * order and types, or every later value is misread.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(title)
        dest.writeString(checksum)
        dest.writeLong(fileSize)
        dest.writeLong(activeFrom)
        dest.writeString(downloadUrl)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<MediaItem> {
        /**
         * A null string read back becomes empty, so a rebuilt item never holds null text.
         */
        override fun createFromParcel(source: Parcel) = MediaItem(
            source.readInt(),
            source.readString().orEmpty(),
            source.readString().orEmpty(),
            source.readLong(),
            source.readLong(),
            source.readString().orEmpty()
        )

        override fun newArray(size: Int) = arrayOfNulls<MediaItem>(size)
    }
}
