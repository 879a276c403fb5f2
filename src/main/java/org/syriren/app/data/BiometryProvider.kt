package org.syriren.app.data

import org.syriren.app.ui.WebViewActivity

/**
 * The page's NativeBiometryProvider bridge. No bridge method of it is known: WebViewActivity only
 * registers it.
 */
class BiometryProvider(val webViewActivity: WebViewActivity)
