package io.adn.sdk.internal.ui.fullscreen

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import io.adn.sdk.internal.ui.fullscreen.compose.FullscreenAdVideoScreen

/**
 * Shows a loaded fullscreen ad's scene; it finishes at once when the ad is not being shown.
 */
internal class FullscreenAdActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no registered handler, for example a missing extra or an activity recreated after
        // the process died, there is nothing to show, so the activity finishes.
        val handler = FullscreenAdHandler.showing(intent.getStringExtra(EXTRA_AD_UUID)) ?: return finish()
        val viewModel = handler.createViewModel(this)
        setContent { FullscreenAdVideoScreen(viewModel, autoPlay = true) }
    }

    companion object {
        const val EXTRA_AD_UUID = "io.adn.sdk.AD_UUID"
    }
}
