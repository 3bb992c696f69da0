package io.adn.sdk.internal.ui.common.design.compose

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import io.adn.sdk.internal.domain.repository.AdVideoPlayer as VideoPlayer

/**
 * Shows the player that [playerGenerator] creates, once per [uuid]; it plays while
 * [playAutomatically] holds and follows [isMuted]. Leaving composition releases the player, or only
 * pauses it when [releaseOnDispose] is false so that a shared player lives on.
 */
@Composable
internal fun AdVideoPlayer(
    modifier: Modifier,
    uuid: String,
    playerGenerator: () -> VideoPlayer,
    playAutomatically: Boolean,
    isMuted: Boolean,
    releaseOnDispose: Boolean = true,
) {
    // One player per uuid. A new uuid disposes the old player through the effect below.
    val player = remember(uuid) { playerGenerator() }
    // A view can have only one parent, so a player view still held by another layout is detached
    // first.
    AndroidView(
        factory = { player.playerView.apply { (parent as? ViewGroup)?.removeView(this) } },
        modifier = modifier,
    )
    LaunchedEffect(player, isMuted) { player.setMute(isMuted) }
    // Keyed on the player as well, so a new player gets the current mute and play state applied.
    LaunchedEffect(player, playAutomatically) { if (playAutomatically) player.play() else player.pause() }
    DisposableEffect(player) {
        onDispose { if (releaseOnDispose) player.release() else player.pause() }
    }
}
