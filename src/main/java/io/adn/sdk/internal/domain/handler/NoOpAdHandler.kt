/*
 * Implements both publisher ad interfaces with one listener slot for each. load reports a
 * not-initialized failure to whichever listeners are set, show reports an error to the fullscreen
 * listener only, and every other call does nothing or returns an empty answer.
 */
package io.adn.sdk.internal.domain.handler

import android.view.View
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.AdnNativeAd
import io.adn.sdk.publisher.AdnNativeAdListener
import io.adn.sdk.publisher.AdnNativeMediaOptions
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

/**
 * The ad instance handed out before the SDK is initialized: every load fails and nothing shows.
 */
internal class NoOpAdHandler : AdnFullscreenAd, AdnNativeAd {
    /**
     * Each setListener overload fills its own field, so one object can serve as a fullscreen ad
     * and a native ad at once.
     */
    private var fullscreenListener: AdnFullscreenAdListener? = null
    private var nativeListener: AdnNativeAdListener? = null

    override fun setListener(listener: AdnFullscreenAdListener?) {
        fullscreenListener = listener
    }

    override fun setListener(listener: AdnNativeAdListener?) {
        nativeListener = listener
    }

    override fun setInAppBrowserLauncher(launcher: AdnInAppBrowserLauncher?) = Unit

    override fun setMediaOptions(options: AdnNativeMediaOptions) = Unit

    override fun load(adMarkup: String) {
        Logger.e(TAG, NOT_INITIALIZED)
        // Both listeners are told, and any listener that was never set is skipped.
        fullscreenListener?.onAdLoadFailed(NOT_INITIALIZED)
        nativeListener?.onAdLoadFailed(NOT_INITIALIZED)
    }

    override fun isLoaded(): Boolean = false

    override fun show() {
        // The native listener is not called here, because the native interface reports only load
        // failures.
        fullscreenListener?.onAdError(NOT_INITIALIZED)
    }

    override fun getMediaView(): View? = null

    override fun destroy() = Unit

    private companion object {
        const val TAG = "NoOpAdHandler"
        /**
         * The same text goes to the log and to the listeners.
         */
        const val NOT_INITIALIZED = "The SDK is not initialized"
    }
}
