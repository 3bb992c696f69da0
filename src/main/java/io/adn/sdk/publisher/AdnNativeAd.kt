package io.adn.sdk.publisher

import android.view.View
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

/**
 * A native ad: loaded from ad markup; its media view goes into the publisher's own layout.
 */
interface AdnNativeAd {
    fun setListener(listener: AdnNativeAdListener?)
    fun setInAppBrowserLauncher(launcher: AdnInAppBrowserLauncher?)
    fun setMediaOptions(options: AdnNativeMediaOptions)
    fun load(adMarkup: String)
    /** The media view once loaded, else null. */
    fun getMediaView(): View?
    fun destroy()
}

interface AdnNativeAdListener {
    fun onAdLoaded()
    fun onAdLoadFailed(error: String)
    /**
     * The media view model sends its rendered event at most once.
     */
    fun onMediaRendered()
    fun onAdClicked()
    fun onAdError(error: String)
}
