/*
 * Runs the page's cameraPermissionDenied hook in the main activity's WebView, but only when
 * window.SyrirenApp defines it.
 */
package org.syriren.app.ui

import org.syriren.app.SyrirenApplication

fun notifyCameraPermissionDenied() {
    val activity = SyrirenApplication.mainActivity
    activity?.webView?.evaluateJavascript("if (window.SyrirenApp && window.SyrirenApp.cameraPermissionDenied) window.SyrirenApp.cameraPermissionDenied();", null)
}
