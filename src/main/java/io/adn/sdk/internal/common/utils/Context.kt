package io.adn.sdk.internal.common.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

internal val Context.density: Float get() = resources.displayMetrics.density

/**
 * Truncates toward zero, so 3 px at density 2.0 gives 1 dp.
 */
internal fun Context.pixelsToDp(px: Int) = (px / density).toInt()

/**
 * Returns false instead of throwing when no browser can handle the intent or launching fails; any
 * exception from building or launching is caught.
 */
internal fun Activity.launchCustomTab(uri: Uri): Boolean =
    runCatching {
        CustomTabsIntent.Builder()
            .setUrlBarHidingEnabled(true)
            .build()
            .launchUrl(this, uri)
    }.fold(
        onSuccess = { true },
        onFailure = { false },
    )
