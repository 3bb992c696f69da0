package io.adn.sdk.internal.domain.management

import android.app.Activity
import android.content.Context

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.internal.di.modules.bidTokenHandler
import io.adn.sdk.internal.di.modules.getPublisherSignalsRepository
import io.adn.sdk.internal.di.modules.getSdkConfigsRepository
import io.adn.sdk.internal.di.modules.logSdkDebugInfoUseCase
import io.adn.sdk.internal.domain.handler.NoOpAdHandler
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback
import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.AdnInitializationCallback
import io.adn.sdk.publisher.AdnMediationType
import io.adn.sdk.publisher.AdnNativeAd
import io.adn.sdk.publisher.AdnNativeAdListener
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

/**
 * A singleton object responsible for managing the lifecycle and state of the SDK.
 * This object can be used to load different ad types.
 */
object SdkManager {

    // Internal state used for initialization and bid token handling.
    private val sdkInitializer = SdkInitializer()

    /**
     * Initializes the SDK with the provided context and initializationCallback.
     */
    fun initialize(context: Context, initializationCallback: AdnInitializationCallback) {
        // Initialization state lives in the single shared initializer, so every entry point below
        // sees the same state.
        sdkInitializer.initialize(context, initializationCallback)
    }

    /**
     * Checks if the SDK is initialized.
     *
     * @return `true` if the SDK is initialized; `false` otherwise.
     */
    fun isInitialized() = sdkInitializer.isInitialized()

    /**
     * Returns the version of the SDK.
     */
    fun sdkVersion(): String = "4.28.3"

    /**
     * Requests a bid token for the given placement.
     */
    fun getBidToken(placement: AdnAdPlacement, callback: AdnBidTokenCallback) {
        // A new handler is built on every call, each given the shared initializer so it can check
        // or wait on initialization state itself.
        bidTokenHandler(placement, callback, sdkInitializer).fetch()
    }

    /**
     * Sets publisher signals from a JSON string.
     *
     * @param jsonString A JSON string containing key-value signals.
     */
    fun setPublisherSignals(jsonString: String) {
        // Both overloads write to the same repository, so whichever call comes last decides the
        // stored signals.
        getPublisherSignalsRepository().setSignalsJson(jsonString)
    }

    /**
     * Sets publisher signals from a map.
     *
     * @param params Key-value signal pairs.
     */
    fun setPublisherSignals(params: Map<String, Any>) {
        getPublisherSignalsRepository().setSignals(params)
    }

    /**
     * Returns SDK debug information for the current initialization state.
     */
    fun logSdkDebugInfo() = logSdkDebugInfoUseCase().invoke(isInitialized())

    /**
     * Returns a fullscreen ad instance to be displayed by the publisher.
     * It assigns the listener and routes to [NoOpAdHandler] if the SDK is not initialized.
     */
    fun getFullscreenAdInstance(
        adPlacement: AdnAdPlacement,
        activity: Activity,
        listener: AdnFullscreenAdListener
    ): AdnFullscreenAd {
        // The initialization check happens once, at creation; an instance returned before
        // initialization stays a NoOpAdHandler even if the SDK initializes later.
        val adInstance = if (isInitialized()) {
            sdkComponents().fullscreenAd(activity, adPlacement)
        } else {
            NoOpAdHandler()
        }

        // The listener is set on both branches, so callers get callbacks from the no-op handler
        // too.
        adInstance.setListener(listener)
        return adInstance
    }


    /**
     * Returns an ad instance to be displayed natively by the publisher.
     * It assigns the listener and routes to [NoOpAdHandler] if the SDK is not initialized.
     * Native placement is not set here.
     */
    fun getNativeAdInstance(
        activity: Activity,
        listener: AdnNativeAdListener,
        inAppBrowserLauncher: AdnInAppBrowserLauncher?
    ): AdnNativeAd {
        val adInstance = if (isInitialized()) {
            // Unlike the fullscreen path, no placement is passed here; the caller must supply it
            // to the returned instance.
            sdkComponents().nativeAd(activity)
        } else {
            NoOpAdHandler()
        }
        adInstance.setListener(listener)
        // A null launcher is passed through unchanged; what the instance does with null is left to
        // it.
        adInstance.setInAppBrowserLauncher(inAppBrowserLauncher)
        return adInstance
    }

    /** Enables or disables Adn verbose logs. */
    fun setIsVerbose(isVerbose: Boolean) = Logger.setVerbose(isVerbose)

    /** Enables or disables Adn test mode. */
    fun setTestMode(testing: Boolean) = getSdkConfigsRepository().setTestMode(testing)

    /** Enables or disables global mute for ads. */
    fun setAdsMuted(muted: Boolean) = getSdkConfigsRepository().setAdsMuted(muted)

    /** Sets the mediation type used for mediation. */
    fun setMediationType(mediationType: AdnMediationType) =
        getSdkConfigsRepository().setMediationType(mediationType)

    /** Sets a custom SDK parameter. */
    fun setSdkParameter(key: String, value: Any) =
        getSdkConfigsRepository().setParameter(key, value)
}
