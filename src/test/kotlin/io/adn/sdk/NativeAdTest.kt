/*
 * Tests native ads under Robolectric. Ads load from markup holding either a local video path or an
 * image url served from the files folder. Their media views are placed in real layouts, and
 * listener calls are recorded as strings. Playback is checked by scrolling the view out of and
 * back into sight, and measurement by the ad session's recorded events. A separate test drives
 * NativeVideoMediaViewModel directly for threshold, mute and player choice.
 */
package io.adn.sdk

import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.VideoView
import androidx.activity.ComponentActivity
import com.iab.omid.library.voodooio.adsession.AdSession
import examples.findView
import examples.runMainLooperFor
import examples.runMainLooperUntil
import examples.tap
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.internal.domain.diagnostic.DiagnosticReporter
import io.adn.sdk.internal.domain.management.SdkManager
import io.adn.sdk.internal.domain.model.ad.FileResource
import io.adn.sdk.internal.domain.model.ad.NativeAdAsset
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.repository.AdVideoTracker
import io.adn.sdk.internal.thirdparty.omsdk.VideoAdMeasurementController
import io.adn.sdk.internal.thirdparty.omsdk.omid.OmidNativeSessionProvider
import io.adn.sdk.internal.ui.common.design.view.SimplifiedVideoView
import io.adn.sdk.internal.ui.nativead.NativeVideoMediaViewModel
import io.adn.sdk.internal.ui.utils.ViewVisibilityTracker
import io.adn.sdk.publisher.AdnMediaMute
import io.adn.sdk.publisher.AdnMediaScaleMode
import io.adn.sdk.publisher.AdnNativeAd
import io.adn.sdk.publisher.AdnNativeAdListener
import io.adn.sdk.publisher.AdnNativeMediaOptions
import io.adn.sdk.publisher.AdnNativePlayerEngine
import io.adn.server.AdServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = controller.get()
    private val folder = File(activity.cacheDir, "files").apply { mkdirs() }
    private val video = resourceFile(folder, "ad_video.mp4")
    /**
     * Serves the files folder, with the image written there before the server is built; the image
     * markup's url points at it.
     */
    private val server = AdServerStandIn(folder.also { resourceFile(it, "ad_image.png") })
    private val events = mutableListOf<String>()
    private val listener = object : AdnNativeAdListener {
        override fun onAdLoaded() { events.add("loaded") }
        override fun onAdLoadFailed(error: String) { events.add("load failed") }
        override fun onMediaRendered() { events.add("rendered") }
        override fun onAdClicked() { events.add("clicked") }
        override fun onAdError(error: String) { events.add("error") }
    }

    @Before
    fun setUp() = initializeSdk(activity)

    /** Compositions end with the activity, so that no frame is left pending for the next test. */
    @After
    fun tearDown() {
        server.close()
        controller.destroy()
        runMainLooperFor(100)
    }

    /**
     * Each call creates a new ad whose click launcher records the url. The looper then runs until
     * the load reports either success or failure.
     */
    private fun load(type: String, media: String): AdnNativeAd {
        val count = events.size
        val ad = SdkManager.getNativeAdInstance(activity, listener) { events.add("opened $it") }
        ad.load("""{"uuid": "$type", "type": "$type", "media": $media, "clickUrl": "https://example.com/app",
            "verifications": [{"vendorKey": "vendor", "url": "https://framework.sdk-host.example/v.js", "parameters": "p"}]}""")
        runMainLooperUntil { events.size > count }
        return ad
    }


    @Test
    fun videoPlaysWhileVisibleAndIsMeasured() {
        // Every media file reports a 4000 ms duration and no preparation delay, so the hand-made
        // MediaPlayer below can prepare.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
        val ad = load("video", """{"filePath": "${video.path}"}""")
        val scroll = ScrollView(activity).apply {
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // The media view is 200 px tall above a 2000 px filler, so scrolling to 1000 puts
                // it entirely out of sight.
                addView(ad.getMediaView(), LinearLayout.LayoutParams(-1, 200))
                addView(View(activity), LinearLayout.LayoutParams(-1, 2000))
            })
        }
        activity.setContentView(scroll)
        runMainLooperUntil { findView(scroll, VideoView::class.java) != null }
        val videoView = findView(scroll, VideoView::class.java)!!
        val mediaPlayer = MediaPlayer().apply { setDataSource(video.path); prepare() }
        // The VideoView is driven by hand. The prepared MediaPlayer is passed to its prepared
        // listener, after which playback starts and the render is reported.
        shadowOf(videoView).onPreparedListener.onPrepared(mediaPlayer)
        runMainLooperUntil { "rendered" in events }
        assertTrue(mediaPlayer.isPlaying)
        scroll.scrollTo(0, 1000)
        // A second of looper time lets the visibility change reach the player.
        runMainLooperFor(1000)
        assertFalse(mediaPlayer.isPlaying)
        scroll.scrollTo(0, 0)
        runMainLooperFor(1000)
        assertTrue(mediaPlayer.isPlaying)

        // Playback starts muted. A tap at 34 by 166, near the bottom-left of the 200 px media,
        // turns the volume up to 1.
        assertEquals(0f, shadowOf(mediaPlayer).leftVolume)
        tap(scroll, 34f, 166f)
        assertEquals(1f, shadowOf(mediaPlayer).leftVolume)
        // A tap at the middle of the media is a click, reported before the launcher opens the url.
        tap(scroll, 100f, 100f)
        runMainLooperUntil { "clicked" in events }
        assertEquals(listOf("loaded", "rendered", "clicked", "opened https://example.com/app"), events)

        val session = AdSession.sessions.last()
        assertTrue(session.isStarted)
        assertTrue(session.adView != null)
        // The latest session belongs to this ad. It got the view and recorded load, then a single
        // impression despite playback resuming after the scroll.
        assertEquals(listOf("loaded", "impression"), session.events)
        ad.destroy()
        // Destroying the ad finishes its measurement session.
        assertTrue(session.isFinished)
    }

    @Test
    fun imageMediaIsDownloadedAndRendersAndBadMarkupFails() {
        val ad = load("image", """{"url": "https://127.0.0.1/files/ad_image.png"}""")
        activity.setContentView(ad.getMediaView(), ViewGroup.LayoutParams(-1, 200))
        runMainLooperUntil { "rendered" in events }
        // Video markup with empty media fails to load.
        load("video", "{}")
        assertEquals(listOf("loaded", "rendered", "load failed"), events)
    }

    @Test
    fun mediaOptionsSetTheThresholdTheMuteAndASharedPlayer() {
        // Built directly from a local video file, so the view model can be tested without a
        // layout.
        val asset = NativeAdAsset.Media.Video("v", null, FileResource.Local(video.path))
        val measurement = VideoAdMeasurementController(OmidNativeSessionProvider(sdkComponents().storageRepository))
        val viewModel = NativeVideoMediaViewModel(asset, sdkComponents().adVideoPlayerFactory, AdVideoTracker("v"), measurement, DiagnosticReporter())
        fun player(engine: AdnNativePlayerEngine) = viewModel.createVideoPlayer(
            activity, PlayerSource.Local(video.path), engine, AdnMediaScaleMode.Fit, 0, {}, {}, null, {}, {},
        )
        // With default options, the state plays automatically after a 0.6 report.
        viewModel.onViewVisibilityChanged(0.6f)
        assertTrue(viewModel.uiState.value.playAutomatically)
        // With a threshold of 0.8, a 0.7 report falls below it, so the media counts as not
        // visible. The custom mute of false unmutes.
        viewModel.applyMediaOptions(AdnNativeMediaOptions(0.8f, muteState = AdnMediaMute.Custom(false)))
        viewModel.onViewVisibilityChanged(0.7f)
        assertFalse(viewModel.uiState.value.isVisible)
        assertFalse(viewModel.uiState.value.isMuted)
        // A threshold above 1 is outside the allowed range. A 0.7 report still does not count as
        // visible.
        viewModel.applyMediaOptions(AdnNativeMediaOptions(1.5f))
        viewModel.onViewVisibilityChanged(0.7f)
        assertFalse(viewModel.uiState.value.isVisible)

        // The default engine yields the simplified video view. Exo with a shared player returns
        // the same object twice, while a non-shared one gives a new object.
        assertTrue(player(AdnNativePlayerEngine.Default) is SimplifiedVideoView)
        val shared = player(AdnNativePlayerEngine.Exo(useSharedPlayer = true))
        assertSame(shared, player(AdnNativePlayerEngine.Exo(useSharedPlayer = true)))
        assertNotSame(shared, player(AdnNativePlayerEngine.Exo(useSharedPlayer = false)))
        viewModel.destroy()
    }

    @Test
    fun visibilityTrackingStoppedRightAfterItsStartReportsNoMore() {
        val view = View(activity).also { activity.setContentView(it) }
        runMainLooperFor(100)
        val reports = mutableListOf<Float>()
        // Stopped before the looper runs at all. Reports received so far are copied and must stay
        // unchanged through a further second.
        ViewVisibilityTracker().apply { start(view) { reports.add(it) }; stop() }
        val reported = reports.toList()
        runMainLooperFor(1000)
        assertEquals(reported, reports)
    }
}
