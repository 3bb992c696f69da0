/*
 * Runs the consent singleton through one scripted session on a Robolectric activity, printing
 * every proxy callback and the Unity pause flag. After each call that opens a banner, answerBanner
 * taps a button on the newest dialog and pumps the main looper until that dialog is no longer
 * showing, so the next call starts with no banner open. The same proxy receives every callback,
 * and the sequence depends on the singleton keeping its state from one call to the next.
 */
package examples

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import com.unity3d.player.UnityPlayer
import com.zalvaza.privacy.usercentrics.CoreUsercentrics
import com.zalvaza.privacy.usercentrics.unityproxy.UnityProxyListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Unity's part for the consent plug-in: the current activity, a proxy that prints what arrives,
 * then initialize from the manifest, the first layer (accepted), the first layer again (the cached
 * status, no banner), the second layer (denied), reinitialize and resetRuleSet, and the country and
 * region.
 */
@RunWith(RobolectricTestRunner::class)
class ConsentExample {

    @Test
    fun run() {
        // Must be set before initialize on the next lines, which is given this activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The proxy only prints; nothing here waits for its callbacks, so the printed order
        // follows whatever order the plug-in calls them in.
        val proxy = object : UnityProxyListener {
            override fun ResponseReceived(response: String) = println("ResponseReceived $response")
            override fun ResponseFailed(error: String) = println("ResponseFailed $error")
            override fun GetLocalizationSucceeded(countryCode: String, regionCode: String) =
                println("GetLocalizationSucceeded country=$countryCode region=$regionCode")
            override fun GetLocalizationFailed(error: String) = println("GetLocalizationFailed $error")
        }
        val usercentrics = CoreUsercentrics.getInstance()
        usercentrics.initialize(UnityPlayer.currentActivity)

        usercentrics.showFirstLayerIfNeeded(proxy, true, 2, false)
        println("banner shown, Unity paused: ${UnityPlayer.isPaused()}; tapping Accept All")
        // BUTTON_POSITIVE is the Accept All button; the dialog is expected to be the newest one
        // the shadow recorded.
        answerBanner(DialogInterface.BUTTON_POSITIVE)

        println("first layer again:")
        usercentrics.showFirstLayerIfNeeded(proxy, true, 2, false)

        usercentrics.showSecondLayer(proxy, false)
        println("second layer shown; tapping Deny All")
        // BUTTON_NEGATIVE is the Deny All button on the second-layer dialog.
        answerBanner(DialogInterface.BUTTON_NEGATIVE)

        // The usingAlternativeRuleSet flag is printed after reinitialize and again after
        // resetRuleSet, so the two lines show how each call changes it.
        usercentrics.reinitialize("rule-set-alternative")
        println("usingAlternativeRuleSet after reinitialize: ${usercentrics.usingAlternativeRuleSet()}")
        usercentrics.resetRuleSet()
        println("usingAlternativeRuleSet after resetRuleSet: ${usercentrics.usingAlternativeRuleSet()}")

        usercentrics.checkCountryAndRegion(proxy)
    }

    /**
     * Casts the latest shadowed dialog to AlertDialog, so a banner that is not an AlertDialog
     * would throw ClassCastException here.
     */
    private fun answerBanner(button: Int) {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Pumps the looper until the clicked dialog closes, failing after the helper's default ten
        // seconds.
        runMainLooperUntil { !ShadowAlertDialog.getLatestDialog().isShowing }
        println("banner answered, Unity paused: ${UnityPlayer.isPaused()}")
    }
}
