package io.adn.sdk.internal.domain.repository

import android.view.View

/** An ad measurement session: view, load and impression for one ad. */
internal interface AdMeasurementSessionProvider {
    fun startSession()
    fun registerAdSessionView(view: View)
    fun trackImpression()
    fun trackAdLoad()
    fun stopSession()
}
