package io.adn.sdk.internal.data.api.local

import android.content.Context

/**
 * The last remote init config, kept on the device for the next session.
 */
internal class RemoteInitConfigCacheDataSource(context: Context) {
    private val preferences = context.getSharedPreferences("adn_remote_init_config", Context.MODE_PRIVATE)

    fun save(config: String) {
        // apply writes to disk in the background, but a get right after already sees the new
        // value.
        preferences.edit().putString(CONFIG_KEY, config).apply()
    }

    /**
     * Null until a config has been saved once.
     */
    fun get(): String? = preferences.getString(CONFIG_KEY, null)

    private companion object {
        const val CONFIG_KEY = "config"
    }
}
