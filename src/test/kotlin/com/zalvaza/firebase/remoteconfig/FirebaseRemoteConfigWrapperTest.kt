/*
 * Tests the remote config wrapper against a JSON template file whose path is passed through a
 * system property, so each test rewrites the file to change what a fetch returns. Results reach a
 * proxy listener as strings or FetchData. nextResult pumps the main looper until a new result
 * arrives.
 */
package com.zalvaza.firebase.remoteconfig

import com.zalvaza.firebase.remoteconfig.serialization.ConfigEntry
import com.zalvaza.firebase.remoteconfig.serialization.FetchData
import com.zalvaza.firebase.remoteconfig.unityproxy.JavaNativeProxy
import examples.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class FirebaseRemoteConfigWrapperTest {
    private val received = mutableListOf<Any>()
    private val template = File.createTempFile("template", ".json")
    private val wrapper = FirebaseRemoteConfigWrapper.getInstance()
    /**
     * A fresh random value per test instance, so entries left over in the shared wrapper cannot
     * satisfy the checks.
     */
    private val value = UUID.randomUUID().toString()

    @Before
    fun setUp() {
        template.writeText("""{"level": "$value", "coins": 5}""")
        System.setProperty("remoteconfig.template", template.path)
        wrapper.unityProxyListener = object : JavaNativeProxy {
            override fun InitializeSucceeded() { received.add("initialized") }
            override fun FetchSucceeded(fetchData: FetchData) { received.add(fetchData) }
            override fun FetchFailed() { received.add("failed") }
        }
    }

    /**
     * The count is taken before waiting, so only a result added after this call ends the wait.
     */
    private fun nextResult(): Any {
        val count = received.size
        runMainLooperUntil { received.size > count }
        return received.last()
    }

    @Test
    fun fetchSendsEveryEntryAndKeepsTheCacheWithinTheInterval() {
        // The 3600 interval is what makes the non-forced fetch below return the cache.
        // Initialization reports synchronously, since the single entry is checked at once.
        wrapper.initialize(3600)
        assertEquals("initialized", received.single())
        wrapper.fetch(true)
        val fetched = nextResult() as FetchData
        assertTrue(fetched.activated)
        assertTrue(fetched.entries.containsAll(listOf(ConfigEntry("level", value), ConfigEntry("coins", "5"))))

        template.writeText("""{"level": "changed"}""")
        // A non-forced fetch within the interval returns the cached entries, not activated, and
        // ignores the rewritten file.
        wrapper.fetch(false)
        val cached = nextResult() as FetchData
        assertFalse(cached.activated)
        assertTrue(ConfigEntry("level", value) in cached.entries)

        // A forced fetch rereads the file, and entries missing from it disappear.
        wrapper.fetch(true)
        assertEquals(listOf(ConfigEntry("level", "changed")), (nextResult() as FetchData).entries)
    }

    @Test
    fun fetchFailsWithoutAReadableTemplate() {
        template.writeText("not json")
        wrapper.fetch(true)
        assertEquals("failed", nextResult())
    }

    @Test
    fun aTemplateChangeAfterASuccessfulFetchArrivesAsAnUpdate() {
        wrapper.fetch(true)
        nextResult()
        Thread.sleep(300)
        template.writeText("""{"level": "$value", "event": "on"}""")
        // No fetch is called here. The update must arrive on its own after the file change, as an
        // activated FetchData containing the new entry.
        runMainLooperUntil { received.any { it is FetchData && it.activated && ConfigEntry("event", "on") in it.entries } }
    }
}
