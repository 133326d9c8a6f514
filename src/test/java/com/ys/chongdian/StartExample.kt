/*
 * Plays the host's part for one zhike download under Robolectric. It records the download keys the
 * receiver reads, installs the package with a launcher activity, broadcasts the install and runs
 * the main looper so the receiver handles it. It then prints what was started, the keys left and
 * the MIUI and widget-pin answers instead of asserting them.
 */
package com.ys.chongdian

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.edit
import com.zm.common.Kue
import configs.getSp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import utils.MiuiDetector
import utils.WidgetPinHelper
import utils.download.installWithLauncher

/**
 * Starts the app on its host and plays the host's part once: not run by the test command, see
 * the README.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val pkg = "com.example.game"
        // What the app's downloader records before the apk is installed.
        Kue.kue.getSp().edit {
            putString("$pkg|DOWNLOAD_APK_FROM", "zhike")
            putString("$pkg|DOWNLOAD_APK_SSPNAME", "ssp-example")
            putInt("$pkg|DOWNLOAD_APK_STRATEGYID", 42)
            putString("$pkg|DOWNLOAD_APK_PACKAGE", pkg)
            putString("$pkg|DOWNLOAD_APK_CAMPAIGN_ID", "campaign-1")
        }
        // The host installs the package, with a launcher activity, and tells the app.
        installWithLauncher(app, pkg)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
        // Registered receivers get the broadcast only when the main looper runs, so without idle()
        // none of the output below would have happened yet.
        shadowOf(Looper.getMainLooper()).idle()

        println("started activity: ${shadowOf(app).nextStartedActivity?.component}")
        println("keys left: ${Kue.kue.getSp().all}")
        println("isMiui: ${MiuiDetector.isMiui()}")
        // Without this the shadow treats pinning as unsupported and requestWidgetPin answers
        // false.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        println("requestWidgetPin: ${WidgetPinHelper.requestWidgetPin(app)}")
        Thread.sleep(1000) // the reports go out off the main thread
    }
}
