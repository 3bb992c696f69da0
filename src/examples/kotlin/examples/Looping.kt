package examples

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, as the host's main thread would, until [done] holds; fails after
 * [timeoutMs].
 */
fun runMainLooperUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // The deadline is wall-clock time, not the looper clock that idleFor moves forward.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting on the main looper" }
        // Each turn moves the looper clock 20 ms so delayed messages come due; the sleep lets
        // other threads post back.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

/** Runs the main looper for [millis] of the host's clock. */
fun runMainLooperFor(millis: Long) {
    val end = android.os.SystemClock.uptimeMillis() + millis
    // Ends by the looper clock, about millis / 20 turns: 1500 ms takes some 75 turns.
    runMainLooperUntil { android.os.SystemClock.uptimeMillis() >= end }
}

/** A tap at [x], [y] on [view], as the host's touch screen would send it, then the looper runs on. */
fun tap(view: android.view.View, x: Float, y: Float) {
    val time = android.os.SystemClock.uptimeMillis()
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
    // The up comes 50 ms after the down, far short of a long press, so views see a tap.
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, x, y, 0))
    runMainLooperFor(100)
}

/** The first view of [type] in [view]'s tree. */
fun <T : android.view.View> findView(view: android.view.View, type: Class<T>): T? = when {
    type.isInstance(view) -> type.cast(view)
    // Depth first: the view itself, then each child in index order.
    view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findView(view.getChildAt(it), type) }
    else -> null
}
