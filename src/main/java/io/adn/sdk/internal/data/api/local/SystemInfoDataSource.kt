package io.adn.sdk.internal.data.api.local

import android.os.Build

/** The device's OS version and maker. */
internal class SystemInfoDataSource {
    /**
     * Each getter reads Build on every access and holds no copy.
     */
    val osVersion: String get() = Build.VERSION.RELEASE
    val manufacturer: String get() = Build.MANUFACTURER
    val model: String get() = Build.MODEL
}
