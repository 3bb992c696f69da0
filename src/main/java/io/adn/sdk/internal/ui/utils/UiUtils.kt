package io.adn.sdk.internal.ui.utils

import android.graphics.Rect
import android.view.View
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import io.adn.sdk.publisher.AdnClickElement

internal object UIConstants {
    val NATIVE_ICON_BUTTON_SIZE = 36.dp
    val NATIVE_ICON_BUTTON_COLOR = Color(0xCC202020)
    val FULLSCREEN_ICON_BUTTON_SIZE = 40.dp
    val ACCENT_COLOR = Color(0xFF1E88E5)
}

internal enum class TrackerState { None, Active, Destroyed }

/**
 * Reports each tap on the element with its position in pixels.
 */
internal fun Modifier.clickWithCoordinates(
    element: AdnClickElement,
    onClick: (AdnClickElement, Float, Float) -> Unit,
): Modifier = pointerInput(element) {
    // The pointer input is keyed on the element, so tap detection restarts only when the element
    // changes. The offset is in pixels, relative to the modified element.
    detectTapGestures { offset -> onClick(element, offset.x, offset.y) }
}

/**
 * The share of the view on screen, from 0 to 1; 0 when it is not shown or has no size.
 */
internal fun View.getVisiblePercent(): Float {
    // Zero width or height returns early, which keeps the division below from dividing by zero.
    if (!isShown || width == 0 || height == 0) return 0f
    val visible = Rect()
    if (!getGlobalVisibleRect(visible)) return 0f
    // For example, a 100×200 view with a visible rect of 100×50 gives 5000 / 20000 = 0.25.
    return (visible.width().toFloat() * visible.height()) / (width.toFloat() * height)
}

/**
 * A throwable without a message falls back to fixed text, so the result is never null.
 */
internal fun AsyncImagePainter.State.Error.message(): String =
    result.throwable.message ?: "The image could not be loaded"
