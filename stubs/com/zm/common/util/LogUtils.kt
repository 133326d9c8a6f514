// Stand-in for the maker's logging helper com.zm.common.util.LogUtils, which no registry serves:
// it writes to android.util.Log under the given tag.
package com.zm.common.util

import android.util.Log

object LogUtils {
    fun tag(tag: String) = Logger(tag)

    class Logger(private val tag: String) {
        fun d(msg: String) = Log.d(tag, msg)
        fun e(throwable: Throwable, msg: String) = Log.e(tag, msg, throwable)
    }
}
