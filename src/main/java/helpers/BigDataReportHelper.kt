/*
 * Sends a big-data event to the event path with each param as a repeated param key; a null is sent
 * as the text null.
 */
package helpers

/**
 * Big-data events: one report per event, with its params in order.
 */
object BigDataReportHelper {
    fun reportEvent(event: String, params: List<String?>) {
        ReportSender.send("event", "event" to event, *params.map { "param" to it }.toTypedArray())
    }
}
