/* Stand-in for the Ogury ads SDK (an ad service): the interstitial ad; see OguryFullscreenAd. */
package com.ogury.ad

import android.content.Context

interface OguryInterstitialAdListener {
    fun onAdLoaded(ad: OguryInterstitialAd)
    fun onAdError(ad: OguryInterstitialAd, error: OguryAdError)
    fun onAdImpression(ad: OguryInterstitialAd)
    fun onAdClicked(ad: OguryInterstitialAd)
    fun onAdClosed(ad: OguryInterstitialAd)
}

/**
 * The context argument is ignored in this stub, whereas the Ogury SDK's ad uses it.
 */
class OguryInterstitialAd(context: Context, adUnitId: String?, mediation: OguryMediation) :
    OguryFullscreenAd(adUnitId, mediation) {
    var listener: OguryInterstitialAdListener? = null

    override fun loaded() { listener?.onAdLoaded(this) }
    override fun failed(error: OguryAdError) { listener?.onAdError(this, error) }
    override fun impression() { listener?.onAdImpression(this) }
    override fun clicked() { listener?.onAdClicked(this) }
    override fun closed() { listener?.onAdClosed(this) }
}
