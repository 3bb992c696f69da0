/*
 * Drives the rewarded and interstitial adapters through load, show, click, close and destroy,
 * recording every listener call as a string so each test can assert the exact order. The ad on
 * screen is reached through OguryFullscreenAd.onScreen to click and close it. Waits pump the main
 * looper until the expected event is the latest one. Further tests check how network errors map to
 * adapter error types and when bidding data is available.
 */
package com.ironsource.adapters.ogury

import android.app.Activity
import com.ironsource.adapters.ogury.interstitial.OguryInterstitialAdapter
import com.ironsource.adapters.ogury.interstitial.OguryInterstitialListener
import com.ironsource.adapters.ogury.rewarded.OguryRewardedAdapter
import com.ironsource.adapters.ogury.rewarded.OguryRewardedListener
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.model.NetworkSettings
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryFullscreenAd
import com.ogury.ad.OguryInterstitialAd
import com.ogury.ad.OguryRewardedAd
import examples.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OguryAdaptersTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    /**
     * One object implements both listener interfaces, so both adapters report into the same list.
     * Load failures record their type and code, show failures only their code.
     */
    private val listener = object : RewardedVideoAdListener, InterstitialAdListener {
        override fun onAdLoadSuccess() { events.add("loaded") }
        override fun onAdLoadFailed(adapterErrorType: AdapterErrorType, errorCode: Int, errorMessage: String) {
            events.add("load failed $adapterErrorType $errorCode")
        }
        override fun onAdOpened() { events.add("opened") }
        override fun onAdShowFailed(errorCode: Int, errorMessage: String) { events.add("show failed $errorCode") }
        override fun onAdClicked() { events.add("clicked") }
        override fun onAdClosed() { events.add("closed") }
        override fun onAdRewarded() { events.add("rewarded") }
    }
    /**
     * Non-null markup with an adUnitId extra. A null or "no ad" markup is what makes loads fail in
     * the error test.
     */
    private val adData = AdData("""{"creative": "ad"}""", mapOf("adUnitId" to "unit"))

    /**
     * Matches only the most recent event, so each wait must name the event expected to arrive last
     * at that point.
     */
    private fun waitFor(event: String) = runMainLooperUntil { events.lastOrNull() == event }

    /**
     * Shared click-and-close sequence. lastShowEvent is the final event a show produces
     * ("rewarded" for rewarded ads, "opened" for interstitials), so every show event is in before
     * the click.
     */
    private fun showLoadedAd(show: () -> Unit, lastShowEvent: String) {
        waitFor("loaded")
        show()
        waitFor(lastShowEvent)
        OguryFullscreenAd.onScreen!!.click()
        waitFor("clicked")
        OguryFullscreenAd.onScreen!!.close()
        waitFor("closed")
    }

    @Test
    fun rewardedAdLoadsShowsAndRewards() {
        // The networkAdapter has to be assigned; the bidding test shows that an adapter without
        // one reports itself unavailable.
        val adapter = OguryRewardedAdapter(NetworkSettings("Ogury")).apply { networkAdapter = OguryAdapter() }
        adapter.showAd(adData, activity, listener)
        // Showing before any load fails synchronously with code 1001. Removing that event leaves
        // the later list assertion covering only the load and show flow.
        assertEquals("show failed 1001", events.removeAt(0))
        adapter.loadAd(adData, activity, listener)
        showLoadedAd({ assertTrue(adapter.isAdAvailable(adData)); adapter.showAd(adData, activity, listener) }, "rewarded")
        assertEquals(listOf("loaded", "opened", "rewarded", "clicked", "closed"), events)
        // A shown ad is consumed and no longer available.
        assertFalse(adapter.isAdAvailable(adData))
        adapter.loadAd(adData, activity, listener)
        // Destroying right after a load request also leaves nothing available.
        adapter.destroyAd(adData)
        assertFalse(adapter.isAdAvailable(adData))
    }

    @Test
    fun interstitialAdLoadsAndShows() {
        val adapter = OguryInterstitialAdapter(NetworkSettings("Ogury")).apply { networkAdapter = OguryAdapter() }
        adapter.loadAd(adData, activity, listener)
        showLoadedAd({ adapter.showAd(adData, activity, listener) }, "opened")
        assertEquals(listOf("loaded", "opened", "clicked", "closed"), events)
        adapter.destroyAd(adData)
        // After destroy, a show fails with the same code as a show before any load.
        adapter.showAd(adData, activity, listener)
        assertEquals("show failed 1001", events.last())
    }

    @Test
    fun loadErrorsAreTypedFromTheirCode() {
        val interstitial = OguryInterstitialAdapter(NetworkSettings("Ogury"))
        // A null markup fails synchronously, without any looper run, as an internal error with
        // code 1002.
        interstitial.loadAd(AdData(null, emptyMap()), activity, listener)
        assertEquals("load failed ADAPTER_ERROR_TYPE_INTERNAL 1002", events.last())
        interstitial.loadAd(AdData("no ad", emptyMap()), activity, listener)
        // The "no ad" markup fails asynchronously, so the looper runs until the second event
        // appears.
        runMainLooperUntil { events.size == 2 }
        assertEquals("load failed ADAPTER_ERROR_TYPE_NO_FILL 2008", events.last())

        val rewardedAd = OguryRewardedAd(activity, "unit", OguryAdapter.mediation)
        // The listeners are called directly. The error's type picks the route: a LOAD_ERROR
        // becomes a load failure and a SHOW_ERROR a show failure, each keeping the network's code.
        OguryRewardedListener(listener).onAdError(rewardedAd, OguryAdError(3000, "internal", OguryAdError.Type.LOAD_ERROR))
        OguryRewardedListener(listener).onAdError(rewardedAd, OguryAdError(2006, "no ad", OguryAdError.Type.SHOW_ERROR))
        val interstitialAd = OguryInterstitialAd(activity, "unit", OguryAdapter.mediation)
        OguryInterstitialListener(listener).onAdError(interstitialAd, OguryAdError(2006, "no ad", OguryAdError.Type.SHOW_ERROR))
        // drop(2) skips the two load failures produced by the adapter calls above.
        assertEquals(listOf("load failed ADAPTER_ERROR_TYPE_INTERNAL 3000", "show failed 2006", "show failed 2006"), events.drop(2))
    }

    @Test
    fun biddingDataComesFromTheNetworkAdapterOrFails() {
        val callback = object : BiddingDataCallback {
            override fun onSuccess(biddingData: Map<String, Any>) { events.add("token ${biddingData.keys}") }
            override fun onFailure(error: String) { events.add(error) }
        }
        // Without a networkAdapter, bidding fails with a message. With one, the map passed to
        // onSuccess has the single key "token".
        OguryRewardedAdapter(NetworkSettings("Ogury")).collectBiddingData(null, activity, callback)
        OguryInterstitialAdapter(NetworkSettings("Ogury")).apply { networkAdapter = OguryAdapter() }
            .collectBiddingData(null, activity, callback)
        assertEquals(listOf("Adapter is not available", "token [token]"), events)
    }
}
