/*
 * Runnable that makes the WebView fully opaque and hides the loading view, unless a JavaScript
 * response is still awaited.
 */
package org.syriren.app.ui

import android.view.View

import org.syriren.app.ui.WebViewActivity.SyrirenWebViewClient

class PageFinishedRunnable(private val client: SyrirenWebViewClient) : Runnable {

    override fun run() {
        if (!SyrirenWebViewClient.awaitJavascriptResponse) {
            client.mContext.loading?.visibility = View.GONE
        }
        client.mContext.webView?.alpha = 1f
    }

}
