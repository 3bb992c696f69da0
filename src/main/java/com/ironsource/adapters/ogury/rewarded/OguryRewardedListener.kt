/*
 * Relays Ogury rewarded-ad callbacks to a RewardedVideoAdListener, logging each one through
 * IronLog. A load error becomes a load failure with a mapped error type, and any other error type
 * becomes a show failure. An impression is reported as the ad opening, and a reward is reported
 * without its details.
 */
package com.ironsource.adapters.ogury.rewarded

import com.ironsource.adapters.ogury.OguryAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.logger.IronLog
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryReward
import com.ogury.ad.OguryRewardedAd
import com.ogury.ad.OguryRewardedAdListener

internal class OguryRewardedListener(private val listener: RewardedVideoAdListener) : OguryRewardedAdListener {

    override fun onAdLoaded(ad: OguryRewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdLoadSuccess()
    }

    override fun onAdError(ad: OguryRewardedAd, error: OguryAdError) {
        // Only LOAD_ERROR takes the load path, where OguryAdapter.getLoadErrorType turns the Ogury
        // code into the mediation error type. Every other type falls through to onAdShowFailed.
        if (error.type == OguryAdError.Type.LOAD_ERROR) {
            IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = ${error.code}, errorMessage = ${error.message}")
            listener.onAdLoadFailed(
                OguryAdapter.getLoadErrorType(error.code),
                error.code,
                error.message
            )
        } else {
            IronLog.ADAPTER_CALLBACK.error("Failed to show, errorCode = ${error.code}, errorMessage = ${error.message}")
            listener.onAdShowFailed(
                error.code,
                error.message
            )
        }
    }

    /**
     * The mediation listener receives the Ogury impression callback as its open event.
     */
    override fun onAdImpression(ad: OguryRewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    /**
     * The OguryReward argument is not used, so the mediation listener learns only that a reward
     * was earned.
     */
    override fun onAdRewarded(ad: OguryRewardedAd, reward: OguryReward) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdRewarded()
    }

    override fun onAdClicked(ad: OguryRewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onAdClosed(ad: OguryRewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }
}
