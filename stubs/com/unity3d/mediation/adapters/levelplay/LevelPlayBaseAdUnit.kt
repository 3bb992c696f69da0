/*
 * Stand-in for the LevelPlay mediation SDK (the adapter's host, an ad service): the base classes of
 * the ad-unit adapters that the host creates and calls. The host hands in the network adapter.
 */
package com.unity3d.mediation.adapters.levelplay

import android.app.Activity
import android.content.Context
import com.ironsource.mediationsdk.adunit.adapter.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.bidding.BiddingDataCallback
import com.ironsource.mediationsdk.model.NetworkSettings

abstract class LevelPlayBaseAdUnit<NetworkAdapter, Listener : AdapterAdListener>(val networkSettings: NetworkSettings) {
    var networkAdapter: NetworkAdapter? = null

    abstract fun loadAd(adData: AdData, context: Context, listener: Listener)
    abstract fun showAd(adData: AdData, activity: Activity, listener: Listener)
    abstract fun isAdAvailable(adData: AdData): Boolean
    abstract fun destroyAd(adData: AdData)
    abstract fun collectBiddingData(adData: AdData?, context: Context, biddingDataCallback: BiddingDataCallback)
}

abstract class LevelPlayBaseRewardedVideo<NetworkAdapter>(networkSettings: NetworkSettings) :
    LevelPlayBaseAdUnit<NetworkAdapter, RewardedVideoAdListener>(networkSettings)

abstract class LevelPlayBaseInterstitial<NetworkAdapter>(networkSettings: NetworkSettings) :
    LevelPlayBaseAdUnit<NetworkAdapter, InterstitialAdListener>(networkSettings)
