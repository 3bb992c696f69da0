/*
 * Loads and shows Ogury rewarded ads for LevelPlay mediation, keeping the current OguryRewardedAd
 * in rewardedAd. loadAd builds the ad only when bid server data is present, attaches an
 * OguryRewardedListener that relays results to the mediation listener, and stores the ad. showAd
 * and isAdAvailable read that stored instance, and destroyAd detaches its listener and drops it.
 * Bidding data collection is handed to OguryAdapter along with this adapter's networkAdapter.
 */
package com.ironsource.adapters.ogury.rewarded

import android.app.Activity
import android.content.Context
import com.ironsource.adapters.ogury.OguryAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import com.ogury.ad.OguryRewardedAd
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseRewardedVideo

internal class OguryRewardedAdapter(networkSettings: NetworkSettings) :
    LevelPlayBaseRewardedVideo<OguryAdapter>(networkSettings) {

    /**
     * This is null before any load and after destroyAd, so isAdAvailable returns false in those
     * states.
     */
    private var rewardedAd: OguryRewardedAd? = null

    override fun loadAd(adData: AdData, context: Context, listener: RewardedVideoAdListener) {
        val adUnitId = adData.getString("adUnitId")
        IronLog.ADAPTER_API.verbose("adUnitId = ${adUnitId.orEmpty()}")
        val serverData: String? = adData.getServerData()

        // A null or empty payload means there is no bid to load. The failure is reported at once,
        // and rewardedAd keeps its previous value.
        if (!serverData.isNullOrEmpty()) {
            val ad = OguryRewardedAd(context.applicationContext, adUnitId, OguryAdapter.mediation)
            ad.listener = OguryRewardedListener(listener)
            ad.load(serverData)
            // The ad is stored as soon as its load is requested. isAdAvailable relies on the ad's
            // isLoaded flag to tell whether loading has finished.
            rewardedAd = ad
        } else {
            OguryAdapter.reportEmptyServerData(listener)
        }
    }

    override fun showAd(adData: AdData, activity: Activity, listener: RewardedVideoAdListener) {
        IronLog.ADAPTER_API.verbose()

        // check if can show the ad instance
        if (!isAdAvailable(adData)) {
            OguryAdapter.reportAdNotAvailable(listener)
            return
        }

        // The outcome of the show arrives through OguryRewardedListener, not through a return
        // value.
        rewardedAd?.show()
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        return rewardedAd?.isLoaded ?: false
    }

    override fun destroyAd(adData: AdData) {
        IronLog.ADAPTER_API.verbose()
        // Clearing the listener first keeps any later Ogury callbacks for this ad from reaching
        // the mediation listener.
        rewardedAd?.listener = null
        rewardedAd = null
    }

    override fun collectBiddingData(adData: AdData?, context: Context, biddingDataCallback: BiddingDataCallback) {
        OguryAdapter.collectBiddingData(networkAdapter, context, biddingDataCallback)
    }
}
