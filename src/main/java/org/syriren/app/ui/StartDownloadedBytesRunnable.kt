/*
 * Runnable that sets the activity's status text from the shared bytesLoaded counter.
 */
package org.syriren.app.ui

import org.syriren.app.ui.WebViewActivity.SyrirenWebViewClient

class StartDownloadedBytesRunnable(private val activity: WebViewActivity) : Runnable {
    override fun run() {
        // A zero count means nothing has downloaded yet, so a plain wait message replaces the byte
        // total.
        if (SyrirenWebViewClient.bytesLoaded == 0L) {
            activity.textView?.text = "Loading, please wait"
        } else {
            activity.textView?.text = "Downloading ... " + WebViewActivity.readableFileSize(SyrirenWebViewClient.bytesLoaded) + " downloaded"
        }
    }
}
