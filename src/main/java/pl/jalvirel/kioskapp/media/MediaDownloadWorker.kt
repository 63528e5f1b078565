/*
 * Downloads one media file described by the worker's input data, checks it and publishes it for
 * playback. doWork reads the input keys, saves DOWNLOADING metadata through LocalMediaManager,
 * streams the file into a temp path with downloadFile, verifies its checksum, moves it to the
 * final path, saves READY metadata and sends two broadcasts. Progress, completion and error text
 * go to the DownloadStatusManager instance as the work runs. Missing required input ends the work
 * with failure; any later problem returns retry so WorkManager can run it again.
 */
package pl.jalvirel.kioskapp.media

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class MediaDownloadWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    
    /**
     * Supplies the temp and final paths, the metadata store, the checksum check and the
     * temp-to-final move that doWork calls in that order.
     */
    private val localMediaManager = LocalMediaManager(applicationContext)
    private val downloadStatusManager = DownloadStatusManager.getInstance()
    
    /**
     * Runs on Dispatchers.IO because downloadFile makes a blocking OkHttp execute call and writes
     * the file stream synchronously.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing media_id reads as -1 and is rejected below; a missing title becomes "Unknown",
        // and size and active_from default to 0.
        val mediaId = inputData.getInt("media_id", -1)
        val mediaTitle = inputData.getString("media_title") ?: "Unknown"
        // URL and checksum are required, and their absence gives failure rather than retry, since
        // a rerun would read the same input again.
        val downloadUrl = inputData.getString("download_url") ?: return@withContext Result.failure()
        val fileSize = inputData.getLong("file_size", 0L)
        val checksum = inputData.getString("checksum") ?: return@withContext Result.failure()
        val activeFrom = inputData.getLong("active_from", 0L)
        
        if (mediaId == -1) {
            return@withContext Result.failure()
        }
        
        Log.d("MediaDownloadWorker", "🚀 Starting download work for media $mediaId: $mediaTitle")
        Log.d("MediaDownloadWorker", "📋 Download details - URL: $downloadUrl, Size: ${fileSize}B, Checksum: $checksum")
        
        // Update download status
        downloadStatusManager.updateFileProgress(mediaTitle, 0)
        
        // downloadFile handles its own exceptions, so this catch sees exceptions from the
        // metadata, checksum, move and broadcast steps.
        try {
            // Prepare metadata to persist
            val finalPath = localMediaManager.getMediaFilePath(mediaId)
            // The record is saved before any bytes arrive, pointing at the final path with
            // DOWNLOADING status; downloadedAt is the start time and is kept by every later copy.
            val pendingMetadata = LocalMediaManager.LocalMediaMetadata(
                id = mediaId,
                title = mediaTitle,
                checksum = checksum,
                filePath = finalPath,
                fileSize = fileSize,
                activeFrom = activeFrom,
                downloadedAt = System.currentTimeMillis(),
                status = LocalMediaManager.MediaStatus.DOWNLOADING
            )
            localMediaManager.saveMediaMetadata(pendingMetadata)

            // Download to temporary location first
            val tempFilePath = localMediaManager.getTempFilePath(mediaId)
            // Returns false instead of throwing on HTTP errors, a null body or stream exceptions.
            val downloadSuccess = downloadFile(downloadUrl, tempFilePath, mediaId, mediaTitle)
            
            // The DOWNLOADING record stays as saved; a retried run overwrites it at the start.
            if (!downloadSuccess) {
                Log.e("MediaDownloadWorker", "Download failed for media $mediaId")
                downloadStatusManager.setError("Błąd pobierania pliku - sprawdź połączenie internetowe")
                return@withContext Result.retry()
            }
            
            // Rebuilt from getTempFilePath, so it relies on that call returning the same path that
            // downloadFile wrote to.
            val tempFile = File(localMediaManager.getTempFilePath(mediaId))
            
            // The SHA-256 of the download must match the checksum given for the media
            if (!localMediaManager.verifyChecksum(tempFile, checksum)) {
                Log.e("MediaDownloadWorker", "❌ Checksum mismatch for media $mediaId")
                tempFile.delete()
                // The temp file is removed and the record marked CORRUPTED before retrying; the
                // next run saves DOWNLOADING again.
                localMediaManager.saveMediaMetadata(pendingMetadata.copy(status = LocalMediaManager.MediaStatus.CORRUPTED))
                downloadStatusManager.setError("Błąd weryfikacji pobranego pliku")
                return@withContext Result.retry()
            }
            Log.d("MediaDownloadWorker", "📁 Moving downloaded file for media $mediaId (checksum verified)")
            
            // A failed move retries without updating the record or calling setError.
            if (!localMediaManager.moveFromTempToFinal(mediaId)) {
                Log.e("MediaDownloadWorker", "Failed to move temp file to final location")
                return@withContext Result.retry()
            }
            
            // Save local metadata as READY
            val localMetadata = pendingMetadata.copy(
                filePath = localMediaManager.getMediaFilePath(mediaId),
                status = LocalMediaManager.MediaStatus.READY
            )
            localMediaManager.saveMediaMetadata(localMetadata)
            
            // Notify that new video is ready
            val broadcastIntent = Intent("pl.jalvirel.kioskapp.VIDEO_READY").apply {
                putExtra("video_id", mediaId)
            }
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcastIntent)

            // Notify about new media availability
            val registerIntent = Intent("pl.jalvirel.kioskapp.MEDIA_DOWNLOADED").apply {
                putExtra("media_id", mediaId)
            }
            applicationContext.sendBroadcast(registerIntent)
            Log.d("MediaDownloadWorker", "📡 Sent MEDIA_DOWNLOADED broadcast for media $mediaId")
            
            // Complete download status
            downloadStatusManager.completeFile()
            
            Log.d("MediaDownloadWorker", "✅ Successfully downloaded media $mediaId (checksum verified)")
            Log.d("MediaDownloadWorker", "📺 Sent VIDEO_READY broadcast for media $mediaId")
            Result.success()
            
        } catch (e: Exception) {
            Log.e("MediaDownloadWorker", "Exception downloading media $mediaId", e)
            
            // The exception's message text is searched, not its type, so an exception whose
            // message lacks these words gets the generic text.
            val errorMessage = when {
                e.message?.contains("UnknownHostException") == true -> 
                    "Brak połączenia z internetem"
                e.message?.contains("SocketTimeoutException") == true -> 
                    "Przekroczono czas oczekiwania - sprawdź połączenie"
                e.message?.contains("ConnectException") == true -> 
                    "Nie można połączyć się z serwerem"
                else -> "Wystąpił błąd pobierania - spróbuj ponownie"
            }
            
            downloadStatusManager.setError(errorMessage)
            Result.retry()
        }
    }
    
    /**
     * Streams the URL into filePath and reports progress on the way. Returns true once the stream
     * ends, and false on a non-2xx status, a null body or any exception.
     */
    private suspend fun downloadFile(
        url: String,
        filePath: String,
        mediaId: Int,
        mediaTitle: String
    ): Boolean {
        return try {
            // A new client is built on each call, with a 30 s connect timeout and 60 s read and
            // write timeouts.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
            
            val request = Request.Builder()
                .url(url)
                .build()
            
            Log.d("MediaDownloadWorker", "🌐 Making HTTP request to: $url")
            val response: Response = client.newCall(request).execute()
            Log.d("MediaDownloadWorker", "📡 HTTP Response: ${response.code} ${response.message}")
            
            // The response is closed here because the body is never read on this path.
            if (!response.isSuccessful) {
                Log.e("MediaDownloadWorker", "❌ HTTP error ${response.code} ${response.message} downloading media $mediaId")
                response.close()
                return false
            }
            
            val body = response.body ?: run {
                Log.e("MediaDownloadWorker", "❌ Response body is null for media $mediaId")
                return false
            }
            
            // Is -1 when the server sends no length, which turns off percentages and ETA below.
            val contentLength = body.contentLength()
            Log.d("MediaDownloadWorker", "📦 Starting file download - Expected size: ${contentLength}B")
            
            val outputFile = File(filePath)
            // FileOutputStream truncates an existing file, so bytes left by an earlier failed
            // attempt are overwritten, not appended to.
            outputFile.parentFile?.mkdirs()
            Log.d("MediaDownloadWorker", "📁 Created temp file: $filePath")
            
            FileOutputStream(outputFile).use { outputStream ->
                body.byteStream().use { inputStream ->
                    val buffer = ByteArray(8192)
                    var totalBytesRead = 0L
                    var bytesRead: Int
                    val startTime = System.currentTimeMillis()
                    var lastLoggedBytes = 0L
                    
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        totalBytesRead += bytesRead
                        
                        // Log every 5% or 512KB, whichever is larger; every 1MB if size is unknown
                        val logInterval = if (contentLength > 0) {
                            maxOf(512 * 1024L, contentLength / 20)
                        } else {
                            1024 * 1024L
                        }
                        
                        // Measured from lastLoggedBytes, so one report fires per interval crossed
                        // even when a read runs past the mark.
                        if (totalBytesRead - lastLoggedBytes >= logInterval) {
                            // Integer percentage; for example, 30 MB read of 100 MB gives 30.
                            val progress = if (contentLength > 0) {
                                ((totalBytesRead * 100) / contentLength).toInt()
                            } else {
                                -1
                            }
                            
                            // Log more detailed progress information
                            val progressMessage = if (progress >= 0) {
                                "📊 Download progress for media $mediaId: ${totalBytesRead / 1024 / 1024}MB / ${contentLength / 1024 / 1024}MB ($progress%)"
                            } else {
                                "📊 Download progress for media $mediaId: ${totalBytesRead / 1024 / 1024}MB downloaded"
                            }
                            Log.d("MediaDownloadWorker", progressMessage)
                            
                            // Update percentage progress (only when known)
                            if (progress >= 0) {
                                // Compute ETA in minutes
                                val elapsedSec = ((System.currentTimeMillis() - startTime) / 1000.0)
                                // Example: 20 MB after 10 s is 2 MB/s, and 80 MB left takes 40 s,
                                // which integer division turns into 0 minutes. Within the first
                                // second the ETA stays 0, so an early rate from a tiny sample is
                                // not used.
                                val etaMinutes = if (totalBytesRead > 0 && contentLength > 0 && elapsedSec > 1.0) {
                                    val speedBps = totalBytesRead / elapsedSec
                                    val remainingBytes = contentLength - totalBytesRead
                                    val etaSeconds = (remainingBytes / speedBps).toLong()
                                    (etaSeconds / 60).toInt().coerceAtLeast(0)
                                } else 0
                                // The status manager sees progress only at these report points,
                                // after the 0 sent by doWork at the start.
                                downloadStatusManager.updateFileProgress(mediaTitle, progress, etaMinutes)
                            }
                            lastLoggedBytes = totalBytesRead
                        }
                    }
                }
            }
            
            // The written size is only logged and never compared with contentLength; doWork's
            // checksum step is what judges the file.
            Log.d("MediaDownloadWorker", "💾 Download completed for media $mediaId, final size: ${outputFile.length()} bytes")
            true
        } catch (e: IOException) {
            Log.e("MediaDownloadWorker", "IO error downloading media $mediaId", e)
            false
        } catch (e: Exception) {
            Log.e("MediaDownloadWorker", "Unexpected error downloading media $mediaId", e)
            false
        }
    }
}
