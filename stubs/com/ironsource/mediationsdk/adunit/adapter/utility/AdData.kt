/* Stand-in for the LevelPlay mediation SDK (the adapter's host, an ad service): one ad request's data. */
package com.ironsource.mediationsdk.adunit.adapter.utility

class AdData(private val serverData: String?, private val configuration: Map<String, Any?>) {
    fun getString(key: String): String? = configuration[key] as? String

    fun getServerData(): String? = serverData
}

enum class AdapterErrorType {
    ADAPTER_ERROR_TYPE_INTERNAL,
    ADAPTER_ERROR_TYPE_NO_FILL,
    ADAPTER_ERROR_TYPE_AD_EXPIRED,
}
