// Stand-ins for FCM's message and for the ad SDK and measurement pieces that NewsFetcher calls: plain values, no SDK behind them.
package unnamed

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class PushMessage(@JvmField val data: Map<String, String?>)

class Flag<T>(private val default: T) {
    @JvmField
    var override: T? = null

    fun get(): T = override ?: default
}

object CsiFlags {
    @JvmField
    val WRITE_TO_FILE = Flag(false)
}

enum class CsiFieldType { DEFAULT, SPECIAL }

class CsiReporter {
    var context: Context? = null
    var afmaVersion: String? = null
    var label: String? = null
    var writeToFile: Any? = null
    var outputFile: File? = null
    val params: Any = LinkedHashMap<String, String>()
    val fieldTypes: Any = HashMap<String, Any>()
}

class ReporterTask(variant: Int, private val reporter: CsiReporter) : Runnable {
    override fun run() = AdLog.debug("CSI reporter ready: ${reporter.label}")
}

object BackgroundExecutors {
    val DEFAULT = Executor { Thread(it).start() }
}

object AdLog {
    fun debug(message: String) {
        Log.d("Ads", message)
    }
}

interface JavascriptSession

fun interface JsEventHandler {
    fun handle(data: Any?)
}

class JsBridge : HashMap<String, JsEventHandler>() {
    fun unregister(name: String, handler: JsEventHandler) {
        remove(name, handler)
    }
}

class JavascriptSessionImpl(val bridge: JsBridge) : JavascriptSession {
    val eventHandlers: Any = HashSet<java.util.AbstractMap.SimpleEntry<String, JsEventHandler>>()
}

object MeasurementFlags {
    val BOOLEAN_FLAG = Flag(false)
}

class MeasurementFlagHolder {
    val delegate = lazy<Any> { MeasurementFlags }

    companion object {
        val INSTANCE = MeasurementFlagHolder()
    }
}

object MeasurementFlagList {
    val ALL = listOf(MeasurementFlags.BOOLEAN_FLAG)
}

object FlagInitializer {
    val READY = AtomicBoolean(true)
}

class FlagFactory {
    fun stringFlag(id: Int, name: String, default: String) = Flag(default)

    companion object {
        val DEFAULT = FlagFactory()
    }
}
