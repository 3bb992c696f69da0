package com.zalvaza.firebase.remoteconfig.unityproxy

import com.zalvaza.firebase.remoteconfig.serialization.FetchData

/**
 * Implemented on the Unity side; receives the remote config results.
 */
@Suppress("FunctionName")
interface JavaNativeProxy {
    /**
     * The Unity side implements these exact names; renaming one breaks it.
     */
    fun InitializeSucceeded()
    fun FetchSucceeded(fetchData: FetchData)
    fun FetchFailed()
}
