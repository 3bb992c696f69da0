/*
 * Holds what native media share. Attaching a view starts visibility tracking and measurement on
 * it. Rendering outcomes go into the diagnostic show report for the asset's uuid. Render, click
 * and error events are relayed to whichever Callbacks is set at that moment. A render is reported
 * at most once per instance. Detaching only stops the tracker, while destroy releases both the
 * tracker and measurement.
 */
package io.adn.sdk.internal.ui.nativead

import android.view.View
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.common.model.Destroyable
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.ClickData
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.thirdparty.omsdk.VideoAdMeasurementController
import io.adn.sdk.internal.ui.nativead.mapper.mapToClickTrackingData
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker
import io.adn.sdk.publisher.AdnClickElement
import io.adn.sdk.publisher.AdnNativeMediaOptions

/**
 * What native video and image media share: visibility tracking, measurement, rendering state and
 * the events the ad hears of.
 */
internal abstract class NativeMediaViewModel(
    asset: NativeAdAsset.Media,
    private val visibilityTracker: ViewVisibilityTracker,
    private val adMeasurementController: VideoAdMeasurementController,
    diagnosticReporter: DiagnosticReporter,
) : Destroyable {

    interface Callbacks {
        fun onMediaRendered()
        fun onMediaClicked(clickData: ClickData)
        fun onMediaError(message: String)
    }

    /**
     * Set by the owner after construction. While it is null, every event is dropped rather than
     * queued.
     */
    var callbacks: Callbacks? = null

    protected val diagnosticAdShow = diagnosticReporter.adShow(asset.uuid)
    /**
     * Only ever set to true, so a later render of the same instance tracks no second impression.
     */
    private var renderedNotified = false

    open fun applyMediaOptions(options: AdnNativeMediaOptions) = Unit

    /**
     * Subclasses override this to act on visibility; the base only logs. Reports come from the
     * tracker started in onViewAttached.
     */
    open fun onViewVisibilityChanged(visiblePercent: Float) {
        Logger.d(TAG, "visible $visiblePercent")
    }

    protected fun setRenderingState(state: RenderingState) {
        diagnosticAdShow.updateRenderingState(state)
    }

    /** The media is on screen: the impression is tracked and the ad told, once. */
    protected fun notifyMediaRendered() {
        if (renderedNotified) return
        renderedNotified = true
        adMeasurementController.trackImpression()
        callbacks?.onMediaRendered()
    }

    open fun onClicked() {
        callbacks?.onMediaClicked(mapToClickTrackingData(AdnClickElement.MainMedia))
    }

    /**
     * The bound reference sends each report through the possibly overridden
     * onViewVisibilityChanged, so subclasses receive it without registering anything.
     */
    fun onViewAttached(view: View) {
        visibilityTracker.start(view, ::onViewVisibilityChanged)
        adMeasurementController.onViewAttached(view)
    }

    fun onViewDetached() = visibilityTracker.stop()

    fun onError(message: String) {
        setRenderingState(RenderingState.Failure)
        callbacks?.onMediaError(message)
    }

    override fun destroy() {
        visibilityTracker.destroy()
        adMeasurementController.stop()
    }

    private companion object {
        const val TAG = "NativeMedia"
    }
}
