/*
 * Drives the image media of a native ad. The UI state comes once from the asset. When the image
 * reports that it has been drawn, the shared base records success in diagnostics and reports the
 * render.
 */
package io.adn.sdk.internal.ui.nativead

import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ui.RenderingState
import io.adn.sdk.internal.thirdparty.omsdk.VideoAdMeasurementController
import io.adn.sdk.internal.ui.nativead.mapper.mapToNativeAdImageUiState
import io.adn.sdk.internal.ui.nativead.state.NativeAdImageUiState
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A native ad's image media. */
internal class NativeImageMediaViewModel(
    asset: NativeAdAsset.Media.Image,
    adMeasurementController: VideoAdMeasurementController,
    diagnosticReporter: DiagnosticReporter,
    visibilityTracker: ViewVisibilityTracker = ViewVisibilityTracker(),
) : NativeMediaViewModel(asset, visibilityTracker, adMeasurementController, diagnosticReporter) {
    /**
     * Built once from the asset and never updated, because no reference to the mutable flow is
     * kept. The UI can only observe it.
     */
    val uiState: StateFlow<NativeAdImageUiState> = MutableStateFlow(mapToNativeAdImageUiState(asset)).asStateFlow()

    /**
     * Success is recorded before the notification, so diagnostics see it on every call. The base
     * still tracks the impression and fires the callback only on the first call.
     */
    fun onImageRendered() {
        setRenderingState(RenderingState.Success)
        notifyMediaRendered()
    }
}
