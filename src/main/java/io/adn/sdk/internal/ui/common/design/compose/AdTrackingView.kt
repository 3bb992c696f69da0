package io.adn.sdk.internal.ui.common.design.compose

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * An empty view over the ad's area that reports when it is attached to a window and detached; the
 * view is what visibility and measurement track.
 */
@Composable
internal fun AdTrackingView(
    uuid: String,
    modifier: Modifier,
    onAttached: (View) -> Unit,
    onDetached: () -> Unit,
) = key(uuid) {
    // key(uuid) makes a new view for a new ad. The listener keeps the callbacks from when the view
    // was made, so newer lambdas under the same uuid are not used.
    AndroidView(
        factory = { context ->
            View(context).apply {
                addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(view: View) = onAttached(view)
                    override fun onViewDetachedFromWindow(view: View) = onDetached()
                })
            }
        },
        modifier = modifier,
    )
}
