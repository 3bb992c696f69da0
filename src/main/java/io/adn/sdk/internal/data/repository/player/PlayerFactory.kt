/*
 * Builds ExoPlayer instances for ad video in two ways. createPlayer reads the URI through a plain
 * DefaultDataSource and uses ExoPlayer's default buffering. createStreamingPlayer reads through
 * the injected cache data source factory and uses a load control tuned by the companion constants.
 * Both follow the same steps: set audio attributes with focus handling off, set the media and the
 * repeat mode, set playWhenReady, prepare, then seek if asked. The returned player is therefore
 * already preparing, and the caller owns it and must release it.
 */
package io.adn.sdk.internal.data.repository.player

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultDataSource

internal class PlayerFactory(
    private val context: Context,
    private val cacheDataSourceFactory: PlayerCacheDataSourceFactory,
) {
    /**
     * Built anew for each streaming player, since a load control and its allocator keep the
     * buffer state of one player.
     */
    private val mediaLoadControl: LoadControl
        get() = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
            .setBufferDurationsMs(
                defaultMinBufferMs,
                defaultMaxBufferMs,
                localPlaybackBufferMs,
                rebufferPlaybackBufferMs,
            )
            .setTargetBufferBytes(defaultTargetBufferBytes)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

    /**
     * Built once per factory on first use and shared by every streaming player it creates; it
     * marks the audio as media playback of music content.
     */
    private val mediaAudioAttributes by lazy {
        AudioAttributes
            .Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
    }

    fun createPlayer(
        filePath: String,
        playbackPosition: Long,
        loopPlayback: Boolean,
        autoPlay: Boolean = true,
    ): ExoPlayer {
        val player = ExoPlayer.Builder(context).build()
        val dataSourceFactory = DefaultDataSource.Factory(context)
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(filePath))

        // Looping repeats the single item endlessly; otherwise pauseAtEndOfMediaItems makes the
        // player pause when the item finishes.
        if (loopPlayback) {
            player.repeatMode = Player.REPEAT_MODE_ONE
        } else {
            player.repeatMode = Player.REPEAT_MODE_OFF
            player.pauseAtEndOfMediaItems = true
        }
        // Audio focus is not handled by the player
        player.setAudioAttributes(player.audioAttributes, false)
        player.setMediaSource(mediaSource)
        player.playWhenReady = autoPlay
        player.prepare()
        // Only positive positions seek; 0 or a negative value starts from the beginning.
        if (playbackPosition > 0) player.seekTo(playbackPosition)
        return player
    }

    fun createStreamingPlayer(
        videoUrl: String,
        playbackPosition: Long,
        loopPlayback: Boolean,
        autoPlay: Boolean = true,
    ): ExoPlayer {
        // The media source factory set here resolves the MediaItem set below, so the URL is read
        // through the cache data source rather than a plain one.
        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                ProgressiveMediaSource.Factory(cacheDataSourceFactory.create()),
            )
            .setLoadControl(mediaLoadControl)
            .build().apply {
                // Audio focus is not handled by the player
                setAudioAttributes(mediaAudioAttributes, false)
                setMediaItem(MediaItem.fromUri(videoUrl))
                if (loopPlayback) repeatMode = Player.REPEAT_MODE_ONE else {
                    repeatMode = Player.REPEAT_MODE_OFF
                    pauseAtEndOfMediaItems = true
                }
                playWhenReady = autoPlay
                prepare()
                if (playbackPosition > 0) {
                    seekTo(playbackPosition)
                }
            }
    }

    /**
     * Streaming buffer window: keep between 2,000 and 5,000 ms buffered, start after 500 ms, or
     * after 1,000 ms following a rebuffer. The byte target of 2 * 1024 * 1024 = 2,097,152 yields
     * to these durations because time is prioritised over size.
     */
    companion object {
        private const val localPlaybackBufferMs = 500
        private const val rebufferPlaybackBufferMs = 1000
        private const val defaultMinBufferMs = 2000
        private const val defaultMaxBufferMs = 5000
        private const val defaultTargetBufferBytes = 2 * 1024 * 1024
    }
}
