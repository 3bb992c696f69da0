package io.adn.sdk.internal.data.api.local

import android.content.Context

/** The publisher app's package name and version name. */
internal class AppInfoDataSource(private val context: Context) {
    val appBundleId: String get() = context.packageName

    /**
     * An unknown package or a null versionName gives an empty string.
     */
    val appVersion: String
        get() = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull().orEmpty()
}
