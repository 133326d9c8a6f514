/*
 * Reports whether the device exposes any of three ro.miui.* system properties, and caches the
 * answer in a process-wide field after the first call. On API levels above N_MR1 it reads the
 * properties by reflection on the hidden SystemProperties.get(key, default) method. On older
 * levels it parses build.prop under the system root directory. getSystemProperty turns any
 * reflection failure into the supplied default, so an unreadable property counts the same as an
 * absent one.
 */
package utils

import android.os.Environment
import android.text.TextUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Properties

object MiuiDetector {
    private val UI_VERSION_CODE_KEY = "ro.miui.ui.version.code"
    private val UI_VERSION_NAME_KEY = "ro.miui.ui.version.name"
    private val STORAGE_KEY = "ro.miui.internal.storage"
    /**
     * Null means not yet computed. The field is not synchronized, so concurrent first calls may
     * each compute and store the same result.
     */
    private var cachedMiuiResult: Boolean? = null

    private fun getSystemProperty(key: String, defaultValue: String): String {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            val getMethod = clazz.getMethod(
                "get", String::class.java, String::class.java
            )
            // The Class object is passed as the receiver, which is ignored because get is static.
            getMethod.invoke(clazz, key, defaultValue) as String
        } catch (e: ClassNotFoundException) {
            defaultValue
        } catch (e: NoSuchMethodException) {
            defaultValue
        } catch (e: IllegalAccessException) {
            defaultValue
        } catch (e: IllegalArgumentException) {
            defaultValue
        } catch (e: InvocationTargetException) {
            defaultValue
        }
    }

    fun isMiui(): Boolean {
        cachedMiuiResult?.let {
            return it
        }
        var result = false
        // N_MR1 is API 25, so API 26 and later read live properties, and 25 and below read the
        // build.prop file.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
            try {
                // Because "" is the default, a key counts only when it has a non-empty value. Any
                // one of the three keys is enough to make result true.
                result = (!TextUtils.isEmpty(getSystemProperty(UI_VERSION_CODE_KEY, "")) ||
                        !TextUtils.isEmpty(getSystemProperty(UI_VERSION_NAME_KEY, "")) ||
                        !TextUtils.isEmpty(getSystemProperty(STORAGE_KEY, "")))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            val properties = Properties()
            var inputStream: FileInputStream? = null
            try {
                inputStream =
                    FileInputStream(File(Environment.getRootDirectory(), "build.prop"))
                properties.load(inputStream)
                // This branch counts a key that is present even with an empty value. For example,
                // a line "ro.miui.ui.version.name=" gives true here but false in the reflection
                // branch.
                result = (properties.getProperty(UI_VERSION_CODE_KEY, null) != null ||
                        properties.getProperty(UI_VERSION_NAME_KEY, null) != null ||
                        properties.getProperty(STORAGE_KEY, null) != null)
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    inputStream?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Failures leave result false, and that false is cached too, so a failed read is not
        // retried for the life of the process.
        cachedMiuiResult = result
        return result
    }
}
