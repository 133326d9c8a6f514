/*
 * Sends the ad reports for downloaded apps. Each call hands ReportSender one path under ad/ and
 * its parameters, in order, and ReportSender turns them into a query. For example,
 * reportInstallSuccess("ssp1", 7) reaches the server as
 * /ad/install_success?ssp_id=ssp1&strategy_id=7.
 */
package ad.repository

import helpers.ReportSender

/**
 * Ad reports for installs and launches of downloaded apps.
 */
object AdConfigManager {
    fun reportInstallSuccess(sspId: String, strategyId: Int) {
        ReportSender.send("ad/install_success", "ssp_id" to sspId, "strategy_id" to strategyId)
    }

    fun reportActivity(sspId: String, strategyId: Int, event: String) {
        ReportSender.send(
            "ad/activity", "ssp_id" to sspId, "strategy_id" to strategyId, "event" to event
        )
    }

    fun reportActivityUrl(sspId: String, strategyId: Int) {
        ReportSender.send("ad/activity_url", "ssp_id" to sspId, "strategy_id" to strategyId)
    }

    /**
     * from carries the download source, such as zhike_url, and goes ahead of the ids.
     */
    fun reportZhiKeVideo(from: String, sspId: String, strategyId: Int, event: String) {
        ReportSender.send(
            "ad/zhike_video",
            "from" to from, "ssp_id" to sspId, "strategy_id" to strategyId, "event" to event
        )
    }
}
