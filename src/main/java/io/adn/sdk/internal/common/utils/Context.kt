package io.adn.sdk.internal.common.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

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

/**
 * Opens a click-through URL in the publisher's in-app browser when there is one, else in a custom
 * tab.
 */
internal fun Activity.openClickUrl(url: String, launcher: AdnInAppBrowserLauncher?): Boolean =
    launcher?.let { runCatching { it.launch(url) }.isSuccess } ?: launchCustomTab(Uri.parse(url))
