// The example start: does Capacitor's part under Robolectric and no more. It creates each plug-in
// with the app context, calls load(), then runs the calls file (-Dcalls, default
// example/calls.txt) a line at a time, printing each call's answer and every event.
import android.Manifest
import android.os.Looper
import android.util.Base64
import com.cyleto.capacitor.scanprint.ScanPrintPlugin
import com.cyleto.capacitor.starxpand.StarXpandPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10Logger
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.starlogger.StarLogger
import android.graphics.BitmapFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInPrinters
import standin.StandInScanner
import java.io.File
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException

@RunWith(RobolectricTestRunner::class)
class ExampleStart {
    private val app = RuntimeEnvironment.getApplication()
    private val eventCounts = mutableMapOf<String, Int>()
    private val outputDir = File("target/example").apply { mkdirs() }

    @Test
    fun run() {
        // Robolectric prints each broadcast's receivers on System.err; the transcript leaves them out.
        System.setErr(object : PrintStream(System.err, true) {
            override fun format(format: String, vararg args: Any?): PrintStream =
                if (format.startsWith("Intent = ")) this else super.format(format, *args)
        })
        val plugins = mapOf<String, Plugin>("ScanPrint" to ScanPrintPlugin(), "StarXpand" to StarXpandPlugin())
        for ((name, plugin) in plugins) {
            plugin.context = app
            plugin.eventListener = { event, data -> printEvent("$name.$event", data) }
            plugin.load()
        }
        File(System.getProperty("calls") ?: "example/calls.txt").forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            println(if (line.startsWith("#")) line else "> $line")
            if (!line.startsWith("#")) run(line.trim(), plugins)
            idle(50)
        }
        plugins.values.forEach { it.handleOnDestroy() }
    }

    private fun run(line: String, plugins: Map<String, Plugin>) {
        val words = line.split(Regex("\\s+"))
        when (words[0]) {
            "scanner" -> when (words[1]) {
                "attach" -> StandInScanner.attach(app, permission = words.getOrNull(2) != "no-permission")
                "detach" -> StandInScanner.detach(app)
                "paper" -> File(words[2]).readBytes().let { StandInScanner.insertPaper(BitmapFactory.decodeByteArray(it, 0, it.size)) }
            }
            "printer" -> printer(words[1], InterfaceType.valueOf(words[2]), words[3], line.split(" ", limit = 5).getOrElse(4) { "" })
            "grant" -> shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            "logger" -> {
                StarIO10Logger.getInstance(app).run { if (words[1] == "start") start() else stop() }
                val log = File(app.filesDir, "StarIO10/logs/${StarLogger.LOG_FILE_NAME}")
                println(if (log.exists()) "  ${log.path}:\n" + log.readText().prependIndent("  | ") else "  no log yet")
            }
            "wait" -> if (words[1].all { it.isDigit() }) idle(words[1].toLong()) else waitFor(words[1], words.getOrElse(2) { "1" }.toInt())
            else -> call(plugins, line)
        }
    }

    /** `printer add|status|show <InterfaceType> <identifier> [firmware name | status JSON]` */
    private fun printer(action: String, type: InterfaceType, identifier: String, rest: String) {
        when (action) {
            "add" -> StandInPrinters.add(type, identifier, rest)
            "status" -> StandInPrinters.find(type, identifier)!!.status = JSONObject(rest).let {
                StarPrinterStatus(it.optBoolean("hasError"), it.optBoolean("paperEmpty"), it.optBoolean("coverOpen"), it.optBoolean("drawerOpenCloseSignal"))
            }
            "show" -> StandInPrinters.find(type, identifier)!!.documents.forEach { println(shorten(it).prependIndent("  | ")) }
        }
    }

    /** `Plugin.method {json}`: calls that @PluginMethod as JavaScript would, and idles until it answers. */
    private fun call(plugins: Map<String, Plugin>, line: String) {
        val target = line.substringBefore(" ")
        val plugin = plugins.getValue(target.substringBefore("."))
        val method = plugin.javaClass.methods.first {
            it.name == target.substringAfter(".") && it.isAnnotationPresent(PluginMethod::class.java)
        }
        var answered = false
        val call = PluginCall(JSObject(line.substringAfter(" ", "{}"))) { resolved, result ->
            answered = true
            println(
                if (resolved) "  resolve ${shorten(result.toString())}"
                else "  ${"reject ${result.optString("code")}".trimEnd()}: ${result.optString("message")}"
            )
        }
        try {
            method.invoke(plugin, call)
        } catch (e: InvocationTargetException) {
            // The host answers a call whose method throws with a reject, as Capacitor's bridge does.
            call.reject(e.cause.toString())
        }
        val deadline = System.currentTimeMillis() + 60_000
        while (!answered && System.currentTimeMillis() < deadline) idle(5)
        if (!answered) println("  (no answer in 60 s)")
    }

    private fun printEvent(name: String, data: JSObject) {
        eventCounts[name] = (eventCounts[name] ?: 0) + 1
        println("  event $name ${shorten(data.toString())}")
        if (name == "ScanPrint.scanComplete") {
            val file = File(outputDir, "scan-${eventCounts[name]}.jpg")
            file.writeBytes(Base64.decode(data.getString("imageBase64"), Base64.DEFAULT))
            println("  image ${data.getInt("width")}x${data.getInt("height")} written to ${file.path}")
        }
    }

    /** `wait ScanPrint.scanComplete 2`: idles until that many such events have come, for up to 60 s. */
    private fun waitFor(event: String, count: Int) {
        val deadline = System.currentTimeMillis() + 60_000
        while ((eventCounts[event] ?: 0) < count && System.currentTimeMillis() < deadline) idle(5)
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    private fun shorten(text: String) = text.replace(Regex("[A-Za-z0-9+/=\\\\]{120,}")) { "${it.value.take(24)}...(${it.value.length} chars)" }
}
