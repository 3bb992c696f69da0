package io.adn.sdk.internal.ui.nativead.state

import java.io.File

/** UI state for a native image asset, read from its file on the device. */
internal data class NativeAdImageUiState(val uuid: String, val filePath: String) {
    /**
     * A new File is built from the path on every read. Nothing here checks that the file exists.
     */
    val data: File get() = File(filePath)
}
