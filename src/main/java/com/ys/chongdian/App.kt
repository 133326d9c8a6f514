/*
 * Starts the app. Kue.kue gets the application first, because reports and preferences read their
 * Context through it. Then a DownloadAPKReceiver is registered for package installs and
 * replacements.
 */
package com.ys.chongdian

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import com.zm.common.Kue
import utils.download.DownloadAPKReceiver

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Kue.kue = Kue(this)
        // Manifest receivers get no package broadcasts at targets 26+: register in code.
        registerReceiver(DownloadAPKReceiver(), IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            // Package broadcasts carry a package: URI, so a filter without this scheme would match
            // none of them.
            addDataScheme("package")
        })
    }
}
