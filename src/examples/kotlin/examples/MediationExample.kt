/*
 * Drives the ironSource-side Ogury adapters under Robolectric, as mediation would: one network
 * adapter shared by a rewarded and an interstitial ad-unit adapter, one listener for both. Each
 * callback goes through print, which echoes it and appends it to received; the waits then poll the
 * last recorded line, so the steps run in order, one callback at a time. playAd runs a full load,
 * show, click and close cycle against OguryFullscreenAd.onScreen, waiting after each step for the
 * matching callback.
 */
package examples

import android.app.Activity
import com.ironsource.adapters.ogury.OguryAdapter
import com.ironsource.adapters.ogury.interstitial.OguryInterstitialAdapter
import com.ironsource.adapters.ogury.rewarded.OguryRewardedAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.model.NetworkSettings
import com.ogury.ad.OguryFullscreenAd
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The mediation SDK's part for the Ogury adapter: it creates the network adapter and the rewarded
 * and interstitial ad-unit adapters, collects bidding data, loads (once with empty serverData),
 * shows (once before load), clicks and closes the shown ad, and prints every callback.
 */
@RunWith(RobolectricTestRunner::class)
class MediationExample {
    /**
     * Built and set up when the test object is constructed, before run starts.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Only lines passed to print are recorded here, not println output, so the waits see callbacks
     * alone.
     */
    private val received = mutableListOf<String>()
    /**
     * Non-empty server data, used for the loads that are expected to succeed.
     */
    private val markup = """{"creative":"<html>ad</html>"}"""

    @Test
    fun run() {
        // Assigned to both ad-unit adapters, so both reach the same bidding path and shared state.
        val networkAdapter = OguryAdapter()
        val rewarded = OguryRewardedAdapter(NetworkSettings("Ogury")).apply { this.networkAdapter = networkAdapter }
        val interstitial = OguryInterstitialAdapter(NetworkSettings("Ogury")).apply { this.networkAdapter = networkAdapter }
        // A single object implements both listener interfaces, so it can be passed to the rewarded
        // and interstitial adapters alike.
        val rewardedListener = object : RewardedVideoAdListener, InterstitialAdListener {
            override fun onAdLoadSuccess() = print("onAdLoadSuccess")
            override fun onAdLoadFailed(adapterErrorType: AdapterErrorType, errorCode: Int, errorMessage: String) =
                print("onAdLoadFailed $adapterErrorType $errorCode $errorMessage")
            override fun onAdOpened() = print("onAdOpened")
            override fun onAdShowFailed(errorCode: Int, errorMessage: String) = print("onAdShowFailed $errorCode $errorMessage")
            override fun onAdClicked() = print("onAdClicked")
            override fun onAdClosed() = print("onAdClosed")
            override fun onAdRewarded() = print("onAdRewarded")
        }

        println("== rewarded")
        rewarded.collectBiddingData(null, activity, biddingCallback())
        // Empty server data; for the interstitial twin this fails at once through
        // reportEmptyServerData with code 1002.
        rewarded.loadAd(AdData("", mapOf("adUnitId" to "rewarded-unit")), activity, rewardedListener)
        rewarded.showAd(AdData(markup, emptyMap()), activity, rewardedListener)
        // Non-empty but unusable data reaches the network; the wait below ends only on a no-fill
        // failure, which getLoadErrorType maps from OguryAdError.NO_FILL.
        rewarded.loadAd(AdData("not an ad", mapOf("adUnitId" to "rewarded-unit")), activity, rewardedListener)
        runMainLooperUntil { received.lastOrNull()?.startsWith("onAdLoadFailed ADAPTER_ERROR_TYPE_NO_FILL") == true }
        val rewardedData = AdData(markup, mapOf("adUnitId" to "rewarded-unit"))
        // Availability is read before the load, so it prints the state left by the failed loads
        // above.
        playAd(rewarded.isAdAvailable(rewardedData), { rewarded.loadAd(rewardedData, activity, rewardedListener) }) {
            println("available: ${rewarded.isAdAvailable(rewardedData)}")
            rewarded.showAd(rewardedData, activity, rewardedListener)
        }
        rewarded.destroyAd(rewardedData)
        println("available after destroy: ${rewarded.isAdAvailable(rewardedData)}")

        println("== interstitial")
        interstitial.collectBiddingData(null, activity, biddingCallback())
        val interstitialData = AdData(markup, mapOf("adUnitId" to "interstitial-unit"))
        // Shown before any load, so isAdAvailable is false and the listener gets onAdShowFailed
        // with code 1001.
        interstitial.showAd(interstitialData, activity, rewardedListener)
        // A literal false is printed because no interstitial has been loaded yet.
        playAd(false, { interstitial.loadAd(interstitialData, activity, rewardedListener) }) {
            interstitial.showAd(interstitialData, activity, rewardedListener)
        }
        // Clears the listener and the ad, so isAdAvailable turns false afterwards.
        interstitial.destroyAd(interstitialData)
    }

    private fun playAd(available: Boolean, load: () -> Unit, show: () -> Unit) {
        println("available before load: $available")
        load()
        runMainLooperUntil { received.lastOrNull() == "onAdLoadSuccess" }
        show()
        // Either callback ends the wait, since a rewarded show may report the reward as its latest
        // event.
        runMainLooperUntil { received.lastOrNull() == "onAdOpened" || received.lastOrNull() == "onAdRewarded" }
        // The ad on screen at this moment; checkNotNull throws if no fullscreen ad is showing.
        val ad = checkNotNull(OguryFullscreenAd.onScreen)
        ad.click()
        runMainLooperUntil { received.lastOrNull() == "onAdClicked" }
        ad.close()
        runMainLooperUntil { received.lastOrNull() == "onAdClosed" }
    }

    /**
     * A fresh callback on each call; both outcomes are recorded through print.
     */
    private fun biddingCallback() = object : BiddingDataCallback {
        override fun onSuccess(biddingData: Map<String, Any>) = print("bidding data $biddingData")
        override fun onFailure(error: String) = print("bidding failed $error")
    }

    /**
     * A member function, so inside this class it takes precedence over kotlin.io.print, and the
     * bare print calls here land in received.
     */
    private fun print(line: String) {
        println(line)
        received.add(line)
    }
}
