package com.zalvaza.firebase.remoteconfig.serialization

/**
 * One remote config key with its value as a string, as sent to Unity.
 */
data class ConfigEntry(val key: String, val value: String)
