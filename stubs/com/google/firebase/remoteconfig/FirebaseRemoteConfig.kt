/*
 * Small working replacement for Firebase Remote Config (outside code that can't be had here), with
 * only the members the Unity plug-in calls. Values come from a JSON template file named by the
 * system property "remoteconfig.template" (one object of keys and values); fetch reads it, honouring
 * the minimum fetch interval, activate makes the fetched values active, and a change of the file
 * reaches the registered update listeners.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

val Firebase.remoteConfig: FirebaseRemoteConfig get() = FirebaseRemoteConfig.instance

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings.Builder().apply(init).build()

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfigValue(private val value: String) {
    fun asString(): String = value
}

class ConfigUpdate(val updatedKeys: Set<String>)

interface ConfigUpdateListener {
    fun onUpdate(configUpdate: ConfigUpdate)
    fun onError(error: FirebaseRemoteConfigException)
}

class FirebaseRemoteConfigException(message: String, val code: Code = Code.UNKNOWN, cause: Throwable? = null) :
    Exception(message, cause) {
    enum class Code { UNKNOWN, CONFIG_UPDATE_STREAM_ERROR }
}

class FirebaseRemoteConfig private constructor() {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "remote-config").apply { isDaemon = true } }
    private val lock = Any()
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var fetched: Map<String, String>? = null
    private var active: Map<String, String> = emptyMap()
    private var lastFetchMillis = 0L
    private val updateListeners = mutableListOf<ConfigUpdateListener>()
    private var watcher: Thread? = null

    /**
     * Gives only activated values, since this stub has no setDefaultsAsync. The library's getAll
     * also falls back to default values.
     */
    val all: Map<String, FirebaseRemoteConfigValue>
        get() = synchronized(lock) { active.mapValues { FirebaseRemoteConfigValue(it.value) } }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        synchronized(lock) { this.settings = settings }
        return Tasks.forResult(null)
    }

    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> = Tasks.call(executor) {
        synchronized(lock) {
            val due = System.currentTimeMillis() - lastFetchMillis >= minimumFetchIntervalInSeconds * 1000
            if (fetched == null || due) {
                fetched = readTemplate()
                lastFetchMillis = System.currentTimeMillis()
            }
        }
        null
    }

    fun fetchAndActivate(): Task<Boolean> =
        fetch(synchronized(lock) { settings.minimumFetchIntervalInSeconds }).onSuccessTask(executor) { activate() }

    /** Makes the fetched values active; answers true when that changed them. */
    fun activate(): Task<Boolean> = Tasks.call(executor) {
        synchronized(lock) {
            val values = fetched
            (values != null && values != active).also { if (it) active = values!! }
        }
    }

    /**
     * Returns nothing here. The library returns a ConfigUpdateListenerRegistration through which
     * the listener can be removed.
     */
    fun addOnConfigUpdateListener(listener: ConfigUpdateListener) {
        synchronized(lock) {
            updateListeners.add(listener)
            if (watcher == null) watcher = Thread(::watchTemplate, "remote-config-updates").apply { isDaemon = true; start() }
        }
    }

    private fun watchTemplate() {
        var known = runCatching { readTemplate() }.getOrNull()
        while (true) {
            Thread.sleep(WATCH_INTERVAL_MILLIS)
            val read = runCatching { readTemplate() }
            val current = read.getOrNull()
            if (current == null) {
                val exception = FirebaseRemoteConfigException(
                    "Template unreadable", FirebaseRemoteConfigException.Code.CONFIG_UPDATE_STREAM_ERROR, read.exceptionOrNull()
                )
                synchronized(lock) { updateListeners.toList() }.forEach { it.onError(exception) }
                continue
            }
            if (current == known) continue
            val old = known.orEmpty()
            val updatedKeys = (old.keys + current.keys).filterTo(mutableSetOf()) { old[it] != current[it] }
            known = current
            val listeners = synchronized(lock) {
                fetched = current
                lastFetchMillis = System.currentTimeMillis()
                updateListeners.toList()
            }
            listeners.forEach { it.onUpdate(ConfigUpdate(updatedKeys)) }
        }
    }

    private fun readTemplate(): Map<String, String> {
        val path = System.getProperty(TEMPLATE_PROPERTY)
            ?: throw FirebaseRemoteConfigException("No template: set $TEMPLATE_PROPERTY")
        val json = runCatching { JSONObject(File(path).readText()) }
            .getOrElse { throw FirebaseRemoteConfigException("Fetch failed: ${it.message}", cause = it) }
        return json.keys().asSequence().associateWith { json.get(it).toString() }
    }

    companion object {
        const val TEMPLATE_PROPERTY = "remoteconfig.template"
        private const val WATCH_INTERVAL_MILLIS = 200L
        val instance by lazy { FirebaseRemoteConfig() }
    }
}
