/*
 * Forwards Ogury interstitial callbacks to an InterstitialAdListener, logging each one through
 * IronLog first. Errors are split by their type: a load error goes to the load-failure path with a
 * mapped error type, and any other type is reported as a show failure.
 */
package com.ironsource.adapters.ogury.interstitial

import com.ironsource.adapters.ogury.OguryAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.logger.IronLog
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryInterstitialAd
import com.ogury.ad.OguryInterstitialAdListener

internal class OguryInterstitialListener(private val listener: InterstitialAdListener) : OguryInterstitialAdListener {

    override fun onAdLoaded(ad: OguryInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdLoadSuccess()
    }

    override fun onAdError(ad: OguryInterstitialAd, error: OguryAdError) {
        // Only LOAD_ERROR counts as a load failure. OguryAdapter.getLoadErrorType maps the Ogury
        // code to the mediation error type, and the raw code and message are passed on unchanged.
        if (error.type == OguryAdError.Type.LOAD_ERROR) {
            IronLog.ADAPTER_CALLBACK.error("Failed to load, errorCode = ${error.code}, errorMessage = ${error.message}")
            listener.onAdLoadFailed(
                OguryAdapter.getLoadErrorType(error.code),
                error.code,
                error.message
            )
        } else {
            // Every error type other than LOAD_ERROR lands here, so it is reported as a failed
            // show.
            IronLog.ADAPTER_CALLBACK.error("Failed to show, errorCode = ${error.code}, errorMessage = ${error.message}")
            listener.onAdShowFailed(
                error.code,
                error.message
            )
        }
    }

    /**
     * The mediation listener treats the Ogury impression callback as the moment the ad opened.
     */
    override fun onAdImpression(ad: OguryInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onAdClicked(ad: OguryInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    override fun onAdClosed(ad: OguryInterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }
}
