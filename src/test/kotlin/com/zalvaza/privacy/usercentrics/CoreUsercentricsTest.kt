/*
 * Tests the consent wrapper object under Robolectric. Initialization picks a settings id from
 * stored preferences or from manifest meta-data. Banners appear as AlertDialogs that the tests
 * answer by clicking their buttons, and JSON answers reach a proxy listener that records them as
 * strings. Each test starts with the SDK singleton cleared by reflection and the activity set on
 * UnityPlayer, which is paused while a banner is up.
 */
package com.zalvaza.privacy.usercentrics

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.ViewGroup
import com.unity3d.player.UnityPlayer
import com.usercentrics.sdk.Usercentrics
import com.zalvaza.privacy.usercentrics.unityproxy.UnityProxyListener
import examples.runMainLooperUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CoreUsercentricsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val responses = mutableListOf<String>()
    private val proxy = object : UnityProxyListener {
        override fun ResponseReceived(response: String) { responses.add(response) }
        override fun ResponseFailed(error: String) { responses.add("failed: $error") }
        override fun GetLocalizationSucceeded(countryCode: String, regionCode: String) { responses.add("location $countryCode") }
        override fun GetLocalizationFailed(error: String) { responses.add("location failed") }
    }
    /**
     * The activity's manifest meta-data, mutable here so a test can remove ids and watch
     * initialization fall back.
     */
    private val metaData = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData

    @Before
    fun setUp() {
        UnityPlayer.currentActivity = activity
        // Clears the SDK singleton by reflection, so no instance from a previous test answers for
        // this one.
        Usercentrics::class.java.getDeclaredField("sdk").apply { isAccessible = true }.set(Usercentrics, null)
    }

    /**
     * Initializes, then reads the id. runCatching turns a failed read into null, which the no-id
     * case expects.
     */
    private fun initializedId(): String? {
        CoreUsercentrics.initialize(activity)
        return runCatching { Usercentrics.instance.configurationId }.getOrNull()
    }

    /**
     * Returns the latest dialog shown. A call that shows nothing leaves the previous one in place,
     * which the repeat-call check relies on.
     */
    private fun banner() = ShadowAlertDialog.getLatestDialog() as AlertDialog?

    private fun answer(button: Int) {
        // Answers arrive only after the looper runs, so the wait follows the click.
        banner()!!.getButton(button).performClick()
        runMainLooperUntil { responses.isNotEmpty() }
    }

    @Test
    fun initializeTakesTheStoredRuleSetThenTheManifestIds() {
        // With nothing stored, the manifest's rule set id is used.
        assertEquals("rule-set-main", initializedId())
        // A stored alternative id then takes priority over the manifest id.
        activity.getSharedPreferences("com.zalvaza.privacy.usercentrics.RULE_SET_PREFERENCE_KEY", Context.MODE_PRIVATE)
            .edit().putString("com.zalvaza.privacy.usercentrics.ALTERNATIVE_RULE_SET_ID", "stored").commit()
        assertEquals("stored", initializedId())
        assertTrue(CoreUsercentrics.usingAlternativeRuleSet())
        // Reset drops the stored id and reinitializes on the manifest id.
        CoreUsercentrics.resetRuleSet()
        assertFalse(CoreUsercentrics.usingAlternativeRuleSet())
        assertEquals("rule-set-main", Usercentrics.instance.configurationId)

        // Without a rule set id the settings id is used. With neither, initialization logs that it
        // can't initialize and yields no id.
        metaData.remove("com.zalvaza.privacy.usercentrics.RULE_SET_ID")
        assertEquals("settings-main", initializedId())
        metaData.remove("com.zalvaza.privacy.usercentrics.SETTINGS_ID")
        // Cleared again so that the final read reflects only this initialize call.
        Usercentrics::class.java.getDeclaredField("sdk").apply { isAccessible = true }.set(Usercentrics, null)
        assertNull(initializedId())
        assertTrue(ShadowLog.getLogsForTag(CoreUsercentrics.TAG).any { it.msg.startsWith("Can't initialize") })
    }

    @Test
    fun reinitializeStoresTheRuleSetOnce() {
        CoreUsercentrics.initialize(activity)
        CoreUsercentrics.reinitialize("alternative")
        assertEquals("alternative", Usercentrics.instance.configurationId)
        assertTrue(CoreUsercentrics.usingAlternativeRuleSet())
        // Reinitializing with the same id again is canceled and logged. The id stays in effect
        // across a later initialize.
        CoreUsercentrics.reinitialize("alternative")
        assertTrue(ShadowLog.getLogsForTag(CoreUsercentrics.TAG).any { it.msg.startsWith("Reinitializing canceled") })
        assertEquals("alternative", initializedId())
    }

    @Test
    fun firstLayerShowsABannerUntilAnsweredThenTheCachedStatus() {
        CoreUsercentrics.initialize(activity)
        CoreUsercentrics.showFirstLayerIfNeeded(proxy, true, 2, false)
        // The Unity player is paused while the banner is up, and answering resumes it.
        assertTrue(UnityPlayer.isPaused())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(UnityPlayer.isPaused())
        val accepted = JSONObject(responses.removeAt(0))
        assertTrue(accepted.getBoolean("shouldCollectConsent"))
        assertTrue(accepted.getJSONArray("consents").getJSONObject(0).getBoolean("consent"))
        val extra = accepted.getJSONArray("extraConsents")
        // The answer lists extra consents separately from the regular ones, in this fixed order.
        assertEquals(listOf("GV89", "GV1301", "GVL1", "GVL2", "GVL755"), (0 until extra.length()).map { extra.getJSONObject(it).getString("id") })

        val shown = banner()
        // Once answered, a repeat call shows no new banner and answers synchronously with
        // shouldCollectConsent false.
        CoreUsercentrics.showFirstLayerIfNeeded(proxy, true, 2, false)
        assertEquals(shown, banner())
        assertFalse(JSONObject(responses.removeAt(0)).getBoolean("shouldCollectConsent"))

        // These arguments bring the banner back despite the earlier answer. Denying sets the fifth
        // extra consent to false.
        CoreUsercentrics.showFirstLayerIfNeeded(proxy, false, 2, true)
        answer(DialogInterface.BUTTON_NEGATIVE)
        val denied = JSONObject(responses.single())
        assertFalse(denied.getJSONArray("extraConsents").getJSONObject(4).getBoolean("consent"))
    }

    @Test
    fun theBannerTakesTheLayoutAskedFor() {
        CoreUsercentrics.initialize(activity)
        // Each layout value is shown and dismissed in turn. Gravity and width are read from the
        // window attributes before dismissal.
        val layouts = listOf(0, 2, 3, 4, 7).map { layout ->
            CoreUsercentrics.showFirstLayerIfNeeded(proxy, false, layout, true)
            val attributes = banner()!!.window!!.attributes
            banner()!!.dismiss()
            attributes.gravity to attributes.width
        }
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        // Layouts 0 and 3 center the banner, 2 puts it at the bottom, 4 fills the width, and 7
        // does both.
        assertEquals(Gravity.CENTER, layouts[0].first)
        assertEquals(Gravity.BOTTOM, layouts[1].first)
        assertEquals(Gravity.CENTER, layouts[2].first)
        assertEquals(match, layouts[3].second)
        assertEquals(Gravity.BOTTOM to match, layouts[4])
    }

    @Test
    fun aDismissedBannerReportsAFailureAndSecondLayerAnswers() {
        CoreUsercentrics.initialize(activity)
        CoreUsercentrics.showFirstLayerIfNeeded(proxy, true, 3, false)
        // Dismissing without pressing a button yields a failure answer and still resumes the
        // player.
        banner()!!.dismiss()
        runMainLooperUntil { responses.isNotEmpty() }
        assertEquals("failed: Usercentrics banner returned null response", responses.removeAt(0))
        assertFalse(UnityPlayer.isPaused())

        CoreUsercentrics.showSecondLayer(proxy, true)
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(JSONObject(responses.single()).getJSONArray("consents").getJSONObject(0).getBoolean("consent"))
    }

    @Test
    fun callsBeforeInitializationFail() {
        // Before initialization both calls fail through the proxy, synchronously, instead of
        // throwing.
        CoreUsercentrics.showFirstLayerIfNeeded(proxy, true, 0, false)
        CoreUsercentrics.checkCountryAndRegion(proxy)
        assertEquals(listOf("failed: Usercentrics was not initialized", "location failed"), responses)
        CoreUsercentrics.initialize(activity)
        CoreUsercentrics.checkCountryAndRegion(proxy)
        assertEquals("location US", responses.last())
    }
}
