/*
 * Builds a ScaledVideoLayout holding one surface, points the player's video output at that
 * surface, and keeps the layout's video size in step with the player through a listener. Each size
 * change requests a new layout, and onMeasure then sizes the surface from the video's aspect ratio
 * and the scale mode.
 */
package io.adn.sdk.internal.data.repository.player

import android.content.Context
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.video.VideoSize
import io.adn.sdk.publisher.AdnMediaScaleMode

/**
 * Builds the view that shows a player's video, on a TextureView or a SurfaceView.
 */
internal class PlayerViewFactory(private val context: Context) {

    /**
     * With a null player the view stays empty.
     */
    fun create(player: ExoPlayer?, scaleMode: AdnMediaScaleMode, useTextureSurface: Boolean): View {
        val layout = ScaledVideoLayout(context, scaleMode)
        val surface = if (useTextureSurface) TextureView(context) else SurfaceView(context)
        // The 0 by 0 size is only a starting value, because onMeasure overwrites the width and
        // height before each measure pass. CENTER keeps a child that is smaller or larger than the
        // layout centered.
        layout.addView(surface, FrameLayout.LayoutParams(0, 0, Gravity.CENTER))
        // With no player, the video size stays UNKNOWN, so onMeasure lets the empty surface fill
        // the layout.
        player ?: return layout
        when (surface) {
            is TextureView -> player.setVideoTextureView(surface)
            is SurfaceView -> player.setVideoSurfaceView(surface)
        }
        // Seeding the current size lets a player that already knows its video lay out correctly at
        // once. Later changes arrive through the listener below.
        layout.videoSize = player.videoSize
        player.addListener(object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                layout.videoSize = videoSize
            }
        })
        return layout
    }

    /**
     * Sizes its one child to the video's aspect ratio: inside its bounds for Fit, covering them for
     * Zoom. Before the video size is known the child fills the layout.
     */
    internal class ScaledVideoLayout(context: Context, private val scaleMode: AdnMediaScaleMode) : FrameLayout(context) {
        /**
         * The setter calls requestLayout so that every new size leads to a fresh onMeasure.
         */
        var videoSize: VideoSize = VideoSize.UNKNOWN
            set(value) {
                field = value
                requestLayout()
            }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            val child = getChildAt(0)
            if (videoSize.width > 0 && videoSize.height > 0 && width > 0 && height > 0) {
                // The ratio is in display terms, because pixelWidthHeightRatio corrects for
                // non-square pixels. For example, 1920 by 1080 with ratio 1 gives about 1.78.
                val videoRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                // For Fit, the width limits the child when the video is wider than the layout; for
                // Zoom, it limits the child when the video is narrower. For example, a 1.78 video
                // in a 1080 by 1920 layout (ratio 0.5625) becomes 1080 by 607 under Fit and 3413
                // by 1920 under Zoom.
                val widthLimited = (videoRatio > width.toFloat() / height) == (scaleMode == AdnMediaScaleMode.Fit)
                val childWidth = if (widthLimited) width else (height * videoRatio).toInt()
                val childHeight = if (widthLimited) (width / videoRatio).toInt() else height
                child.layoutParams.width = childWidth
                child.layoutParams.height = childHeight
            } else {
                // Until both the video size and the layout size are positive, the child fills the
                // layout.
                child.layoutParams.width = LayoutParams.MATCH_PARENT
                child.layoutParams.height = LayoutParams.MATCH_PARENT
            }
            // The parent's measure then applies the layout params set above to the child.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
