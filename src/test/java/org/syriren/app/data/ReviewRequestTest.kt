/*
 * Builds the main activity, asks the page bridge for an in-app review and then polls the crash log
 * until the request has logged its outcome, which must be the error branch with code -1.
 */
package org.syriren.app.data

import android.os.Looper

import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import org.syriren.app.AppTest
import org.syriren.app.ui.MainActivity

class ReviewRequestTest : AppTest() {
    @Test
    fun withoutPlayStoreTheReviewRequestEndsInItsErrorBranch() {
        // Emptying the log first means the checks below only see entries written by this request.
        CrashReporter._log = ""
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = shadowOf(activity.webView).getJavascriptInterface("NativeWebviewProvider") as WebviewProvider
        page.requestReview()
        // Idles the main looper and sleeps 20 ms per round, for at most 100 rounds (about two
        // seconds), because the review result is logged from an asynchronous callback.
        repeat(100) { if (!CrashReporter._log.contains("requestReview")) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertTrue(CrashReporter._log, CrashReporter._log.contains("requestReview error com.google.android.play.core.review.ReviewException: -1"))
    }
}
