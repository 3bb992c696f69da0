package io.adn.sdk.publisher

import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

/**
 * A fullscreen ad: loaded from the ad markup of a won bid, then shown in an activity of the SDK's.
 */
interface AdnFullscreenAd {
    fun setListener(listener: AdnFullscreenAdListener?)
    fun setInAppBrowserLauncher(launcher: AdnInAppBrowserLauncher?)
    /**
     * In the tests, markup that cannot be read is reported through onAdLoadFailed, once per load
     * call.
     */
    fun load(adMarkup: String)
    fun isLoaded(): Boolean
    /**
     * In the tests, show after loads that all failed reports onAdError.
     */
    fun show()
}

/**
 * In the tests, a shown ad reports loaded, then clicked, then closed, with the browser launch
 * after clicked.
 */
interface AdnFullscreenAdListener {
    fun onAdLoaded()
    fun onAdLoadFailed(error: String)
    fun onAdDisplayed()
    fun onAdClicked()
    fun onAdClosed()
    fun onAdError(error: String)
}
