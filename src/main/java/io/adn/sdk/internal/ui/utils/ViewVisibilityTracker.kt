package io.adn.sdk.internal.ui.utils

import android.view.View
import io.adn.sdk.internal.common.model.Destroyable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Polls a [View] at a fixed interval and notifies the listener whenever its visible percentage
 * changes.
 *
 * @param intervalMs        polling interval in milliseconds (default 300 ms)
 * @param scope             scope the polling runs in (default: a new scope on `Dispatchers.Main`)
 */
internal class ViewVisibilityTracker(
    private val intervalMs: Long = 300L,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main),
) : Destroyable {
    /**
     * Holds the polling coroutine so stop and destroy can cancel it. It is null when not tracking.
     */
    private var visibilityJob: Job? = null
    private var trackedView: View? = null
    /**
     * Starts at zero, so a view that is still fully hidden on the first poll triggers no callback.
     */
    private var lastVisiblePercent: Float = 0f
    private var listener: ((Float) -> Unit)? = null
    /**
     * None allows start, Active allows stop, and Destroyed blocks both for good, because neither
     * method ever leaves that state.
     */
    private var state: TrackerState = TrackerState.None

    /**
     * Starts tracking the given view.
     *
     * @param view the view to track
     * @param onVisiblePercentChanged called with the new visible percentage when it changes
     */
    fun start(
        view: View,
        onVisiblePercentChanged: (Float) -> Unit,
    ) {
        // Ignores repeated start calls while tracking, and any call after destroy.
        if (state != TrackerState.None) return
        trackedView = view
        this.listener = onVisiblePercentChanged
        // Set before the coroutine first runs, so a second start is ignored and a stop that comes
        // at once cancels the job.
        state = TrackerState.Active

        visibilityJob = scope.launch {
            while (isActive) {
                // The delay comes before the first check, so the first report comes at least one
                // interval after start.
                delay(intervalMs)
                checkVisibility()
            }
        }
    }

    /**
     * Notifies the listener if the visible percentage of the tracked view has changed.
     */
    private fun checkVisibility() {
        val view = trackedView ?: return
        val visiblePercent = view.getVisiblePercent()

        // Exact float comparison, so any tiny change is reported.
        if (visiblePercent == lastVisiblePercent) return
        lastVisiblePercent = visiblePercent
        listener?.invoke(visiblePercent)
    }

    /**
     * Stops tracking after a final visibility check.
     */
    fun stop() {
        if (state != TrackerState.Active) return
        // The final check can still call the listener once before cancelling.
        checkVisibility()
        visibilityJob?.cancel()
        visibilityJob = null
        state = TrackerState.None
    }

    override fun destroy() {
        visibilityJob?.cancel()
        // Cancelling the scope also stops anything else launched in it, including a scope passed
        // in by the caller.
        scope.cancel()
        state = TrackerState.Destroyed
    }
}
