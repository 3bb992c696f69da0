package com.zalvaza.firebase.remoteconfig.serialization

/**
 * The result of a fetch sent to Unity: whether new values were activated, every active entry, and
 * an error message, null when the fetch succeeded.
 */
data class FetchData(val activated: Boolean, val entries: List<ConfigEntry>, val errorMessage: String?)
