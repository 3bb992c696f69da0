/*
 * Tests fullscreen ads under Robolectric. An ad loads from JSON markup that points at a local
 * video. Showing starts FullscreenAdActivity through an intent that the test captures and launches
 * itself. Taps on its window drive the click, close and CTA paths. Listener calls are recorded as
 * strings. The last test builds the video screen directly, with a player that reports its first
 * frame as soon as play runs.
 */
package io.adn.sdk

import android.content.Intent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import examples.runMainLooperFor
import examples.runMainLooperUntil
import examples.tap
import io.adn.sdk.internal.domain.management.SdkManager
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoPlayer
import io.adn.sdk.internal.domain.repository.AdVideoPlayerFactory
import io.adn.sdk.internal.ui.fullscreen.FullscreenAdActivity
import io.adn.sdk.internal.ui.fullscreen.FullscreenAdHandler
import io.adn.sdk.internal.ui.fullscreen.compose.FullscreenAdVideoScreen
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenVideoSceneViewModel
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.AdnMediaScaleMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FullscreenAdTest {
    /**
     * Host activity that load and show run against; its started activities are inspected to obtain
     * the fullscreen intent.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Kept so tearDown can destroy the fullscreen activity too. It stays null in tests that never
     * show one.
     */
    private var adController: ActivityController<FullscreenAdActivity>? = null
    private val events = mutableListOf<String>()
    private val listener = object : AdnFullscreenAdListener {
        override fun onAdLoaded() { events.add("loaded") }
        override fun onAdLoadFailed(error: String) { events.add("load failed") }
        override fun onAdDisplayed() { events.add("displayed") }
        override fun onAdClicked() { events.add("clicked") }
        override fun onAdClosed() { events.add("closed") }
        override fun onAdError(error: String) { events.add("error") }
    }
    private val video = resourceFile(activity.cacheDir, "ad_video.mp4")
    /**
     * The uuid ad-1 is the key that FullscreenAdHandler.showing looks the shown ad up by.
     */
    private val markup = """{"uuid": "ad-1", "media": {"filePath": "${video.path}"}, "clickUrl": "https://example.com/app", "cta": {}, "mute": {}}"""

    @Before
    fun setUp() = initializeSdk(activity)

    /** Compositions end with the activities, so that no frame is left pending for the next test. */
    @After
    fun tearDown() {
        controller.destroy()
        adController?.destroy()
        runMainLooperFor(100)
    }


    /**
     * Robolectric only records the started intent, so the activity is built from it here. The 500
     * ms run lets the first composition and layout happen before taps.
     */
    private fun showAd(launcher: ((String) -> Unit)?): ComponentActivity {
        val ad = SdkManager.getFullscreenAdInstance(AdnAdPlacement.Rewarded, activity, listener)
        launcher?.let { ad.setInAppBrowserLauncher(it) }
        ad.load(markup)
        ad.show()
        val intent = shadowOf(activity).nextStartedActivity
        adController = Robolectric.buildActivity(FullscreenAdActivity::class.java, intent).setup()
        return adController!!.get().also { runMainLooperFor(500) }
    }

    @Test
    fun markupItCannotReadFailsToLoad() {
        val ad = SdkManager.getFullscreenAdInstance(AdnAdPlacement.Interstitial, activity, listener)
        // Each markup is rejected as a load failure: not JSON, media without a file, and an image
        // with a remote url. The ad never becomes loaded, so show reports an error instead of
        // displaying.
        for (bad in listOf("not json", """{"uuid": "x", "media": {}}""", """{"uuid": "x", "type": "image", "media": {"url": "u"}}""")) {
            ad.load(bad)
        }
        ad.show()
        assertEquals(listOf("load failed", "load failed", "load failed", "error"), events)
    }

    @Test
    fun theShownAdStartsMutedAsSetAndClicksThroughTheLauncher() {
        SdkManager.setAdsMuted(true)
        val adActivity = showAd { events.add("opened $it") }
        // Switching mute back after showing does not reach the shown ad, whose state still reports
        // muted.
        SdkManager.setAdsMuted(false)
        assertTrue(FullscreenAdHandler.showing("ad-1")!!.createViewModel(adActivity).uiState.value.isMute)
        val screen = adActivity.window.decorView
        // A tap in the middle is a click on the media, and the click url opens through the
        // publisher's launcher.
        tap(screen, screen.width / 2f, screen.height / 2f)
        assertEquals(listOf("loaded", "clicked", "opened https://example.com/app"), events)
        val density = adActivity.resources.displayMetrics.density
        // The tap lands 36 dp in from the top and right edges, converted to pixels with the screen
        // density, and closes the ad and its activity.
        tap(screen, screen.width - 36 * density, 36 * density)
        assertEquals("closed", events.last())
        assertTrue(adActivity.isFinishing)
    }

    @Test
    fun withoutALauncherTheCtaOpensACustomTab() {
        val adActivity = showAd(null)
        val screen = adActivity.window.decorView
        // Tapping 40 by 30 px in from the bottom-right corner hits the CTA. With no launcher, the
        // click starts an ACTION_VIEW intent for the url.
        tap(screen, screen.width - 40f, screen.height - 30f)
        val opened = shadowOf(adActivity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/app", opened.dataString)
        assertEquals("clicked", events.last())
    }

    @Test
    fun theScreenReportsTheAdDisplayedOnTheFirstFrame() {
        // A player that calls onFirstFrameRendered as soon as play runs, so no real video has to
        // be decoded.
        val factory = object : AdVideoPlayerFactory {
            override fun createVideoPlayer(
                source: PlayerSource, playbackPosition: Long, loopPlayback: Boolean, scaleMode: AdnMediaScaleMode,
                useTextureSurface: Boolean, onFirstFrameRendered: () -> Unit, onPlayerStateChanged: (VideoState) -> Unit,
                onBufferingUpdate: (Double) -> Unit, onProgressChanged: ((PlaybackProgress) -> Unit)?, onError: (String) -> Unit,
            ): AdVideoPlayer = object : AdVideoPlayer {
                override val playerView = View(activity)
                override val isDestroyed = false
                override fun play() = onFirstFrameRendered()
                override fun pause() = Unit
                override fun release() = Unit
                override fun setMute(isMute: Boolean) = Unit
                override fun getPlaybackPosition() = 0L
            }
        }
        // Loading and showing registers the ad with FullscreenAdHandler, which supplies the scene
        // state; the started activity is not used.
        SdkManager.getFullscreenAdInstance(AdnAdPlacement.Interstitial, activity, listener).apply { load(markup); show() }
        val state = FullscreenAdHandler.showing("ad-1")!!.createViewModel(activity).uiState.value
        val viewModel = FullscreenVideoSceneViewModel(state, factory, null, null, listener, {}, {})
        activity.setContent { FullscreenAdVideoScreen(viewModel, autoPlay = true) }
        // Passes only once the first-frame callback has led to onAdDisplayed on the listener.
        runMainLooperUntil { "displayed" in events }
    }
}
