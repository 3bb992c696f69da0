/*
 * Loads, shows and destroys one Ogury interstitial for mediation. loadAd builds a new
 * OguryInterstitialAd from the server data and replaces the one held; showAd and isAdAvailable
 * read its loaded flag; destroyAd detaches it. Bidding goes to the shared network adapter.
 */
package com.ironsource.adapters.ogury.interstitial

import android.app.Activity
import android.content.Context
import com.ironsource.adapters.ogury.OguryAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import com.ogury.ad.OguryInterstitialAd
import com.unity3d.mediation.adapters.levelplay.LevelPlayBaseInterstitial

/**
 * The interstitial ad unit: the twin of OguryRewardedAdapter, reporting through
 * OguryInterstitialListener.
 */
internal class OguryInterstitialAdapter(networkSettings: NetworkSettings) :
    LevelPlayBaseInterstitial<OguryAdapter>(networkSettings) {

    /**
     * The newest ad from loadAd; null before any load, after an empty-data load and after
     * destroyAd.
     */
    private var interstitialAd: OguryInterstitialAd? = null

    override fun loadAd(adData: AdData, context: Context, listener: InterstitialAdListener) {
        // May be null; orEmpty is used only for the log line.
        val adUnitId = adData.getString("adUnitId")
        IronLog.ADAPTER_API.verbose("adUnitId = ${adUnitId.orEmpty()}")
        val serverData = adData.getServerData()
        // Returns early with no ad built, so an earlier ad is kept.
        if (serverData.isNullOrEmpty()) return OguryAdapter.reportEmptyServerData(listener)

        // The listener is set before load, so callbacks from the load reach mediation.
        interstitialAd = OguryInterstitialAd(context.applicationContext, adUnitId, OguryAdapter.mediation).apply {
            this.listener = OguryInterstitialListener(listener)
            load(serverData)
        }
    }

    override fun showAd(adData: AdData, activity: Activity, listener: InterstitialAdListener) {
        IronLog.ADAPTER_API.verbose()
        // Shows only once the held ad reports it is loaded; otherwise mediation gets error 1001.
        if (isAdAvailable(adData)) interstitialAd?.show() else OguryAdapter.reportAdNotAvailable(listener)
    }

    override fun isAdAvailable(adData: AdData): Boolean = interstitialAd?.isLoaded ?: false

    override fun destroyAd(adData: AdData) {
        IronLog.ADAPTER_API.verbose()
        // The listener is cleared before the ad is dropped, so later callbacks from it do not
        // reach mediation.
        interstitialAd?.listener = null
        interstitialAd = null
    }

    /**
     * adData is not used; the shared network adapter answers.
     */
    override fun collectBiddingData(adData: AdData?, context: Context, biddingDataCallback: BiddingDataCallback) =
        OguryAdapter.collectBiddingData(networkAdapter, context, biddingDataCallback)
}
