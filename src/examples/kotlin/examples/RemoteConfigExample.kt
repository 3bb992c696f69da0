package examples

import com.zalvaza.firebase.remoteconfig.FirebaseRemoteConfigWrapper
import com.zalvaza.firebase.remoteconfig.serialization.FetchData
import com.zalvaza.firebase.remoteconfig.unityproxy.JavaNativeProxy
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Unity's part for the remote config plug-in: a proxy that prints what arrives, then initialize,
 * fetch (cached and ignoring the cache), a fetch without a readable template, and a change of the
 * template that arrives as a real-time update. The template is a copy of the one that the
 * remoteconfig.template setting names.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigExample {

    @Test
    fun run() {
        // The run rewrites the template at the end, so it works on a copy and points the property
        // at it.
        val template = File.createTempFile("template", ".json").apply {
            writeText(File(System.getProperty("remoteconfig.template")).readText())
        }
        System.setProperty("remoteconfig.template", template.path)
        val received = mutableListOf<String>()
        val wrapper = FirebaseRemoteConfigWrapper.getInstance()
        wrapper.unityProxyListener = object : JavaNativeProxy {
            override fun InitializeSucceeded() = print(received, "InitializeSucceeded")
            override fun FetchSucceeded(fetchData: FetchData) = print(received, "FetchSucceeded $fetchData")
            override fun FetchFailed() = print(received, "FetchFailed")
        }

        wrapper.initialize()
        wrapper.fetch(false)
        // initialize and the first fetch each answer once, giving two lines.
        runMainLooperUntil { received.size == 2 }
        wrapper.fetch(true)
        // The waits count lines, so each call must answer exactly once, or later waits misfire or
        // time out.
        runMainLooperUntil { received.size == 3 }

        // A file that does not exist, so this fetch has no readable template; the property is
        // restored after its answer.
        System.setProperty("remoteconfig.template", File(template.parent, "missing.json").path)
        wrapper.fetch(true)
        runMainLooperUntil { received.size == 4 }
        System.setProperty("remoteconfig.template", template.path)

        // No call follows the write, so the fifth line can only come from the real-time update.
        template.writeText(JSONObject(template.readText()).put("example_update", "changed").toString())
        println("template changed")
        runMainLooperUntil { received.size == 5 }
    }

    private fun print(received: MutableList<String>, line: String) {
        println(line)
        received.add(line)
    }
}
