/*
 * Tests UpdateManager's check, download and install against the host backend and MockWebServer.
 * The tests follow UpdateState, the status reports the backend records, resumed downloads,
 * checksum rejection and the install window. An install finishes only when installSessionSucceeds
 * sends the completion broadcast.
 */
package pl.jalvirel.kioskapp.update

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.jalvirel.kioskapp.TestHost
import pl.jalvirel.kioskapp.hoursFromNow
import pl.jalvirel.kioskapp.network.AppUpdateDetails
import pl.jalvirel.kioskapp.service.HeartbeatManager
import pl.jalvirel.kioskapp.storage.SettingsManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    @get:Rule
    val host = TestHost()

    /**
     * A per-application singleton, so its state lasts across the calls within a test.
     */
    private val manager get() = UpdateManager.getInstance(host.app)
    private val apk = File("stubs/backend/data/update/kioskapp-update.apk")
    /**
     * The status field of every update report the backend recorded for the device, oldest first.
     */
    private fun statuses() = host.backend.device("TEST-SERIAL").updateReports.map { it.get("status").asString }

    /**
     * The committed session succeeds as on the tablet, whose installer then sends the commit's
     * status intent with STATUS_SUCCESS (Robolectric's sends it without a status).
     */
    private fun installSessionSucceeds() {
        // After the commit, not merely the session's creation: a status sent earlier is overtaken.
        host.await {
            org.robolectric.shadows.ShadowLog.getLogsForTag("UpdateInstallService")
                .any { it.msg.startsWith("Installation committed successfully") }
        }
        host.app.sendBroadcast(
            Intent("pl.jalvirel.kioskapp.INSTALL_COMPLETE").setPackage(host.app.packageName)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        )
        // The receiver runs on the main looper, which only moves when asked, so without this idle
        // the status is not handled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun manualCheckShowsTheUpdateAndInstallDownloadsAndInstallsAtOnce() {
        host.registerAndAssign()
        manager.forceCheckUpdate()
        host.await { manager.updateState.value is UpdateState.UpdateAvailable }
        // The backend offers build 2.
        assertEquals(2, (manager.updateState.value as UpdateState.UpdateAvailable).update.buildNumber)

        // A manual update downloads and installs straight away, with no wait for the window.
        manager.startManualUpdate()
        installSessionSucceeds()
        assertTrue(apk.readBytes().contentEquals(File(manager.getDownloadedApkMetadata()!!.filePath).readBytes()))
        host.await { manager.updateState.value is UpdateState.Completed }
        // Exactly these three reports, in this order.
        host.await { statuses() == listOf("downloading", "installing", "completed") }
    }

    @Test
    fun heartbeatDownloadsAHigherBuildAndInstallsItOnlyInsideTheWindow() {
        heartbeatDownloadsBuild2OutsideTheWindow()
        HeartbeatManager(host.app).forceHeartbeat()
        // Waits until the second heartbeat reaches the backend, then lets its answer be handled.
        // Still outside the window, no install session may exist.
        host.await { host.backend.device("TEST-SERIAL").heartbeats.size == 2 }
        Thread.sleep(500)
        assertTrue(host.app.packageManager.packageInstaller.allSessions.isEmpty())

        // The schedule ends now, so the hour-long window starting at its end contains now.
        SettingsManager(host.app).updateBrightnessSchedule(hoursFromNow(-2), hoursFromNow(0))
        HeartbeatManager(host.app).forceHeartbeat()
        installSessionSucceeds()
        // The stand-in keeps offering build 2 (Robolectric installs nothing), so a later heartbeat
        // may set Downloaded again after Completed: the reports tell the install finished.
        host.await { statuses().containsAll(listOf("downloading", "installing", "completed")) }
    }

    @Test
    fun aBuildThatIsNotHigherIsSkipped() {
        host.registerAndAssign()
        manager.checkForUpdate(31, "1.0.0", 1)
        // Runs the started services, so any download the call queued would happen before the
        // check. The state must stay Idle and no download request may reach the backend.
        Thread.sleep(1_000)
        host.runStartedServices()
        assertEquals(UpdateState.Idle, manager.updateState.value)
        assertTrue(host.backend.device("TEST-SERIAL").updateRanges.isEmpty())
    }

    /** The window opens at the schedule's end and lasts an hour: now is outside it. */
    private fun heartbeatDownloadsBuild2OutsideTheWindow() {
        host.registerAndAssign()
        SettingsManager(host.app).updateBrightnessSchedule(hoursFromNow(-3), hoursFromNow(-2))
        HeartbeatManager(host.app).forceHeartbeat()
        host.await { manager.updateState.value is UpdateState.Downloaded }
    }

    /**
     * Update 31 at build 2, with the APK's real size and SHA-256, fetched from the given address.
     */
    private fun details(url: String) = AppUpdateDetails(31, "1.1.0", 2, host.app.packageName, apk.length(),
        pl.jalvirel.kioskapp.stubs.BackendStandIn.sha256(apk.toPath()), null, null, url)

    /** A server that sends half the APK and drops the connection, then answers with [retry]. */
    private fun serverDroppingHalfway(bytes: ByteArray, retry: MockResponse) = MockWebServer().apply {
        enqueue(MockResponse().setBody(Buffer().write(bytes.copyOfRange(0, bytes.size / 2)))
            .setHeader("Content-Length", bytes.size).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END))
        enqueue(retry)
        start()
    }

    @Test
    fun anInterruptedDownloadResumesWithARangeRequest() {
        host.registerAndAssign()
        val bytes = apk.readBytes()
        // The retry answers 206 with the second half only.
        val server = serverDroppingHalfway(bytes, MockResponse().setResponseCode(206).setBody(Buffer().write(bytes.copyOfRange(bytes.size / 2, bytes.size))))
        manager.startDownload(details(server.url("/apk").toString()), isManual = true)
        host.await(20_000) { server.requestCount >= 2 }
        // Skips the first request; only the second one must carry a Range header.
        server.takeRequest()
        val resumed = server.takeRequest()
        assertTrue(resumed.getHeader("Range")!!.startsWith("bytes="))
        server.shutdown()
    }

    @Test
    fun aChecksumThatDoesNotMatchFailsAndLeavesNoApk() {
        host.registerAndAssign()
        manager.forceCheckUpdate()
        host.await { manager.updateState.value is UpdateState.UpdateAvailable }
        val real = (manager.updateState.value as UpdateState.UpdateAvailable).update
        // The real update with a checksum other than the file's. The download must end in Error,
        // report CHECKSUM_MISMATCH and leave no APK or metadata.
        manager.startDownload(real.copy(checksumSha256 = "0".repeat(64)), isManual = true)
        host.await { manager.updateState.value is UpdateState.Error }
        host.await { host.backend.device("TEST-SERIAL").updateReports.any { it.get("error_code")?.asString == "CHECKSUM_MISMATCH" } }
        assertFalse(File(manager.getUpdateDirectory(), "update_31.apk").exists())
        assertNull(manager.getDownloadedApkMetadata())
    }

    @Test
    fun aServerThatIgnoresTheRangeGivesTheWholeFileOnce() {
        host.registerAndAssign()
        val bytes = apk.readBytes()
        // The retry's Range header is ignored: a 200 with the whole file.
        val server = serverDroppingHalfway(bytes, MockResponse().setBody(Buffer().write(bytes)))
        manager.startDownload(details(server.url("/apk").toString()), isManual = true)
        val downloaded = File(manager.getUpdateDirectory(), "update_31.apk")
        host.await(20_000) { downloaded.exists() }
        // The whole-file answer must replace the partial half rather than be appended to it.
        assertTrue(bytes.contentEquals(downloaded.readBytes()))
        server.shutdown()
    }

    @Test
    fun aSecondStartWhileDownloadingIsIgnored() {
        host.registerAndAssign()
        val update = details(host.backend.url() + "files/update/kioskapp-update.apk")
        // The service is created by hand, so both queued starts reach it in order with startIds 1
        // and 2.
        val service = org.robolectric.Robolectric.buildService(UpdateDownloadService::class.java).create()
        manager.startDownload(update, isManual = true)
        manager.startDownload(update, isManual = true)
        for (startId in 1..2) service.withIntent(shadowOf(host.app).nextStartedService).startCommand(0, startId)
        host.await { File(manager.getUpdateDirectory(), "update_31.apk").exists() }
        Thread.sleep(500)
        // Only one downloading report, so the second start did not download again.
        assertEquals(1, statuses().count { it == "downloading" })
    }

    @Test
    fun aStoredApkIsNotPairedWithAnotherBuild() {
        heartbeatDownloadsBuild2OutsideTheWindow()
        val server = MockWebServer()
        // Every request to this server gets the same answer, offering build 3 at its own address.
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = MockResponse().setBody(
                """{"success":true,"data":{"update_available":true,"update":{"id":32,"version":"1.2.0","build_number":3,""" +
                    """"package_name":"pl.jalvirel.kioskapp","file_size":1,"checksum_sha256":"00","download_url":"${server.url("/apk")}"}}}""")
        }
        server.start()
        System.setProperty(pl.jalvirel.kioskapp.network.ApiManager.SERVER_URL_PROPERTY, server.url("/").toString())
        manager.checkForUpdate(31, "1.1.0", 2)
        host.await { server.requestCount > 0 }
        Thread.sleep(500)
        // The APK already stored stays tied to build 2; the new offer does not relabel it.
        assertEquals(2, (manager.updateState.value as UpdateState.Downloaded).update.buildNumber)
        server.shutdown()
    }
}
