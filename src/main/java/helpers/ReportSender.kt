/*
 * Builds each report's URL on the caller's thread from report_url, the path and an encoded query,
 * then requests it on a background thread.
 */
package helpers

import com.ys.chongdian.R
import com.zm.common.Kue
import com.zm.common.util.LogUtils
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Sends one report as a GET request to the report server named by the report_url setting. The
 * request runs off the main thread; a failure is only logged.
 */
object ReportSender {
    /**
     * There is one worker thread, so reports go out one at a time in the order sent, and the tests
     * expect that order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun send(path: String, vararg params: Pair<String, Any?>) {
        // Only values are URL-encoded, keys go in as they are, and a null value becomes the text
        // null.
        val query = params.joinToString("&") { (key, value) ->
            key + "=" + URLEncoder.encode(value.toString(), "UTF-8")
        }
        val url = Kue.kue.context.getString(R.string.report_url) + path + "?" + query
        executor.execute {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // Reading responseCode is what makes the connection send the request and wait;
                    // without it nothing would reach the server.
                    LogUtils.tag("ReportSender").d("$url -> ${connection.responseCode}")
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                LogUtils.tag("ReportSender").e(e, "report failed: $url")
            }
        }
    }
}
