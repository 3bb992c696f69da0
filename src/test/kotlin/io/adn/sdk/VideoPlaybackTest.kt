/*
 * Robolectric tests of the SDK's video players. The factory-built player gets a local file, a
 * streamed URL and a looping run, ScaledVideoLayout is measured in both scale modes, and
 * SimplifiedVideoView is driven by a shadow MediaPlayer. Every player callback appends to events
 * (state changes as their toString text, such as "Playing" or "Finished") or to progress (the
 * current position in ms). The tests pump the main looper until an expected event appears and then
 * check the order and values recorded.
 */
package io.adn.sdk

import android.app.Activity
import android.media.MediaPlayer
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import com.google.android.exoplayer2.video.VideoSize
import examples.runMainLooperFor
import examples.runMainLooperUntil
import io.adn.sdk.internal.data.repository.player.PlayerViewFactory
import io.adn.sdk.internal.di.initSdkComponents
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.ui.common.design.view.SimplifiedVideoView
import io.adn.sdk.publisher.AdnMediaScaleMode
import io.adn.server.AdServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoPlaybackTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The test clip is copied from resources into the activity's cache folder, so the players get
     * a real file path.
     */
    private val folder = File(activity.cacheDir, "files").apply { mkdirs() }
    private val video = resourceFile(folder, "ad_video.mp4")
    private val events = mutableListOf<String>()
    private val progress = mutableListOf<Long>()

    /**
     * Positional arguments: start position in ms, looping, Fit scaling and a false flag, then
     * callbacks for first frame, state, buffering, progress and error.
     */
    private fun player(source: PlayerSource, position: Long = 0, loop: Boolean = false) =
        initSdkComponents(activity).adVideoPlayerFactory.createVideoPlayer(
            source, position, loop, AdnMediaScaleMode.Fit, false,
            { events.add("first frame") }, { events.add(it.toString()) }, { events.add("buffered") },
            { progress.add(it.currentPosition) }, { events.add("error") },
        )

    @Test
    fun localFilePlaysFromItsStartPositionToTheEnd() {
        val player = player(PlayerSource.Local(video.path), position = 1000)
        player.play()
        runMainLooperUntil { "Finished" in events }
        assertEquals("Playing", events.first())
        // The first progress report already sits at or past the 1000 ms start. The last is 2000,
        // the clip's end as this test expects it.
        assertTrue(progress.first() >= 1000)
        assertEquals(2000L, progress.last())
        player.release()
        assertTrue(player.isDestroyed)
        // After release the player is marked destroyed and reports position 0, not where it
        // stopped.
        assertEquals(0L, player.getPlaybackPosition())
    }

    @Test
    fun urlStreamsThroughTheCacheWithBufferingReports() = AdServerStandIn(folder).use {
        val player = player(PlayerSource.Streaming("https://127.0.0.1/files/ad_video.mp4"))
        player.play()
        runMainLooperUntil { "Finished" in events }
        assertTrue("buffered" in events)
        // A streamed URL leaves data in adn_player_cache under the cache dir. A non-empty folder
        // is the evidence that playback went through the cache.
        assertTrue(File(activity.cacheDir, "adn_player_cache").list()!!.isNotEmpty())
        player.release()
    }

    @Test
    fun aLoopingPlayerFinishesOnceAndPlaysOn() {
        val player = player(PlayerSource.Local(video.path), loop = true)
        player.setMute(true)
        player.play()
        runMainLooperUntil { "Finished" in events }
        runMainLooperFor(1000)
        // Looping reports "Finished" only the first time the end is reached. After another 1000 ms
        // of playback the count is still one and the latest state is back to "Playing".
        assertEquals(1, events.count { it == "Finished" })
        assertEquals("Playing", events.last())
        player.pause()
        // The paused state's text only starts with "Paused", so the check is by prefix.
        assertTrue(events.last().startsWith("Paused"))
        player.release()
    }

    @Test
    fun thePlayerViewFitsOrCoversItsBoundsAtTheVideoRatio() {
        // A 160x90 video in a 320x320 box: Fit keeps width 320 and gives 320*90/160 = 180 high,
        // while Zoom keeps height 320 and gives 320*160/90 = 568.9, truncated to 568 wide,
        // overflowing the box.
        val sizes = listOf(AdnMediaScaleMode.Fit, AdnMediaScaleMode.Zoom).map { mode ->
            PlayerViewFactory.ScaledVideoLayout(activity, mode).apply {
                // The child's own 0x0 layout params are overridden by the size the layout measures
                // for it.
                addView(View(activity), FrameLayout.LayoutParams(0, 0))
                videoSize = VideoSize(160, 90)
                measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY))
            }.getChildAt(0).run { measuredWidth to measuredHeight }
        }
        assertEquals(listOf(320 to 180, 568 to 320), sizes)
    }

    @Test
    fun aMissingFileReportsAnError() {
        player(PlayerSource.Local(File(folder, "missing.mp4").path)).play()
        runMainLooperUntil { "error" in events }
    }

    /** A view whose prepared player plays [info], as the host's VideoView would hand it in. */
    private fun simplifiedVideoView(info: ShadowMediaPlayer.MediaInfo): Pair<SimplifiedVideoView, MediaPlayer> {
        // Every shadow MediaPlayer created from now on plays info, including the one built below.
        ShadowMediaPlayer.setMediaInfoProvider { info }
        val view = SimplifiedVideoView(
            activity, video.path, 500, scaleMode = AdnMediaScaleMode.Zoom,
            onFirstFrameRendered = { events.add("first frame") }, onPlayerStateChanged = { events.add(it.toString()) },
            onProgressChanged = { progress.add(it.currentPosition) }, onError = { events.add("error") },
        )
        // This MediaPlayer is prepared on the view's own path and handed to the view's prepared
        // listener, which is the step VideoView would otherwise perform.
        val mediaPlayer = MediaPlayer().apply {
            setDataSource(shadowOf(view).videoPath)
            prepare()
        }
        shadowOf(view).onPreparedListener.onPrepared(mediaPlayer)
        return view to mediaPlayer
    }

    @Test
    fun simplifiedVideoViewPlaysALocalFile() {
        val (view, mediaPlayer) = simplifiedVideoView(
            ShadowMediaPlayer.MediaInfo(2000, 0).apply { scheduleInfoAtOffset(1000, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0) },
        )
        runMainLooperFor(10)
        // Once prepared, and before play(), the view has already sought to its 500 ms start and
        // muted the player.
        assertEquals(500, mediaPlayer.currentPosition)
        assertEquals(0f, shadowOf(mediaPlayer).leftVolume)
        view.play()
        runMainLooperUntil { "Finished" in events }
        // The states and the first-frame call interleave exactly like this. Nothing is reported
        // before play().
        assertEquals(listOf("Playing", "first frame", "Finished"), events)
        assertEquals(2000L, progress.last())
        view.release()
        assertTrue(view.isDestroyed)
    }

    @Test
    fun simplifiedVideoViewReportsAPlaybackError() {
        val (view) = simplifiedVideoView(
            ShadowMediaPlayer.MediaInfo(2000, 0).apply { scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO) },
        )
        view.play()
        runMainLooperUntil { "error" in events }
        view.release()
    }
}
