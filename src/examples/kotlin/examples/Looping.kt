package examples

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, as the host's main thread would, until [done] holds; fails after
 * [timeoutMs].
 */
fun runMainLooperUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting on the main looper" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

/** Runs the main looper for [millis] of the host's clock. */
fun runMainLooperFor(millis: Long) {
    val end = android.os.SystemClock.uptimeMillis() + millis
    runMainLooperUntil { android.os.SystemClock.uptimeMillis() >= end }
}
