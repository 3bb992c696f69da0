/*
 * Loads and shows a fullscreen video ad for the publisher. load parses the markup, keeps it and
 * builds the scene's starting state. show registers this handler in a companion map under the ad's
 * uuid and then starts FullscreenAdActivity with that uuid as an extra. The activity finds the
 * handler through showing() and asks it for a view model, whose finish lambda removes the map
 * entry. The listener and the in-app browser launcher are read when the view model is made, so
 * setting them later does not reach a scene that is already open.
 */
package io.adn.sdk.internal.ui.fullscreen

import android.app.Activity
import android.content.Intent
import io.adn.sdk.R
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.common.utils.openClickUrl
import io.adn.sdk.internal.di.SdkComponents
import io.adn.sdk.internal.di.modules.getSdkConfigsRepository
import io.adn.sdk.internal.domain.model.ad.AdCloseConfig
import io.adn.sdk.internal.domain.model.ad.AdMarkup
import io.adn.sdk.internal.domain.model.ad.FullscreenAdSceneConfig
import io.adn.sdk.internal.ui.fullscreen.model.FullscreenAdSceneUiState
import io.adn.sdk.internal.ui.fullscreen.model.PromotedAppUiState
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

/**
 * A fullscreen video ad: load reads the markup into the scene's state, show opens
 * [FullscreenAdActivity] on it.
 */
internal class FullscreenAdHandler(
    private val activity: Activity,
    private val placement: AdnAdPlacement,
    private val components: SdkComponents,
) : AdnFullscreenAd {
    private var listener: AdnFullscreenAdListener? = null
    private var inAppBrowserLauncher: AdnInAppBrowserLauncher? = null
    private var markup: AdMarkup? = null
    private var uiState: FullscreenAdSceneUiState.Video? = null

    override fun setListener(listener: AdnFullscreenAdListener?) {
        this.listener = listener
    }

    override fun setInAppBrowserLauncher(launcher: AdnInAppBrowserLauncher?) {
        inAppBrowserLauncher = launcher
    }

    /**
     * Parsing, the type check and the state mapping all run inside one runCatching. Any throw,
     * including one for a type that is not video, reports onAdLoadFailed and leaves any markup and
     * state loaded earlier as they were.
     */
    override fun load(adMarkup: String) {
        runCatching {
            val parsed = AdMarkup.parse(adMarkup)
            require(parsed.type == AdMarkup.TYPE_VIDEO) { "Unsupported fullscreen ad type ${parsed.type}" }
            // The mute flag comes from the SDK's ads-muted setting at load time, not at show time.
            parsed to parsed.toVideoUiState(getSdkConfigsRepository().adsMuted)
        }.onSuccess { (parsed, state) ->
            markup = parsed
            uiState = state
            Logger.d(TAG, "$placement ad ${parsed.uuid} loaded")
            listener?.onAdLoaded()
        }.onFailure {
            Logger.e(TAG, "Load failed: ${it.message}")
            listener?.onAdLoadFailed(it.message ?: "Load failed")
        }
    }

    /**
     * The ad counts as loaded once the state is set. Nothing in this handler clears the state, so
     * show can run again after a first show.
     */
    override fun isLoaded(): Boolean = uiState != null

    override fun show() {
        // Without a loaded state, show reports an error to the listener and does not start the
        // activity.
        val state = uiState ?: return run { listener?.onAdError("The ad is not loaded") }
        // The entry must be in place before the activity starts, because its onCreate finishes at
        // once when showing() finds no handler for the uuid.
        showing[state.uuid] = this
        activity.startActivity(
            Intent(activity, FullscreenAdActivity::class.java).putExtra(FullscreenAdActivity.EXTRA_AD_UUID, state.uuid)
        )
    }

    /** The scene's view model, for the activity that shows it. */
    fun createViewModel(adActivity: Activity): FullscreenVideoSceneViewModel {
        // This throws IllegalStateException when nothing is loaded. The activity reaches this call
        // only through a handler that show put in the map, and show requires a state.
        val state = checkNotNull(uiState)
        return FullscreenVideoSceneViewModel(
            initialState = state,
            videoPlayerFactory = components.adVideoPlayerFactory,
            clickUrl = markup?.clickUrl,
            privacyUrl = markup?.privacyUrl,
            listener = listener,
            openUrl = { adActivity.openClickUrl(it, inAppBrowserLauncher) },
            finish = {
                showing.remove(state.uuid)
                adActivity.finish()
            },
        )
    }

    /**
     * Maps the markup's elements to the scene. The close delay defaults to 0 seconds and the CTA
     * text to "Install". The store card defaults to a delay of 0 and to dismissable. Each
     * element's enabled flag comes from isEnabled on that element's name.
     */
    private fun AdMarkup.toVideoUiState(isMute: Boolean): FullscreenAdSceneUiState.Video {
        val cta = element("cta")
        val store = element("store")
        val close = element("close")
        return FullscreenAdSceneUiState.Video(
            uuid = uuid,
            promotedAppUiState = promotedAppName?.let { PromotedAppUiState(it, promotedAppRating) },
            effectiveCloseConfig = AdCloseConfig(close.optLong("delay", 0)),
            effectiveCloseIcon = R.drawable.adn_close_icon,
            closeButtonText = close.optString("text"),
            isRedirectionEnabled = isRedirectionEnabled,
            filePath = mediaFilePath,
            videoUrl = mediaUrl,
            isMute = isMute,
            config = FullscreenAdSceneConfig.Video(
                muteConfig = FullscreenAdSceneConfig.ElementConfig(isEnabled("mute")),
                ctaConfig = FullscreenAdSceneConfig.CtaConfig(isEnabled("cta"), cta.optString("text", "Install")),
                progressConfig = FullscreenAdSceneConfig.ElementConfig(isEnabled("progress")),
                privacyConfig = FullscreenAdSceneConfig.ElementConfig(isEnabled("privacy")),
                storeConfig = FullscreenAdSceneConfig.StoreConfig(
                    isEnabled("store"),
                    store.optLong("delay", 0),
                    store.optBoolean("dismissable", true),
                ),
            ),
        )
    }

    companion object {
        private const val TAG = "FullscreenAd"
        /**
         * The map is keyed by ad uuid and read from the activity. A handler stays referenced here
         * until its scene's finish runs.
         */
        private val showing = mutableMapOf<String, FullscreenAdHandler>()

        /**
         * A null or unknown uuid gives null.
         */
        fun showing(uuid: String?): FullscreenAdHandler? = showing[uuid]
    }
}
