/*
 * Drives DownloadAPKReceiver as the host would. A local HTTP server on report_url's port captures
 * the reports, and helpers record a download under <pkg>|DOWNLOAD_APK_ keys, install the package
 * and broadcast a package action. Each test then reads the reports in the order ReportSender sent
 * them, the activity that was started and the keys left.
 */
package utils.download

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import androidx.core.content.edit
import com.sun.net.httpserver.HttpServer
import com.ys.chongdian.R
import com.zm.common.Kue
import configs.getSp
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Installs the package on the host with a launcher activity, <pkg>.Main. */
fun installWithLauncher(context: Context, pkg: String) {
    val packageManager = shadowOf(context.packageManager)
    packageManager.installPackage(PackageInfo().apply { packageName = pkg })
    val main = ComponentName(pkg, "$pkg.Main")
    // Without the MAIN/LAUNCHER filter the package would have no launchable activity, and the
    // tests that expect <pkg>.Main to start would see none.
    packageManager.addActivityIfNotPresent(main)
    packageManager.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
    })
}

@RunWith(RobolectricTestRunner::class)
class DownloadAPKReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sp get() = Kue.kue.getSp()
    /**
     * An unbounded queue filled from the server's threads and drained by the test, so a report can
     * be awaited without sleeping.
     */
    private val reports = LinkedBlockingQueue<String>()
    private lateinit var server: HttpServer

    /** Catches the reports on the report server's port, path and decoded query a line. */
    @Before
    fun startReportServer() {
        // The server takes report_url's own port, so ReportSender's real requests land here
        // unchanged; a busy port makes HttpServer.create throw and the test fail.
        val port = URI(app.getString(R.string.report_url)).port
        server = HttpServer.create(InetSocketAddress("localhost", port), 0)
        server.createContext("/") { exchange ->
            reports.add(exchange.requestURI.path + "?" + exchange.requestURI.query)
            // -1 means no response body, so the exchange completes and ReportSender's responseCode
            // read returns.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopReportServer() = server.stop(0)

    /**
     * Waits up to five seconds and gives null if nothing came, so a missing report fails
     * assertEquals instead of hanging.
     */
    private fun nextReport() = reports.poll(5, TimeUnit.SECONDS)

    /**
     * For a.game this writes six keys, a.game|DOWNLOAD_APK_FROM through
     * a.game|DOWNLOAD_APK_CAMPAIGN_ID, which are the six the last test counts.
     */
    private fun recordDownload(pkg: String, from: String, wake: String = "") = sp.edit {
        putString("$pkg|DOWNLOAD_APK_FROM", from)
        putString("$pkg|DOWNLOAD_APK_SSPNAME", "ssp1")
        putInt("$pkg|DOWNLOAD_APK_STRATEGYID", 7)
        putString("$pkg|DOWNLOAD_APK_PACKAGE", pkg)
        putString("$pkg|DOWNLOAD_APK_WAKE", wake)
        putString("$pkg|DOWNLOAD_APK_CAMPAIGN_ID", "c9")
    }

    private fun install(pkg: String) = installWithLauncher(app, pkg)

    private fun broadcast(action: String, pkg: String) {
        app.sendBroadcast(Intent(action, Uri.parse("package:$pkg")))
        // Registered receivers only get the broadcast when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun installOfZhikeDownloadIsReportedAndLaunchesTheApp() {
        recordDownload("a.game", "zhike")
        install("a.game")
        broadcast(Intent.ACTION_PACKAGE_ADDED, "a.game")
        // The install report must come before the launch report, and both carry the recorded ssp1
        // and strategy 7.
        assertEquals("/ad/install_success?ssp_id=ssp1&strategy_id=7", nextReport())
        assertEquals("/ad/activity?ssp_id=ssp1&strategy_id=7&event=apk_activity", nextReport())
        assertEquals("a.game.Main", shadowOf(app).nextStartedActivity.component?.className)
        // A handled download leaves no keys at all, neither the DOWNLOAD_APK_ ones nor a pending
        // launch.
        assertEquals(emptySet<String>(), sp.all.keys)
    }

    @Test
    fun zhikeUrlInstallReportsTheVideoAndOpensTheWakeUrl() {
        recordDownload("a.game", "zhike_url", "game://open")
        install("a.game")
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "a.game")
        val ids = "ssp_id=ssp1&strategy_id=7"
        // For zhike_url, each ad report is preceded by a zhike_video report naming the step, and
        // the app is woken through the recorded URL rather than its launcher activity.
        assertEquals("/ad/zhike_video?from=zhike_url&$ids&event=apk_install_sucess", nextReport())
        assertEquals("/ad/install_success?$ids", nextReport())
        assertEquals("/ad/zhike_video?from=zhike_url&$ids&event=apk_activity_huanxingurl", nextReport())
        assertEquals("/ad/activity_url?$ids", nextReport())
        assertEquals(Uri.parse("game://open"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun otherSourceIsABigDataEventAndAMissingAppIsNotStarted() {
        recordDownload("a.game", "gdt")
        // Nothing is installed here, so the package manager does not know a.game.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "a.game")
        // There are six params in a fixed order; absent values arrive as the text null, and c9 and
        // gdt come from the recorded download.
        val params = "param=download_app&param=finish_install&param=null&param=null&param=c9&param=gdt"
        assertEquals("/event?event=user_action&$params", nextReport())
        assertNull(shadowOf(app).nextStartedActivity)
        // The source is kept under an ACTIVITY_APK_ key, the form the next test feeds to
        // openAppOrUrl.
        assertEquals("gdt", sp.getString("a.game|ACTIVITY_APK_FROM", null))
    }

    @Test
    fun launchFromTheAppReportsStartEvents() {
        install("a.game")
        sp.edit {
            putString("a.game|ACTIVITY_APK_FROM", "gdt")
            putString("a.game|ACTIVITY_APK_CAMPAIGN_ID", "c9")
        }
        DownloadAPKReceiver.openAppOrUrl(null, app, "a.game", false)
        // The launch reads the pending ACTIVITY_APK_ keys, so the event is activity_start rather
        // than finish_install, and both keys are removed afterwards.
        val params = "param=download_app&param=activity_start&param=null&param=null&param=c9&param=gdt"
        assertEquals("/event?event=user_action&$params", nextReport())
        assertEquals("a.game.Main", shadowOf(app).nextStartedActivity.component?.className)
        assertEquals(emptySet<String>(), sp.all.keys)
    }

    @Test
    fun ifPackageInstalledRunsYesOrNo() {
        install("a.game")
        val answers = mutableListOf<String>()
        for (pkg in listOf("a.game", "b.game")) {
            // Exactly one callback runs per package: yes for the installed a.game, no for b.game.
            DownloadAPKReceiver.ifPackageInstalled(app, "", pkg, { answers += "yes" }, { answers += "no" })
        }
        assertEquals(listOf("yes", "no"), answers)
    }

    @Test
    fun unrecordedPackageOnlyLosesItsDownloadKeysAndOtherActionsAreIgnored() {
        recordDownload("a.game", "zhike")
        sp.edit { putString("b.game|DOWNLOAD_APK_FROM", "zhike") }
        install("b.game")
        // REMOVED is not a handled action, so a.game's record must survive untouched.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "a.game")
        // b.game has only a FROM key, not a full record, so its key is deleted but nothing is
        // reported or started.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "b.game")
        // A shorter wait is used because no report is expected at all.
        assertNull(reports.poll(1, TimeUnit.SECONDS))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(6, sp.all.keys.count { it.startsWith("a.game|DOWNLOAD_APK_") })
        assertNull(sp.getString("b.game|DOWNLOAD_APK_FROM", null))
    }
}
