/*
 * Collects small contracts and helpers: provider interfaces that each return one value, an HTTP
 * request and result model with a connection-backed stream, a list type that can be copied with a
 * new capacity, reflective field access, settings data classes, Uri-to-file-descriptor loaders and
 * a ByteBuffer media source. The pieces mostly stand alone. DescriptorLoader turns a string into a
 * Uri before passing it to the loader it wraps, such as the one SetupConfig.build returns.
 */
package unnamed

import android.content.Context
import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.nio.ByteBuffer
import org.json.JSONObject
import sun.misc.Unsafe

interface ValueProvider {
    fun get(): Any?
}

interface ClassProvider : ValueProvider

interface ConfigValueProvider : ValueProvider

interface BooleanFlagProvider : ValueProvider

interface StringFlagProvider : ValueProvider

interface SettingProvider : ValueProvider

interface UrlFlagProvider : ValueProvider

interface LazyValueProvider : ValueProvider

interface CodesFlagProvider : ValueProvider

interface ElapsedClock {
    fun elapsedRealtime(): Long
}

interface TextLookup {
    fun lookup(key: String, defaultValue: String): String?
}

interface SettingsParser {
    fun parseSettings(timeProvider: TimeProvider, json: JSONObject): AppSettings
}

interface LoaderFactory {
    fun build(factory: SetupConfig): DataLoader

    fun teardown()
}

interface MediaSourceBinder {
    fun setDataSource(extractor: MediaExtractor, source: Any)

    fun setDataSource(retriever: MediaMetadataRetriever, source: Any)
}

interface SessionCloser {
    fun accept(session: Any)
}

class NetworkRequest(@JvmField val url: String, @JvmField val method: Int, private val headers: Map<String, String>, private val body: ByteArray?) {
    /**
     * Each retry waits a fixed 2500 ms.
     */
    @JvmField
    val retryPolicy = RetryDelays(2500)

    fun getHeaders() = headers

    fun getBody() = body
}

data class HeaderEntry(val name: String, val value: String)

class HttpResult(val statusCode: Int, val headers: List<HeaderEntry>, val contentLength: Int, val content: InputStream?)

/**
 * Falls back to the error stream when opening the response body throws, so error bodies can still
 * be read; closing the stream also disconnects.
 */
class ConnectionInputStream(private val connection: HttpURLConnection) :
    FilterInputStream(try { connection.inputStream } catch (e: IOException) { connection.errorStream }) {
    override fun close() {
        super.close()
        connection.disconnect()
    }
}

interface MutableMessageList : MutableList<Any?> {
    fun mutableCopyWithCapacity(capacity: Int): MutableMessageList
}

class BaseMessageList(capacity: Int, @JvmField val isMutable: Boolean) : ArrayList<Any?>(capacity), MutableMessageList {
    /**
     * The capacity is only the starting size. All elements are copied, and the copy is always
     * mutable.
     */
    override fun mutableCopyWithCapacity(capacity: Int) = BaseMessageList(capacity, true).also { it.addAll(this) }
}

object UnsafeFields {
    /**
     * Fetches the Unsafe instance through its theUnsafe field with reflection.
     */
    private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe

    /**
     * offset must be a field offset for the target's class, such as one from
     * Unsafe.objectFieldOffset. Reads and writes through it skip both access checks and type
     * checks.
     */
    fun getObject(offset: Long, target: Any): Any? = unsafe.getObject(target, offset)

    fun putObject(target: Any, offset: Long, value: Any?) = unsafe.putObject(target, offset, value)
}

fun interface TimeProvider {
    fun currentTimeMillis(): Long
}

data class SessionSettings(val maxCustomExceptionEvents: Int, val maxCompleteSessionsCount: Int)

data class FeatureFlags(val collectReports: Boolean, val collectAnrs: Boolean, val collectBuildIds: Boolean)

data class AppSettings(
    val expiresAt: Long,
    val sessionSettings: SessionSettings,
    val featureFlags: FeatureFlags,
    val onDemandUploadRatePerMinute: Double,
    val onDemandBackoffBase: Double,
    val onDemandBackoffStepDurationSeconds: Int,
)

fun interface DataLoader {
    fun load(model: Any): Any?
}

class SetupConfig(val context: Any?, val afmaVersion: Any?, val label: Any?, val extraParams: Any = LinkedHashMap<String, String>()) {
    /**
     * context must be a Context and the loaded model a Uri. Each load opens a read-only descriptor
     * through the content resolver, and the caller owns it and must close it.
     */
    fun build(modelClass: Class<*>, dataClass: Class<*>) = DataLoader { (context as Context).contentResolver.openFileDescriptor(it as Uri, "r") }
}

class DescriptorLoader(private val uriLoader: DataLoader, variant: Int) : DataLoader {
    override fun load(model: Any) = uriLoader.load(model.toString().let { if (it.startsWith("/")) Uri.fromFile(File(it)) else Uri.parse(it) })
}

object PlatformInfo {
    /**
     * Read once, when the object is first used.
     */
    val SDK_INT = Build.VERSION.SDK_INT
}

object Failures {
    /**
     * Runtime exceptions are rethrown unchanged; checked ones are wrapped in a RuntimeException.
     */
    fun propagate(e: Throwable): Nothing = throw e as? RuntimeException ?: RuntimeException(e)
}

class ByteBufferMediaSource(private val buffer: ByteBuffer) : MediaDataSource() {
    override fun readAt(position: Long, dest: ByteArray, offset: Int, size: Int): Int {
        // Returning -1 tells the media framework that the position is at or past the end.
        if (position >= buffer.limit()) return -1
        // Copies no more than the bytes left: with limit 100, position 90 and size 32 it returns
        // 10.
        val count = minOf(size.toLong(), buffer.limit() - position).toInt()
        // The absolute get leaves the buffer's position unchanged, so reads at any offset are
        // independent of each other.
        buffer.get(position.toInt(), dest, offset, count)
        return count
    }

    /**
     * The size is the limit, not the capacity.
     */
    override fun getSize() = buffer.limit().toLong()

    override fun close() {}
}
