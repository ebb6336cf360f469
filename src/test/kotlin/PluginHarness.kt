import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** Does the host's part for a plug-in under test: loads it, calls its methods, hears its events. */
class PluginHarness<P : Plugin>(val plugin: P) {
    class Answer(val resolved: Boolean, val data: JSObject)

    val events = CopyOnWriteArrayList<Pair<String, JSObject>>()

    init {
        plugin.context = RuntimeEnvironment.getApplication()
        plugin.eventListener = { name, data -> events.add(name to data) }
        plugin.load()
    }

    fun call(method: P.(PluginCall) -> Unit, options: String = "{}"): Answer {
        var answer: Answer? = null
        plugin.method(PluginCall(JSObject(options)) { resolved, data -> answer = Answer(resolved, data) })
        idleUntil { answer != null }
        return answer!!
    }

    fun events(name: String) = events.filter { it.first == name }.map { it.second }

    /** Idles the main looper, where the plug-ins answer and notify, until [done] or 60 s. */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
