/*
 * Asks the launcher to pin a home-screen widget for the com.ys.chongdian.component.WidgetProvider
 * class in the caller's own package. It returns requestPinAppWidget's result only on API 26+ when
 * pinning is supported. Otherwise, and on any exception, it returns false.
 */
package utils

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build

@Deprecated("", level = DeprecationLevel.WARNING)
object WidgetPinHelper {

    fun requestWidgetPin(context: Context): Boolean {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val appWidgetManager = context.getSystemService(
                    AppWidgetManager::class.java
                )
                val myProvider = ComponentName(
                    context.packageName,
                    "com.ys.chongdian.component.WidgetProvider"
                )

                if (appWidgetManager.isRequestPinAppWidgetSupported) {
                    // Null extras and a null callback mean the caller is never told whether the
                    // user accepted. True only means the request was sent.
                    return appWidgetManager.requestPinAppWidget(
                        myProvider,
                        null, null
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }
}
