/*
 * Handles package add and replace broadcasts for APKs whose download was recorded in shared
 * preferences under "<package>|DOWNLOAD_APK_*" keys. When the changed package matches the recorded
 * one, onReceive reports install success keyed by the stored source. It then copies the record
 * into "<package>|ACTIVITY_APK_*" keys and calls WakeUpLauncher.dispatch. dispatch checks that the
 * package is installed, and openAppOrUrl opens the stored wake-up URL or the app's launch intent,
 * reports the launch and deletes the ACTIVITY_APK_* record. The DOWNLOAD_APK_* keys are removed on
 * every add or replace broadcast, whether it matched or not.
 */
package utils.download

import ad.repository.AdConfigManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.edit
import com.zm.common.Kue
import com.zm.common.util.LogUtils
import configs.getSp
import helpers.BigDataReportHelper

/**
 * apk安装或更新后上报安装结果, 并处理唤起信息
 * */
class DownloadAPKReceiver : BroadcastReceiver() {

    companion object WakeUpLauncher {
        const val DOWNLOADING_ACTION = "com.zm.libSettings.downloading"
        const val DOWNLOAD_COMPLETED_ACTION = "com.zm.libSettings.download_completed"
        const val TARGET_PACKAGE = "com.scholar.leyuangame"

        /**
         * 检查特定包名的应用是否安装
         */
        fun ifPackageInstalled(
            context: Context,
            wakeUp: String,
            packageName: String,
            yes: (Context) -> Unit,
            no: (Context) -> Unit
        ) {
            // getPackageInfo throws for a package that is not installed. Any exception here is
            // treated as not installed.
            val isInstalled = try {
                context.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            if (isInstalled) {
                yes.invoke(context)
            } else {
                no.invoke(context)
            }
        }

        /**
         * Opens the url or the app when the package is installed.
         */
        fun dispatch(context: Context, wakeUp: String?, packageName: String, receiver: Boolean) {
            // A null wakeUp becomes "" only for this call, while openAppOrUrl gets the original
            // value. The not-installed branch does nothing, so the stored ACTIVITY_APK_* keys stay
            // in preferences.
            ifPackageInstalled(context, wakeUp ?: "", packageName, {
                openAppOrUrl(wakeUp, it, packageName, receiver)
            }, {})
        }

        /**
         * 打开应用或链接
         */
        fun openAppOrUrl(url: String?, context: Context, packageName: String, receiver: Boolean) {
            // These keys are written by onReceive for the same package. A missing key reads as ""
            // or, for the strategy id, 0.
            val sspId =
                Kue.kue.getSp().getString(packageName + "|ACTIVITY_APK_FROM_SSPNAME", "") ?: ""
            val strategyId =
                Kue.kue.getSp().getInt(packageName + "|ACTIVITY_APK_FROM_STRATEGYID", 0)
            // campaignId has no ?: "" fallback, so it may be null when placed in the report list
            // below.
            val campaignId =
                Kue.kue.getSp().getString(packageName + "|ACTIVITY_APK_CAMPAIGN_ID", "")
            val from = Kue.kue.getSp().getString(packageName + "|ACTIVITY_APK_FROM", "") ?: ""
            Kue.kue.getSp().getString(packageName + "|ACTIVITY_APK_PACKAGE", "")
            try {
                // A non-empty wake-up URL takes precedence over launching the app by package name,
                // even when the app has a launcher activity.
                if (url.isNullOrEmpty().not()) {
                    val requestIntent = Intent()
                    // No component or package is set, so the system resolves the target activity
                    // from the URI alone. NEW_TASK is set because the start comes from a
                    // non-activity context.
                    requestIntent.data = Uri.parse(url)
                    requestIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // PendingIntent.send can throw CanceledException. That, like any other
                    // exception in this block, ends in the catch below, and the cleanup after it
                    // still runs.
                    val pendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        requestIntent,
                        0
                    )
                    pendingIntent?.send()
                    // "zhike" and "zmdsp_zhike_tuwen" report only the URL activity. The two "_url"
                    // sources also report a video event tagged "apk_activity_huanxingurl". Every
                    // other source, including "", goes to BigDataReportHelper with literal "null"
                    // strings in the middle slots.
                    when (from) {
                        "zhike", "zmdsp_zhike_tuwen" -> {
                            AdConfigManager.reportActivityUrl(
                                sspId,
                                strategyId
                            )
                        }
                        "zmdsp_zhike_url", "zhike_url" -> {
                            AdConfigManager.reportZhiKeVideo(
                                from,
                                sspId,
                                strategyId,
                                "apk_activity_huanxingurl"
                            )
                            AdConfigManager.reportActivityUrl(
                                sspId,
                                strategyId
                            )
                        }
                        else -> {
                            BigDataReportHelper.reportEvent(
                                "user_action", listOf(
                                    "download_app",
                                    "activity_huanxingurl",
                                    "null",
                                    "null",
                                    campaignId,
                                    from
                                )
                            )
                        }
                    }
                    LogUtils.tag("DownloadAPKReceiver").d("唤起链接为$url 唤起app")
                } else {
                    // 通过包名启动app
                    val intent =
                        context.packageManager.getLaunchIntentForPackage(packageName)
                    // getLaunchIntentForPackage returns null when the package has no launcher
                    // activity. The flags are set only when an intent exists.
                    if (intent != null) {
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    val pendingIntent: PendingIntent? =
                        PendingIntent.getActivity(
                            context,
                            0,
                            intent,
                            0
                        )
                    pendingIntent?.send()
                    // receiver picks the event label. A call from onReceive passes true, giving
                    // "apk_activity" or "activity". Other callers pass false, giving
                    // "apk_activity_start" or "activity_start".
                    when (from) {
                        "zhike", "zmdsp_zhike_tuwen" -> {
                            AdConfigManager.reportActivity(
                                sspId,
                                strategyId,
                                if (receiver) "apk_activity" else "apk_activity_start"
                            )
                        }
                        "zmdsp_zhike_url", "zhike_url" -> {
                            AdConfigManager.reportZhiKeVideo(
                                from,
                                sspId,
                                strategyId,
                                if (receiver) "apk_activity" else "apk_activity_start"
                            )
                            AdConfigManager.reportActivity(
                                sspId,
                                strategyId,
                                if (receiver) "apk_activity" else "apk_activity_start"
                            )
                        }
                        else -> {
                            BigDataReportHelper.reportEvent(
                                "user_action", listOf(
                                    "download_app",
                                    if (receiver) "activity" else "activity_start",
                                    "null",
                                    "null",
                                    campaignId,
                                    from,
                                )
                            )
                        }
                    }
                    LogUtils.tag("DownloadAPKReceiver").d("唤起链接为null 自动打开app")
                }
            } catch (e: Exception) {
                // One handler covers both the launch and the reporting. If reporting throws after
                // send, the app has already opened but the log still says the launch failed.
                val log =
                    if (url.isNullOrEmpty().not()) "唤起链接异常" else "唤起app异常"
                LogUtils.tag("DownloadAPKReceiver").e(e, log)
            }
            // 唤起应用后,删除APK的信息
            Kue.kue.getSp().edit {
                remove(packageName + "|ACTIVITY_APK_FROM")
                remove(packageName + "|ACTIVITY_APK_FROM_SSPNAME")
                remove(packageName + "|ACTIVITY_APK_FROM_STRATEGYID")
                remove(packageName + "|ACTIVITY_APK_PACKAGE")
                remove(packageName + "|ACTIVITY_APK_WAKE")
                remove(packageName + "|ACTIVITY_APK_CAMPAIGN_ID")
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context still lets the install be reported and recorded. Only dispatch is skipped
        // further down.
        if (intent != null && (intent.action == Intent.ACTION_PACKAGE_ADDED || intent.action == Intent.ACTION_PACKAGE_REPLACED)) {
            // 获取发生变化的包名
            var packageName = intent.dataString ?: ""
            if (packageName.contains(":")) {
                packageName =
                    packageName.substring(packageName.indexOf(":") + 1, packageName.length)
            }
            // 获取下载apk的信息
            val downloadFrom =
                Kue.kue.getSp().getString(packageName + "|DOWNLOAD_APK_FROM", "") ?: ""
            val apkPackage =
                Kue.kue.getSp().getString(packageName + "|DOWNLOAD_APK_PACKAGE", "") ?: ""
            val campaignId =
                Kue.kue.getSp().getString(packageName + "|DOWNLOAD_APK_CAMPAIGN_ID", "") ?: ""
            LogUtils.tag("DownloadAPKReceiver").d(
                "downloadFrom= $downloadFrom, packageName=$packageName" +
                        " , apkPackage= $apkPackage , campaignId= $campaignId"
            )
            // Only a package whose download was recorded reaches this block. An unrelated app
            // install reads apkPackage as "", which does not equal its name.
            if (packageName == apkPackage) {
                val sspId =
                    Kue.kue.getSp().getString(packageName + "|DOWNLOAD_APK_SSPNAME", "") ?: ""
                val strategyId =
                    Kue.kue.getSp().getInt(packageName + "|DOWNLOAD_APK_STRATEGYID", 0)
                // wakeUp may be null here. Passing null to putString below removes that
                // ACTIVITY_APK_WAKE key rather than storing a value.
                val wakeUp = Kue.kue.getSp().getString(packageName + "|DOWNLOAD_APK_WAKE", "")
                // At install time only "zhike" and "zhike_url" are special. The "zmdsp_*" sources
                // that openAppOrUrl tells apart fall into the BigDataReportHelper branch here.
                when (downloadFrom) {
                    "zhike" -> {
                        AdConfigManager.reportInstallSuccess(
                            sspId,
                            strategyId
                        )
                    }
                    "zhike_url" -> {
                        AdConfigManager.reportZhiKeVideo(
                            downloadFrom,
                            sspId,
                            strategyId,
                            "apk_install_sucess"
                        )
                        AdConfigManager.reportInstallSuccess(
                            sspId,
                            strategyId
                        )
                    }
                    else -> {
                        BigDataReportHelper.reportEvent(
                            "user_action", listOf(
                                "download_app",
                                "finish_install",
                                "null",
                                "null",
                                campaignId,
                                downloadFrom
                            )
                        )
                    }
                }
                // 安装成功后保存唤起所需的信息
                Kue.kue.getSp().edit {
                    // edit {} applies asynchronously, but SharedPreferences updates its in-memory
                    // values at once. openAppOrUrl can therefore read these keys right after
                    // dispatch is called below.
                    putString(packageName + "|ACTIVITY_APK_FROM", downloadFrom)
                    putString(packageName + "|ACTIVITY_APK_FROM_SSPNAME", sspId)
                    putInt(packageName + "|ACTIVITY_APK_FROM_STRATEGYID", strategyId)
                    putString(packageName + "|ACTIVITY_APK_PACKAGE", packageName)
                    putString(packageName + "|ACTIVITY_APK_WAKE", wakeUp)
                    putString(packageName + "|ACTIVITY_APK_CAMPAIGN_ID", campaignId)
                }
                context?.let {
                    // true marks this launch as coming from the install broadcast, which picks the
                    // "apk_activity" and "activity" labels in openAppOrUrl.
                    WakeUpLauncher.dispatch(it, wakeUp, packageName, true)
                }
            }

            // 移除下载apk的信息
            Kue.kue.getSp().edit {
                // This runs for every add or replace of any package, after the record has been
                // copied when it matched. Removing keys that do not exist has no effect.
                remove(packageName + "|DOWNLOAD_APK_FROM")
                remove(packageName + "|DOWNLOAD_APK_SSPNAME")
                remove(packageName + "|DOWNLOAD_APK_STRATEGYID")
                remove(packageName + "|DOWNLOAD_APK_PACKAGE")
                remove(packageName + "|DOWNLOAD_APK_WAKE")
                remove(packageName + "|DOWNLOAD_APK_CAMPAIGN_ID")
            }
        }
    }
}
