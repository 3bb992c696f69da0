/* Stand-in for the Ogury ads SDK (an ad service): the rewarded ad; see OguryFullscreenAd. */
package com.ogury.ad

import android.content.Context

interface OguryRewardedAdListener {
    fun onAdLoaded(ad: OguryRewardedAd)
    fun onAdError(ad: OguryRewardedAd, error: OguryAdError)
    fun onAdImpression(ad: OguryRewardedAd)
    fun onAdRewarded(ad: OguryRewardedAd, reward: OguryReward)
    fun onAdClicked(ad: OguryRewardedAd)
    fun onAdClosed(ad: OguryRewardedAd)
}

class OguryRewardedAd(context: Context, adUnitId: String?, mediation: OguryMediation) :
    OguryFullscreenAd(adUnitId, mediation) {
    var listener: OguryRewardedAdListener? = null

    override fun loaded() { listener?.onAdLoaded(this) }
    override fun failed(error: OguryAdError) { listener?.onAdError(this, error) }
    override fun impression() { listener?.onAdImpression(this) }
    /**
     * The reward is always fixed here; the Ogury SDK reports the ad unit's configured reward.
     */
    override fun rewarded() { listener?.onAdRewarded(this, OguryReward("reward", "1")) }
    override fun clicked() { listener?.onAdClicked(this) }
    override fun closed() { listener?.onAdClosed(this) }
}
