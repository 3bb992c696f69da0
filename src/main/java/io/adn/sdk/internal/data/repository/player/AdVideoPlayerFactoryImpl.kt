/*
 * Turns a PlayerSource into a concrete AdVideoPlayer. Local sources become SimplifiedExoPlayerImpl
 * reading a file path. Streaming sources become StreamingExoPlayerImpl, which also gets a
 * PlayerBufferingTracker. Both paths build a fresh AdVideoPlayerConfig and ProgressTracker from
 * the same arguments and hand over the shared player and view factories. onBufferingUpdate is used
 * only on the streaming path and is dropped for local files.
 */
package io.adn.sdk.internal.data.repository.player

import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoPlayer
import io.adn.sdk.internal.domain.repository.AdVideoPlayerFactory
import io.adn.sdk.publisher.AdnMediaScaleMode

internal class AdVideoPlayerFactoryImpl(
    private val playerFactory: PlayerFactory,
    private val playerViewFactory: PlayerViewFactory,
) : AdVideoPlayerFactory {
    /**
     * The when is used as an expression with no else branch, so it must cover every PlayerSource
     * subtype. Adding a new subtype will not compile until a branch is added here. Every caller
     * must supply onBufferingUpdate even when the source is local and the callback is never
     * invoked.
     */
    override fun createVideoPlayer(
        source: PlayerSource,
        playbackPosition: Long,
        loopPlayback: Boolean,
        scaleMode: AdnMediaScaleMode,
        useTextureSurface: Boolean,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (VideoState) -> Unit,
        onBufferingUpdate: (Double) -> Unit,
        onProgressChanged: ((PlaybackProgress) -> Unit)?,
        onError: (String) -> Unit,
    ): AdVideoPlayer =
        when (source) {
            is PlayerSource.Local ->
                createVideoPlayer(
                    filePath = source.filePath,
                    playbackPosition = playbackPosition,
                    loopPlayback = loopPlayback,
                    scaleMode = scaleMode,
                    useTextureSurface = useTextureSurface,
                    onFirstFrameRendered = onFirstFrameRendered,
                    onPlayerStateChanged = onPlayerStateChanged,
                    onProgressChanged = onProgressChanged,
                    onError = onError,
                )
            is PlayerSource.Streaming ->
                createStreamingVideoPlayer(
                    videoUrl = source.url,
                    playbackPosition = playbackPosition,
                    loopPlayback = loopPlayback,
                    scaleMode = scaleMode,
                    useTextureSurface = useTextureSurface,
                    onFirstFrameRendered = onFirstFrameRendered,
                    onPlayerStateChanged = onPlayerStateChanged,
                    onBufferingUpdate = onBufferingUpdate,
                    onProgressChanged = onProgressChanged,
                    onError = onError,
                )
        }

    /**
     * Differs from the local builder only in taking a URL and wiring buffering updates. Progress
     * is still reported through a ProgressTracker.
     */
    private fun createStreamingVideoPlayer(
        videoUrl: String,
        playbackPosition: Long,
        loopPlayback: Boolean,
        scaleMode: AdnMediaScaleMode,
        useTextureSurface: Boolean,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (VideoState) -> Unit,
        onBufferingUpdate: (Double) -> Unit,
        onProgressChanged: ((PlaybackProgress) -> Unit)?,
        onError: (String) -> Unit,
    ): AdVideoPlayer {
        val config =
            AdVideoPlayerConfig(
                uri = videoUrl,
                playbackPosition = playbackPosition,
                loopPlayback = loopPlayback,
                scaleMode = scaleMode,
                useTextureSurface = useTextureSurface,
                onFirstFrameRendered = onFirstFrameRendered,
                onPlayerStateChanged = onPlayerStateChanged,
                onError = onError,
            )
        // Each player gets its own tracker, so progress state is not shared between players.
        // onProgressChanged may be null when the caller does not want progress reports.
        val progressTracker =
            ProgressTracker(
                onProgressChanged = onProgressChanged,
            )

        // The buffering tracker is created inline and owned by this player alone, and it forwards
        // buffering updates as Double values to the caller's callback.
        return StreamingExoPlayerImpl(config, playerFactory, playerViewFactory, progressTracker, PlayerBufferingTracker(onBufferingUpdate))
    }

    /**
     * Handles local playback. The file path is stored in the config's uri field unchanged, and no
     * buffering tracker is created.
     */
    private fun createVideoPlayer(
        filePath: String,
        playbackPosition: Long,
        loopPlayback: Boolean,
        scaleMode: AdnMediaScaleMode,
        useTextureSurface: Boolean,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (VideoState) -> Unit,
        onProgressChanged: ((PlaybackProgress) -> Unit)?,
        onError: (String) -> Unit,
    ): AdVideoPlayer {
        val config =
            AdVideoPlayerConfig(
                uri = filePath,
                playbackPosition = playbackPosition,
                loopPlayback = loopPlayback,
                scaleMode = scaleMode,
                useTextureSurface = useTextureSurface,
                onFirstFrameRendered = onFirstFrameRendered,
                onPlayerStateChanged = onPlayerStateChanged,
                onError = onError,
            )
        val progressTracker =
            ProgressTracker(
                onProgressChanged = onProgressChanged,
            )

        // Receives the same player and view factories as the streaming variant, so both kinds of
        // player are built from one shared set of factories.
        return SimplifiedExoPlayerImpl(config, playerFactory, playerViewFactory, progressTracker)
    }
}
