/*
 * Runs the ad SDK the way a publisher app would, under Robolectric with native graphics, against a
 * local ad server serving files copied into a temp directory. SdkManager holds the SDK state
 * throughout; every listener writes through log into events, and the waits poll that list or the
 * init config cache. Fullscreen ads are driven through the FullscreenAdActivity started by show,
 * and native ads through their media views placed in a ScrollView. Both the listener and markup
 * depend on events, so markup uuids change as events accumulate.
 */
package examples

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.util.Base64
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.VideoView
import androidx.activity.ComponentActivity
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.internal.domain.management.SdkManager
import io.adn.sdk.internal.ui.fullscreen.FullscreenAdActivity
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.AdnInitializationCallback
import io.adn.sdk.publisher.AdnMediationType
import io.adn.sdk.publisher.AdnNativeAdListener
import io.adn.server.AdServerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * A publisher app's part for the ad SDK: bid token and ad before initialization, initialize, debug
 * info, signals and settings, bid tokens for two placements, the init config fetched and cached;
 * fullscreen video ads from a local file and from a URL (mute, then close; one screenshot); a native
 * video ad and a native image ad in a scrolling layout, the video scrolled out of view and back (one
 * screenshot). Screenshots go to target/. The ad server is the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublisherExample {
    /**
     * Host activity for every ad; created when the test object is constructed.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Every callback line in arrival order; waits check its last entry or whether it contains
     * given lines.
     */
    private val events = mutableListOf<String>()

    @Test
    fun run() {
        // createTempFile reserves a unique name; deleting it and calling mkdirs turns that name
        // into a directory.
        val files = File.createTempFile("ad-files", "").apply { delete(); mkdirs() }
        for (name in listOf("ad_video.mp4", "ad_image.png")) {
            // Copies each file from the classpath; !! throws if a resource is missing.
            File(files, name).writeBytes(ClassLoader.getSystemResourceAsStream(name)!!.readBytes())
        }
        // use closes the server when the block ends, even if a step throws.
        AdServerStandIn(files).use { server ->
            SdkManager.getBidToken(AdnAdPlacement.Interstitial, tokenCallback())
            // Prints only the simple class name of the instance returned before initialization.
            println("ad before initialization: " + SdkManager.getFullscreenAdInstance(AdnAdPlacement.Interstitial, activity, fullscreenListener).javaClass.simpleName)
            SdkManager.initialize(activity, object : AdnInitializationCallback {
                override fun onInitializationSuccess() = log("initialized: ${SdkManager.isInitialized()}, sdk ${SdkManager.sdkVersion()}")
                override fun onInitializationFailure(error: String) = log("initialization failed: $error")
            })
            println("-- debug info\n" + SdkManager.logSdkDebugInfo())
            // Signals are set twice, first as JSON text and then as a map; the debug info below
            // shows the resulting state.
            SdkManager.setPublisherSignals("""{"level": 12}""")
            SdkManager.setPublisherSignals(mapOf("level" to 12, "payer" to true))
            SdkManager.setTestMode(true)
            SdkManager.setMediationType(AdnMediationType.LevelPlay)
            SdkManager.setSdkParameter("floor", 0.5)
            SdkManager.setIsVerbose(true)
            println("-- debug info after the settings\n" + SdkManager.logSdkDebugInfo())
            SdkManager.getBidToken(AdnAdPlacement.Interstitial, tokenCallback())
            SdkManager.getBidToken(AdnAdPlacement.Rewarded, tokenCallback())
            // Waits until the fetched init config is cached, which shows the fetch has completed.
            runMainLooperUntil { sdkComponents().remoteInitConfigCache.get() != null }
            // single() throws unless exactly one init request reached the server, so a repeated
            // fetch would fail here.
            println("init config request: ${server.initRequests.single()}")
            println("init config cached: ${sdkComponents().remoteInitConfigCache.get()}")

            // Muted only for the first fullscreen ad, which is also the only one saved as a
            // screenshot.
            SdkManager.setAdsMuted(true)
            showFullscreen(File(files, "ad_video.mp4").path, null, "target/fullscreen-ad.png")
            SdkManager.setAdsMuted(false)
            showFullscreen(null, "https://127.0.0.1/files/ad_video.mp4", null)
            showNative(files)
        }
    }

    private fun showFullscreen(filePath: String?, url: String?, screenshot: String?) {
        println("-- fullscreen ad from ${filePath ?: url}")
        val ad = SdkManager.getFullscreenAdInstance(AdnAdPlacement.Interstitial, activity, fullscreenListener)
        ad.load(markup("video", filePath, url))
        ad.show()
        // Builds the ad activity from the intent show() started; nextStartedActivity removes that
        // intent from the shadow's queue.
        val adActivity = Robolectric.buildActivity(FullscreenAdActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val screen = adActivity.window.decorView
        runMainLooperFor(1500)
        val density = activity.resources.displayMetrics.density
        // Coordinates are in dp converted to pixels; with density 2, 36 dp is 72 px from the
        // top-left corner.
        tap(screen, 36 * density, 36 * density)
        println("tapped mute")
        // 60 dp from the right edge and 40 dp from the bottom, measured on the decor view's
        // laid-out size.
        tap(screen, screen.width - 60 * density, screen.height - 40 * density)
        // Prints the data of whatever activity the tap started from the ad activity, or null if it
        // started none.
        println("tapped the CTA, which opened ${shadowOf(adActivity).nextStartedActivity?.data}")
        screenshot?.let { save(screen, it) }
        // The top-right corner, 36 dp in from each edge; the wait below needs the close callback.
        tap(screen, screen.width - 36 * density, 36 * density)
        runMainLooperUntil { events.last() == "closed" }
        println("finishing: ${adActivity.isFinishing}")
    }

    private fun showNative(files: File) {
        println("-- native ads")
        // Every MediaPlayer afterwards reports a 2000 ms duration, no preparation delay and a
        // rendering-start info event at offset 0.
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(2000, 0).apply { scheduleInfoAtOffset(0, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0) }
        }
        // Each native ad gets a listener whose name prefixes its events, so the two ads can be
        // told apart.
        val video = SdkManager.getNativeAdInstance(activity, nativeListener("video"), null)
        video.load(markup("video", File(files, "ad_video.mp4").path, null))
        val image = SdkManager.getNativeAdInstance(activity, nativeListener("image"), null)
        image.load(markup("image", null, "https://127.0.0.1/files/ad_image.png"))
        runMainLooperUntil { events.containsAll(listOf("video loaded", "image loaded")) }

        // One slot of 200 dp; with density 2 that is 400 px.
        val height = (200 * activity.resources.displayMetrics.density).toInt()
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // -1 is MATCH_PARENT, so each media view fills the column's width.
            addView(video.getMediaView(), LinearLayout.LayoutParams(-1, height))
            addView(image.getMediaView(), LinearLayout.LayoutParams(-1, height))
            // Filler four slots tall makes the content six slots high, leaving room to scroll the
            // video out of view.
            addView(View(activity), LinearLayout.LayoutParams(-1, height * 4))
        }
        val scroll = ScrollView(activity).apply { addView(column) }
        activity.setContentView(scroll)
        // The VideoView only appears once the media view has built it on the looper.
        runMainLooperUntil { findView(column, VideoView::class.java) != null }
        val videoView = findView(column, VideoView::class.java)!!
        // Robolectric's VideoView does not prepare a player itself, so a MediaPlayer is prepared
        // on the same path and handed to its prepared listener.
        val mediaPlayer = MediaPlayer().apply {
            setDataSource(shadowOf(videoView).videoPath)
            prepare()
        }
        shadowOf(videoView).onPreparedListener.onPrepared(mediaPlayer)
        runMainLooperUntil { events.containsAll(listOf("video rendered", "image rendered")) }
        println("video playing: ${mediaPlayer.isPlaying}")
        save(scroll, "target/native-ads.png")
        // Scrolls three slots down; with a 400 px slot the offset is 1200, well past the video's 0
        // to 400 px span.
        scroll.scrollTo(0, height * 3)
        println("scrolled the video out of view")
        runMainLooperFor(1000)
        println("video playing: ${mediaPlayer.isPlaying}")
        scroll.scrollTo(0, 0)
        println("scrolled back")
        runMainLooperFor(1000)
        println("video playing: ${mediaPlayer.isPlaying}")
        // After scrolling back, (50, 50) in column coordinates falls inside the top slot, where
        // the video sits.
        tap(column, 50f, 50f)
        runMainLooperUntil { events.last() == "video clicked" }
        video.destroy()
        image.destroy()
    }


    /**
     * A null path or URL becomes the JSON literal null, since the let returns null; a value is
     * wrapped in quotes, for example "filePath": "/tmp/x.mp4".
     */
    private fun markup(type: String, filePath: String?, url: String?) = """
        {"uuid": "$type-${events.size}", "type": "$type", "media": {"filePath": ${filePath?.let { "\"$it\"" }}, "url": ${url?.let { "\"$it\"" }}},
         "clickUrl": "https://example.com/app", "privacyUrl": "https://example.com/privacy",
         "app": {"name": "Puzzle Quest", "rating": 4.5}, "cta": {"text": "Install"}, "mute": {}, "progress": {}, "privacy": {},
         "store": {"delay": 1, "dismissable": true}, "close": {"delay": 0},
         "verifications": [{"vendorKey": "stand-in", "url": "https://framework.sdk-host.example/verify.js", "parameters": "p=1"}]}
    """.trimIndent()


    /**
     * Draws the view at its current size; createBitmap throws if the view has zero width or
     * height, and the parent directory of path must already exist.
     */
    private fun save(view: View, path: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot $path")
    }

    /**
     * Echoes the line and appends it to events, which the waits poll.
     */
    private fun log(line: String) {
        println(line)
        events.add(line)
    }

    private fun tokenCallback() = object : AdnBidTokenCallback {
        // The token arrives as Base64; it is decoded without line wrapping and printed as text.
        override fun onSuccess(token: String) = log("bid token: ${String(Base64.decode(token, Base64.NO_WRAP))}")
        override fun onFailure(error: String) = log("bid token failed: $error")
    }

    /**
     * Shared by every fullscreen ad instance, so their events all appear without a prefix.
     */
    private val fullscreenListener = object : AdnFullscreenAdListener {
        override fun onAdLoaded() = log("loaded")
        override fun onAdLoadFailed(error: String) = log("load failed: $error")
        override fun onAdDisplayed() = log("displayed")
        override fun onAdClicked() = log("clicked")
        override fun onAdClosed() = log("closed")
        override fun onAdError(error: String) = log("error: $error")
    }

    private fun nativeListener(name: String) = object : AdnNativeAdListener {
        override fun onAdLoaded() = log("$name loaded")
        override fun onAdLoadFailed(error: String) = log("$name load failed: $error")
        override fun onMediaRendered() = log("$name rendered")
        override fun onAdClicked() = log("$name clicked")
        override fun onAdError(error: String) = log("$name error: $error")
    }
}
