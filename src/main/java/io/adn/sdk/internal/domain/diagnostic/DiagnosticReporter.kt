package io.adn.sdk.internal.domain.diagnostic

import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.domain.model.ui.RenderingState

/**
 * Gathers what happens while an ad shows, for debugging through the SDK's verbose log.
 */
internal class DiagnosticReporter {

    /**
     * A new object per show, tagging each log line with that ad's uuid.
     */
    fun adShow(uuid: String) = AdShow(uuid)

    class AdShow(private val uuid: String) {
        fun updateBufferingPosition(positionSec: Double) {
            Logger.d(TAG, "$uuid buffered ${positionSec}s")
        }

        fun updateRenderingState(state: RenderingState) {
            Logger.d(TAG, "$uuid rendering $state")
        }
    }

    private companion object {
        const val TAG = "AdnDiagnostics"
    }
}
