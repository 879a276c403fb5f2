/*
 * Timer task that clears the shared checkAssetsTimer reference and then runs checkAssets again
 * with the stored string and activity, so each run starts with no timer recorded.
 */
package org.syriren.app.ui

import java.util.TimerTask

import org.syriren.app.ui.WebViewActivity.SyrirenWebViewClient

class PlanNextCheckAssetsTask(private val syriren: String,
                              private val activity: WebViewActivity) : TimerTask() {
    override fun run() {
        SyrirenWebViewClient.checkAssetsTimer = null
        SyrirenWebViewClient.checkAssets(syriren, activity)
    }

}
