/*
 * Loads a native ad on a coroutine scope and serves its media as a Compose view. load parses the
 * markup, tries to open a measurement session and builds the media asset on the IO dispatcher. It
 * then picks a video or image view model, registers this handler as that model's callbacks and
 * applies the current media options. getMediaView wraps the view model in one ComposeView and
 * returns that same view on later calls. The view model reports render, click and error through
 * the Callbacks methods, which forward them to the publisher's listener and open the click URL.
 * destroy drops the view model and the view and cancels the scope.
 */
package io.adn.sdk.internal.ui.nativead

import android.app.Activity
import android.view.View
import androidx.compose.ui.platform.ComposeView
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.common.utils.openClickUrl
import io.adn.sdk.internal.di.SdkComponents
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.AdMarkup
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.model.ad.FileResource
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.repository.AdVideoTracker
import io.adn.sdk.internal.thirdparty.omsdk.VideoAdMeasurementController
import io.adn.sdk.internal.thirdparty.omsdk.omid.OmidNativeSessionProvider
import io.adn.sdk.internal.ui.nativead.compose.NativeAdMediaContent
import io.adn.sdk.publisher.AdnNativeAd
import io.adn.sdk.publisher.AdnNativeAdListener
import io.adn.sdk.publisher.AdnNativeMediaOptions
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A native ad: load reads the markup into the media's view model, with its measurement session;
 * the media view shows it through [NativeAdMediaContent].
 */
internal class NativeAdHandler(
    private val activity: Activity,
    private val components: SdkComponents,
    private val scope: CoroutineScope = MainScope(),
) : AdnNativeAd, NativeMediaViewModel.Callbacks {
    private var listener: AdnNativeAdListener? = null
    private var inAppBrowserLauncher: AdnInAppBrowserLauncher? = null
    /**
     * The options are kept so that options set before load still reach the view model once it
     * exists.
     */
    private var mediaOptions = AdnNativeMediaOptions()
    private var clickUrl: String? = null
    private var viewModel: NativeMediaViewModel? = null
    private var mediaView: View? = null

    override fun setListener(listener: AdnNativeAdListener?) {
        this.listener = listener
    }

    override fun setInAppBrowserLauncher(launcher: AdnInAppBrowserLauncher?) {
        inAppBrowserLauncher = launcher
    }

    override fun setMediaOptions(options: AdnNativeMediaOptions) {
        mediaOptions = options
        // Before a load succeeds, this only stores the options.
        viewModel?.applyMediaOptions(options)
    }

    /**
     * An image given only by URL is downloaded first. A measurement session that can't be made is
     * logged, and the ad shows unmeasured.
     */
    override fun load(adMarkup: String) {
        // With the default MainScope, parsing and the handler's fields run on the main thread, and
        // only the session and asset work moves to IO.
        scope.launch {
            runCatching {
                val markup = AdMarkup.parse(adMarkup)
                val sessionProvider = OmidNativeSessionProvider(components.storageRepository)
                val asset = withContext(Dispatchers.IO) {
                    // A session failure is caught and logged on its own, so it never fails the
                    // load. The same provider still goes into the measurement controller.
                    runCatching { sessionProvider.createNativeAdSession(markup.verificationResources) }
                        .onFailure { Logger.e(TAG, "Measurement session failed: ${it.message}") }
                    // For an image with no local path, this downloads the file and blocks the IO
                    // thread. A download failure, or a missing media URL, throws and fails the
                    // whole load.
                    markup.toAsset()
                }
                clickUrl = markup.clickUrl
                createViewModel(asset, VideoAdMeasurementController(sessionProvider))
            }.onSuccess {
                // Callbacks and options are attached only on success, so a failed load leaves any
                // earlier view model in place.
                viewModel = it.apply {
                    callbacks = this@NativeAdHandler
                    applyMediaOptions(mediaOptions)
                }
                listener?.onAdLoaded()
            }.onFailure {
                Logger.e(TAG, "Load failed: ${it.message}")
                listener?.onAdLoadFailed(it.message ?: "Load failed")
            }
        }
    }

    override fun getMediaView(): View? {
        // This returns null until a load succeeds.
        val model = viewModel ?: return null
        // The view is built on the first call and cached, and destroy clears the cache.
        return mediaView ?: ComposeView(activity).apply {
            setContent { NativeAdMediaContent(model, onClicked = model::onClicked) }
        }.also { mediaView = it }
    }

    override fun destroy() {
        viewModel?.destroy()
        viewModel = null
        mediaView = null
        // Cancelling the scope stops any load still running, so its listener calls never come. A
        // later load's launch on this cancelled scope does not run.
        scope.cancel()
    }

    override fun onMediaRendered() {
        listener?.onMediaRendered()
    }

    /**
     * The click data is only logged here. The click URL opens through openClickUrl, which is given
     * the in-app browser launcher when one was set.
     */
    override fun onMediaClicked(clickData: ClickData) {
        Logger.d(TAG, "click $clickData")
        listener?.onAdClicked()
        clickUrl?.let { activity.openClickUrl(it, inAppBrowserLauncher) }
    }

    override fun onMediaError(message: String) {
        listener?.onAdError(message)
    }

    private fun AdMarkup.toAsset(): NativeAdAsset.Media = when (type) {
        // A video with no local file streams from its URL.
        AdMarkup.TYPE_VIDEO -> NativeAdAsset.Media.Video(
            uuid,
            mediaUrl,
            mediaFilePath?.let { FileResource.Local(it) } ?: FileResource.Streaming,
        )
        AdMarkup.TYPE_IMAGE -> NativeAdAsset.Media.Image(
            uuid,
            mediaUrl,
            FileResource.Local(mediaFilePath ?: components.storageRepository.getCachedFile(mediaUrl!!, "$uuid.image").path),
        )
        else -> throw IllegalArgumentException("Unsupported native ad type $type")
    }

    /**
     * Both kinds share the measurement controller built from this load's session provider, and
     * each gets its own DiagnosticReporter.
     */
    private fun createViewModel(asset: NativeAdAsset.Media, measurementController: VideoAdMeasurementController) =
        when (asset) {
            is NativeAdAsset.Media.Video -> NativeVideoMediaViewModel(
                asset,
                components.adVideoPlayerFactory,
                AdVideoTracker(asset.uuid),
                measurementController,
                DiagnosticReporter(),
            )
            is NativeAdAsset.Media.Image -> NativeImageMediaViewModel(asset, measurementController, DiagnosticReporter())
        }

    private companion object {
        const val TAG = "NativeAd"
    }
}
