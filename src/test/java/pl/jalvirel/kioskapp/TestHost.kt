package pl.jalvirel.kioskapp

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import pl.jalvirel.kioskapp.game.data.GameContentManager
import pl.jalvirel.kioskapp.logging.AppLoggingManager
import pl.jalvirel.kioskapp.media.DownloadStatusManager
import pl.jalvirel.kioskapp.media.MediaDownloadService
import pl.jalvirel.kioskapp.network.ApiManager
import pl.jalvirel.kioskapp.update.UpdateDownloadService
import pl.jalvirel.kioskapp.update.UpdateInstallService
import pl.jalvirel.kioskapp.update.UpdateManager
import pl.jalvirel.kioskapp.network.Result
import pl.jalvirel.kioskapp.service.ScreenScheduleService
import pl.jalvirel.kioskapp.storage.SettingsManager
import pl.jalvirel.kioskapp.storage.TokenManager
import pl.jalvirel.kioskapp.stubs.AndroidKeyStoreStandIn
import pl.jalvirel.kioskapp.stubs.BackendStandIn
import java.nio.file.Paths

/**
 * What the tablet and the program's start give the app: the keystore, a connected WiFi network,
 * WorkManager's start-up and the server setting pointing at a fresh backend stand-in. A rule,
 * applied before the activity rules so that the app starts inside it. [runsScreenSchedule] runs the
 * screen schedule service too, whose broadcasts follow the time of day: the start sets it.
 */
class TestHost(private val runsScreenSchedule: Boolean = false) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var backend: BackendStandIn
    private var screenSchedule: ServiceController<ScreenScheduleService>? = null
    private val toldCallbacks = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<ConnectivityManager.NetworkCallback, Boolean>())

    public override fun before() {
        AndroidKeyStoreStandIn.install()
        backend = BackendStandIn.start(Paths.get("stubs/backend/data"), 0)
        System.setProperty(ApiManager.SERVER_URL_PROPERTY, backend.url())
        setNetwork(connected = true)
        // The tablet's disk and RAM: Robolectric reports none, and the code checks free space and
        // divides by the RAM.
        org.robolectric.shadows.ShadowStatFs.registerStats(app.filesDir, 4_000_000, 2_000_000, 2_000_000)
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = 4L shl 30
            availMem = 1L shl 30
        })
        // androidx.startup's and WorkManager's singletons outlive a test in Robolectric's sandbox:
        // each test's app starts its own, as each start of the tablet does.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        for (field in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // So do the app's own singletons, which a new process of the tablet starts empty.
        for ((type, field) in listOf(
            GameContentManager::class.java to "instance",
            AppLoggingManager::class.java to "instance",
            DownloadStatusManager::class.java to "INSTANCE",
            UpdateManager::class.java to "instance"
        )) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "pl.jalvirel.kioskapp.androidx-startup")
    }

    public override fun after() {
        screenSchedule?.destroy()
        System.clearProperty(ApiManager.SERVER_URL_PROPERTY)
        backend.stop()
    }

    fun setNetwork(connected: Boolean) {
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (connected) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
        toldCallbacks.clear()
        announceNetwork()
    }

    /**
     * Tells the registered network callbacks (WorkManager's constraints among them) the network's
     * state, as the platform does: once for each callback, and again after the network changes.
     */
    fun announceNetwork() {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return
        val callbacks = shadowOf(connectivityManager).networkCallbacks.toList()
        toldCallbacks.retainAll(callbacks.toSet())
        for (callback in callbacks) {
            if (!toldCallbacks.add(callback)) continue
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, capabilities)
        }
    }

    /** Waits for work on the app's background threads, the platform's callbacks and main looper running meanwhile. */
    fun await(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            announceNetwork()
            runStartedServices()
            Thread.sleep(50)
        }
    }

    /**
     * Runs the download and install services for each start request, as the platform does; the
     * screen schedule service, if run, is created once and each later request reaches that instance.
     */
    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            when (intent.component?.className) {
                MediaDownloadService::class.java.name -> Robolectric.buildService(MediaDownloadService::class.java, intent).create().startCommand(0, 1)
                UpdateDownloadService::class.java.name -> Robolectric.buildService(UpdateDownloadService::class.java, intent).create().startCommand(0, 1)
                UpdateInstallService::class.java.name -> Robolectric.buildService(UpdateInstallService::class.java, intent).create().startCommand(0, 1)
                ScreenScheduleService::class.java.name -> if (runsScreenSchedule) {
                    val service = screenSchedule ?: Robolectric.buildService(ScreenScheduleService::class.java, intent).create()
                    screenSchedule = service
                    service.withIntent(intent).startCommand(0, 1)
                }
            }
        }
    }

    fun apiManager() = ApiManager(app, TokenManager(app), DeviceInfoCollector(app))

    /** Registers the tablet with the stand-in and assigns it to a store, as the setup flow does. */
    fun registerAndAssign(serial: String = "TEST-SERIAL", storeId: Int = 101): ApiManager = runBlocking {
        val api = apiManager()
        check(api.registerDevice(serial, "KIOSK-2026") is Result.Success)
        val assigned = api.assignStore(storeId) as Result.Success
        SettingsManager(app).saveStoreAssignment(storeId, assigned.data.storeName, assigned.data.storeAddress, assigned.data.storeNumber)
        api
    }
}

/** The time [hours] from now as HH:mm, the schedule's format. */
fun hoursFromNow(hours: Long): String =
    java.time.LocalTime.now().plusHours(hours).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
