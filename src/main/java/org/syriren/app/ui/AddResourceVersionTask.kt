/*
 * Timer task that clears the shared assetsTimer reference, then saves the assets file for the
 * activity.
 */
package org.syriren.app.ui

import java.util.TimerTask

import org.syriren.app.ui.WebViewActivity.SyrirenWebViewClient

class AddResourceVersionTask(private val activity: WebViewActivity) : TimerTask() {
    override fun run() {
        SyrirenWebViewClient.assetsTimer = null
        SyrirenWebViewClient.saveAssetsFile(activity)
    }
}
