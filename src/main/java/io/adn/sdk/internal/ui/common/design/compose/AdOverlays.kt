/*
 * Builds the fullscreen scene's overlay elements in Compose: a mute toggle, a call-to-action
 * label, a video progress bar, a privacy label, a delayed store card and a delayed close button.
 * Each lower-case builder takes its config and callbacks and returns a BoxScope lambda that pins
 * itself to a spot with Modifier.align. Clicks leave only through the callbacks passed in. The
 * store card and the close button each keep a remembered visibility flag, and a timer counted in
 * seconds switches that flag on.
 */
package io.adn.sdk.internal.ui.common.design.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.adn.sdk.internal.domain.model.ad.AdCloseConfig
import io.adn.sdk.internal.domain.model.ad.FullscreenAdSceneConfig
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.ui.fullscreen.model.PromotedAppUiState
import io.adn.sdk.internal.ui.utils.UIConstants
import kotlinx.coroutines.delay

/*
 * The fullscreen scene's overlays; each is placed in the scene's Box by invoking it there.
 */

private val labelStyle = TextStyle(color = Color.White, fontSize = 14.sp)

/**
 * A round mute toggle; dark while sound is on, grey while muted, shown only while [visible].
 */
@Composable
internal fun MuteButton(
    visible: Boolean,
    isMuted: Boolean,
    onMuteToggle: (Boolean) -> Unit,
    modifier: Modifier,
    size: Dp,
    color: Color,
) {
    // Returning before any composable call puts nothing in the layout, so no space is kept for a
    // hidden button.
    if (!visible) return
    Box(
        modifier = modifier
            .size(size)
            .background(if (isMuted) Color.Gray else color, CircleShape)
            .clickable { onMuteToggle(!isMuted) },
        contentAlignment = Alignment.Center,
    ) {
        // The label names the action a tap takes, which is the opposite of the current state: a
        // muted player shows "Unmute".
        BasicText(if (isMuted) "Unmute" else "Mute", style = TextStyle(color = Color.White, fontSize = 8.sp))
    }
}

/**
 * The button shows only while the element is enabled and the video is playing, so pausing hides
 * it. A tap passes the new value !isMuted to onClick, and the caller must feed it back as isMuted
 * before the colour and label change.
 */
internal fun muteButton(
    config: FullscreenAdSceneConfig.ElementConfig,
    isPlaying: Boolean,
    isMuted: Boolean,
    onClick: (Boolean) -> Unit,
): @Composable BoxScope.() -> Unit = {
    MuteButton(
        visible = config.enabled && isPlaying,
        isMuted = isMuted,
        onMuteToggle = onClick,
        modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
        size = UIConstants.FULLSCREEN_ICON_BUTTON_SIZE,
        color = UIConstants.NATIVE_ICON_BUTTON_COLOR,
    )
}

/**
 * Both the CTA and the store card use this label. The background and clickable come before the
 * padding, so the accent fills the padded area and the whole padded label takes taps.
 */
@Composable
private fun CtaLabel(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    BasicText(
        text = text,
        style = labelStyle,
        modifier = modifier
            .background(UIConstants.ACCENT_COLOR, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
    )
}

/**
 * With a promoted app, the app's name is appended to the configured text: text "Install" and name
 * "Demo" give "Install Demo". Without an app, the configured text is used alone.
 */
internal fun ctaButton(
    config: FullscreenAdSceneConfig.CtaConfig,
    promotedAppUiState: PromotedAppUiState?,
    onClick: () -> Unit,
): @Composable BoxScope.() -> Unit = {
    val text = promotedAppUiState?.let { "${config.text} ${it.name}" } ?: config.text
    CtaLabel(text, onClick, Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 24.dp))
}

/**
 * The filled share is position over duration, clamped to 0..1. A position of 15 with a duration of
 * 30 gives 0.5. A null progress, or a duration of zero or less, gives 0, which also avoids a
 * division by zero.
 */
internal fun videoProgressBar(
    config: FullscreenAdSceneConfig.ElementConfig,
    isPlaying: Boolean,
    progress: PlaybackProgress?,
): @Composable BoxScope.() -> Unit = {
    val fraction = progress?.takeIf { it.duration > 0 }
        ?.let { (it.currentPosition.toFloat() / it.duration).coerceIn(0f, 1f) } ?: 0f
    Box(
        Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(4.dp)
            .background(Color.DarkGray),
    ) {
        // The inner Box fills that fraction of the outer width, and the dark outer bar shows as
        // the unfilled track.
        Box(
            Modifier
                .fillMaxWidth(fraction)
                .height(4.dp)
                .background(if (isPlaying) UIConstants.ACCENT_COLOR else Color.LightGray),
        )
    }
}

/**
 * Padding comes both before and after the background. The outer 16/24 dp keeps the label off the
 * corner, and the inner 6 dp pads the text inside the tinted, clickable area.
 */
internal fun privacyButton(
    config: FullscreenAdSceneConfig.ElementConfig,
    onPrivacyClick: () -> Unit,
): @Composable BoxScope.() -> Unit = {
    BasicText(
        text = "Privacy",
        style = labelStyle,
        modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(start = 16.dp, bottom = 24.dp)
            .background(UIConstants.NATIVE_ICON_BUTTON_COLOR, RoundedCornerShape(4.dp))
            .clickable(onClick = onPrivacyClick)
            .padding(6.dp),
    )
}

/**
 * A card for the promoted app that appears [delay] seconds in; a dismissable one has a close mark.
 */
internal fun storeOverlay(
    delay: Long,
    dismissable: Boolean,
    onClick: () -> Unit,
    promotedAppUiState: PromotedAppUiState,
    ctaConfig: FullscreenAdSceneConfig.CtaConfig,
): @Composable BoxScope.() -> Unit = {
    var visible by remember { mutableStateOf(delay <= 0) }
    LaunchedEffect(delay) {
        // delay is given in seconds and delay() takes milliseconds, hence the factor: 3 waits 3000
        // ms. A value of zero or less returns at once, and in that case visible already started
        // true. The effect is keyed on delay, so only a new value restarts the wait.
        delay(delay * 1000)
        // Setting the remembered state recomposes the lambda with the card shown.
        visible = true
    }
    if (visible) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .background(Color(0xEE303030), RoundedCornerShape(12.dp))
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (dismissable) {
                // Tapping X sets visible to false. The effect has already finished, so the card
                // stays hidden unless delay changes.
                BasicText("X", style = labelStyle, modifier = Modifier.align(Alignment.End).clickable { visible = false })
            }
            BasicText(promotedAppUiState.name, style = TextStyle(color = Color.White, fontSize = 18.sp))
            // When rating is null, the rating line is left out.
            promotedAppUiState.rating?.let { BasicText("Rating $it / 5", style = labelStyle) }
            // The card's CTA shows the configured text alone, without the app name that ctaButton
            // appends.
            CtaLabel(ctaConfig.text, onClick, Modifier.padding(top = 12.dp))
        }
    }
}

/**
 * The close icon, shown [AdCloseConfig.delay] seconds in; a close text beside it, when there is
 * one, counts as a click on the ad.
 */
internal fun closeButton(
    config: AdCloseConfig,
    onClick: () -> Unit,
    icon: Int,
    onElementClick: () -> Unit,
    closeButtonText: String,
): @Composable BoxScope.() -> Unit = {
    var visible by remember { mutableStateOf(config.delay <= 0) }
    LaunchedEffect(config.delay) {
        // This is the same seconds-to-milliseconds wait as the store card, keyed on config.delay.
        // Nothing here hides the button again once it is shown.
        delay(config.delay * 1000)
        visible = true
    }
    if (visible) {
        Row(Modifier.align(Alignment.TopEnd).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // A blank or empty text leaves only the icon. A tap on the text goes to onElementClick
            // and not to onClick, so it does not close the ad.
            if (closeButtonText.isNotBlank()) {
                BasicText(closeButtonText, style = labelStyle, modifier = Modifier.clickable(onClick = onElementClick).padding(8.dp))
            }
            // icon is a drawable resource id, and only a tap on this image calls onClick.
            Image(
                painter = painterResource(icon),
                contentDescription = "Close",
                modifier = Modifier
                    .size(UIConstants.FULLSCREEN_ICON_BUTTON_SIZE)
                    .background(UIConstants.NATIVE_ICON_BUTTON_COLOR, CircleShape)
                    .clickable(onClick = onClick),
            )
        }
    }
}
