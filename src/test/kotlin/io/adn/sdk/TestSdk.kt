package io.adn.sdk

import android.content.Context
import io.adn.sdk.internal.domain.management.SdkManager
import io.adn.sdk.publisher.AdnInitializationCallback
import java.io.File

/** Copies the test resource [name] into [folder]. */
internal fun resourceFile(folder: File, name: String) =
    File(folder, name).apply { writeBytes(ClassLoader.getSystemResourceAsStream(name)!!.readBytes()) }

/** Initializes the SDK for a test that does not look at the answer. */
internal fun initializeSdk(context: Context) = SdkManager.initialize(context, object : AdnInitializationCallback {
    // Both outcomes are dropped, so a test using this cannot tell whether initialization
    // succeeded.
    override fun onInitializationSuccess() = Unit
    override fun onInitializationFailure(error: String) = Unit
})
