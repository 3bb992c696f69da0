/* Stand-in for the LevelPlay mediation SDK (the adapter's host, an ad service): the ad unit listeners. */
package com.ironsource.mediationsdk.adunit.adapter.listener

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType

interface AdapterAdListener {
    fun onAdLoadSuccess()
    fun onAdLoadFailed(adapterErrorType: AdapterErrorType, errorCode: Int, errorMessage: String)
    fun onAdOpened()
    fun onAdShowFailed(errorCode: Int, errorMessage: String)
    fun onAdClicked()
    fun onAdClosed()
}

interface InterstitialAdListener : AdapterAdListener

interface RewardedVideoAdListener : AdapterAdListener {
    fun onAdRewarded()
}
