/*
 * Tests NewsFetcher's helpers that lie outside the news flow: a raw HTTP call, an Unsafe-based
 * list swap, Csi reporter setup, settings parsing, flag lookups, ViewModel creation, ByteBuffer
 * media sources, a file loader, JS handler removal and an enum. Each test builds its own inputs,
 * from throwaway JDK HTTP servers and sockets to Robolectric's shadow media registries. Each then
 * asserts on the returned values or on the arguments the helper changed. The tests share nothing
 * but the Robolectric application.
 */
package com.cydevik.buzzline

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import com.cydevik.buzzline.enums.LambdaCounterAction
import com.cydevik.buzzline.viewmodels.NewsItemViewModel
import com.cydevik.buzzline.viewmodels.NotificationViewModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.AbstractMap.SimpleEntry
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import sun.misc.Unsafe
import unnamed.AppSettings
import unnamed.BaseMessageList
import unnamed.ByteBufferMediaSource
import unnamed.CsiFieldType
import unnamed.CsiReporter
import unnamed.FeatureFlags
import unnamed.HeaderEntry
import unnamed.JavascriptSessionImpl
import unnamed.JsBridge
import unnamed.JsEventHandler
import unnamed.ModelExtras
import unnamed.NetworkRequest
import unnamed.NewsFetcher
import unnamed.NewsFetcher.Companion.DEFAULT
import unnamed.NewsFragmentViewModel
import unnamed.SessionSettings
import unnamed.SetupConfig
import unnamed.TypeRefs

@RunWith(RobolectricTestRunner::class)
class OtherCallsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun executeRequestSendsHeadersAndBodiesAndRejectsABadStatus() {
        // Each request appends "method, X-A, Content-Type, body"; a missing header shows as null.
        val seen = ArrayList<String>()
        // Port 0 lets the OS choose a free port, which is read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            seen += listOf(it.requestMethod, it.requestHeaders.getFirst("X-A"), it.requestHeaders.getFirst("Content-Type"), it.requestBody.readBytes().decodeToString()).joinToString()
            // A length of -1 in sendResponseHeaders means the response has no body, which is what
            // the /empty case checks.
            if (it.requestURI.path == "/empty") it.sendResponseHeaders(204, -1) else it.sendResponseHeaders(200, 2)
            it.responseBody.use { body -> if (it.requestURI.path != "/empty") body.write("ok".toByteArray()) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        // The second NetworkRequest argument picks the method: 0 sends GET and 1 sends POST, as
        // the seen list confirms. The request's own X-A header wins over the extra one with the
        // same name.
        val get = NewsFetcher.executeRequest(NetworkRequest("$url/a", 0, mapOf("X-A" to "own"), null), mapOf("X-A" to "extra"))
        assertEquals(200, get.statusCode)
        assertEquals("ok", get.content!!.use { it.readBytes().decodeToString() })
        // HttpURLConnection reports the status line under a null key. headersToList must drop that
        // key and flatten multi-valued headers in their order.
        assertEquals(listOf(HeaderEntry("A", "1"), HeaderEntry("A", "2")), NewsFetcher.headersToList(mapOf(null to listOf("HTTP/1.1 200 OK"), "A" to listOf("1", "2"))))
        // A POST body sent without a Content-Type is expected to go out as form-urlencoded UTF-8.
        NewsFetcher.executeRequest(NetworkRequest("$url/a", 1, emptyMap(), "b=1".toByteArray()), emptyMap())
        val empty = NewsFetcher.executeRequest(NetworkRequest("$url/empty", 0, emptyMap(), null), emptyMap())
        // A 204 with no body reports a content length of -1 and a null content stream.
        assertEquals(-1, empty.contentLength)
        assertNull(empty.content)
        assertEquals(listOf("GET, own, null, ", "POST, null, application/x-www-form-urlencoded; charset=UTF-8, b=1", "GET, null, null, "), seen)
        server.stop(0)
        // This socket writes a status line with no numeric code and then closes. Parsing that line
        // has to end in an IOException.
        val garbled = ServerSocket(0)
        Thread { garbled.accept().use { it.getOutputStream().write("HTTP/1.1 OK\r\n\r\n".toByteArray()) } }.start()
        assertThrows(IOException::class.java) { NewsFetcher.executeRequest(NetworkRequest("http://127.0.0.1:${garbled.localPort}/", 0, emptyMap(), null), emptyMap()) }
        garbled.close()
    }

    /**
     * Declared as Any and exposed as a plain JVM field, so Unsafe.objectFieldOffset can address it
     * and mutableListAt can store a different list object in it.
     */
    class Message {
        @JvmField
        var list: Any = BaseMessageList(5, false).apply { addAll(1..5) }
    }

    @Test
    fun mutableListAtReplacesAnImmutableListOnce() {
        // The Unsafe instance lives in the private static field theUnsafe and is read here by
        // reflection.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val offset = unsafe.objectFieldOffset(Message::class.java.getDeclaredField("list"))
        val message = Message()
        val original = message.list
        // The first call must replace the field with an equal but distinct list that reports
        // isMutable. The second call returns that same object, so the copy happens only once.
        val copy = NewsFetcher.mutableListAt(offset, message)
        assertNotSame(original, copy)
        assertEquals(original, copy)
        assertTrue((copy as BaseMessageList).isMutable)
        assertSame(copy, message.list)
        assertSame(copy, NewsFetcher.mutableListAt(offset, message))
    }

    @Test
    fun configureCsiNeedsContextAndAfmaVersionThenFillsTheReporter() {
        val reporter = CsiReporter()
        assertThrows(IllegalArgumentException::class.java) { NewsFetcher.configureCsi(reporter, SetupConfig(null, "1.0", "label")) }
        assertThrows(IllegalArgumentException::class.java) { NewsFetcher.configureCsi(reporter, SetupConfig(app, "", "label")) }
        // A null context or an empty version throws before the reporter is touched, as the
        // still-null context shows.
        assertNull(reporter.context)
        NewsFetcher.configureCsi(reporter, SetupConfig(app, "1.0", "label", linkedMapOf("k" to "v")))
        assertEquals(listOf(app, "1.0", "label", false), listOf(reporter.context, reporter.afmaVersion, reporter.label, (reporter.writeToFile as AtomicBoolean).get()))
        assertEquals(mapOf("k" to "v"), reporter.params)
        // The field types are fixed entries that the config never passes in.
        assertEquals(mapOf("action" to CsiFieldType.DEFAULT, "ad_format" to CsiFieldType.DEFAULT, "e" to CsiFieldType.SPECIAL), reporter.fieldTypes)
    }

    @Test
    fun parseSettingsFallsBackToDefaultsButNeedsFeatures() {
        val now = System.currentTimeMillis()
        // Empty features is enough: every other value takes its default. expiresAt is the current
        // time plus one hour (3,600,000 ms), and the check allows up to 1 s of drift.
        val defaults = DEFAULT.parseSettings({ 0 }, JSONObject("{features: {}}"))
        assertEquals(AppSettings(defaults.expiresAt, SessionSettings(8, 3), FeatureFlags(true, false, false), 10.0, 1.2, 60), defaults)
        assertTrue(defaults.expiresAt - now in 3_600_000L..3_601_000L)
        val json = JSONObject("{session: {max_custom_exception_events: 2}, features: {collect_anrs: true}, expires_at: 5, on_demand_backoff_base: 2}")
        // Given keys override the defaults one at a time. max_custom_exception_events 2 leaves the
        // other session value at 3. collect_anrs sets the second flag. expires_at 5 is taken as
        // is. on_demand_backoff_base 2 replaces 1.2.
        assertEquals(AppSettings(5, SessionSettings(2, 3), FeatureFlags(true, true, false), 10.0, 2.0, 60), DEFAULT.parseSettings({ 0 }, json))
        // Unlike the other keys, a missing features object throws.
        assertThrows(JSONException::class.java) { DEFAULT.parseSettings({ 0 }, JSONObject("{}")) }
    }

    @Test
    fun flagsAnswerByVariant() {
        assertEquals(false, NewsFetcher.BOOLEAN_FLAG.get())
        assertEquals("_f,_v,_cmp", NewsFetcher.CACHED_EVENTS_FLAG.get())
        assertEquals("https://app-measurement.com/a", NewsFetcher.UPLOAD_URL_FLAG.get())
        assertEquals("404,429,503,504", NewsFetcher.BACKOFF_CODES_FLAG.get())
        // DEFAULT answers get() with the same value as BACKOFF_CODES_FLAG.
        assertEquals("404,429,503,504", DEFAULT.get())
        assertTrue(assertThrows(RuntimeException::class.java) { NewsFetcher.VIDEO_FRAME_PROCESSOR_BUILDER.get() }.cause is ClassNotFoundException)
        // lookup gives null even though a default is passed.
        assertNull(DEFAULT.lookup("key", "default"))
        // Robolectric's clock only moves when the test advances it, so the two readings can be
        // compared exactly.
        assertEquals(SystemClock.elapsedRealtime(), DEFAULT.elapsedRealtime())
    }

    @Test
    fun createInstantiatesEachViewModel() {
        assertTrue(DEFAULT.create(NotificationViewModel::class.java) is NotificationViewModel)
        assertTrue(DEFAULT.create(NewsItemViewModel::class.java, ModelExtras()) is NewsItemViewModel)
        // create comes in three forms: by class, by class with extras, and by TypeRefs token with
        // extras. Each must return the requested ViewModel type.
        assertTrue(DEFAULT.create(TypeRefs.of(NewsFragmentViewModel::class.java), ModelExtras()) is NewsFragmentViewModel)
    }

    @Test
    fun mediaSourcesReadFromTheBuffer() {
        // The metadata and track are registered for a source built from an empty buffer, but
        // setDataSource gets a one-byte buffer. The shadows' lookups must still find them.
        val source = DataSource.toDataSource(ByteBufferMediaSource(ByteBuffer.allocate(0)))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mp4")
        ShadowMediaExtractor.addTrack(source, MediaFormat(), byteArrayOf())
        val retriever = MediaMetadataRetriever()
        val extractor = MediaExtractor()
        DEFAULT.setDataSource(retriever, ByteBuffer.allocate(1))
        DEFAULT.setDataSource(extractor, ByteBuffer.allocate(1))
        assertEquals("audio/mp4", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE))
        assertEquals(1, extractor.trackCount)
        val buffer = ByteBufferMediaSource(ByteBuffer.wrap(byteArrayOf(1, 2, 3)))
        val dest = ByteArray(4)
        // Over [1, 2, 3], reading from position 1 at offset 1 asks for 4 bytes but only 2 remain.
        // So 2 and 3 land in dest[1] and dest[2], 2 is returned, and dest[0] and dest[3] stay 0.
        assertEquals(2, buffer.readAt(1, dest, 1, 4))
        assertEquals(listOf<Byte>(0, 2, 3, 0), dest.toList())
        // Position 3 equals the buffer size, so nothing is left to read and -1 marks the end.
        assertEquals(-1, buffer.readAt(3, dest, 0, 1))
    }

    @Test
    fun builtLoaderOpensAPathThroughTheContentResolver() {
        val file = File(app.filesDir, "data.txt").apply { writeText("data") }
        // The loader takes a plain file path and returns a ParcelFileDescriptor. Reading through
        // AutoCloseInputStream also closes that descriptor.
        val descriptor = DEFAULT.build(SetupConfig(app, null, null)).load(file.path) as ParcelFileDescriptor
        assertEquals("data", ParcelFileDescriptor.AutoCloseInputStream(descriptor).reader().use { it.readText() })
    }

    @Test
    fun acceptUnregistersEveryHandler() {
        val bridge = JsBridge()
        val handlers = listOf(JsEventHandler {}, JsEventHandler {})
        bridge["a"] = handlers[0]
        bridge["b"] = handlers[1]
        val session = JavascriptSessionImpl(bridge)
        @Suppress("UNCHECKED_CAST")
        (session.eventHandlers as HashSet<Any>).addAll(listOf(SimpleEntry("a", handlers[0]), SimpleEntry("b", handlers[1])))
        DEFAULT.accept(session)
        // accept must remove every paired name from the bridge and empty the set.
        assertTrue(bridge.isEmpty())
        assertTrue((session.eventHandlers as Set<*>).isEmpty())
    }

    @Test
    fun counterActionsKeepTheirCodes() {
        assertEquals(listOf(LambdaCounterAction.GET, LambdaCounterAction.INCREMENT), LambdaCounterAction.getEntries())
        // The codes must stay 17 and 23, in declaration order.
        assertEquals(listOf(17, 23), LambdaCounterAction.getEntries().map { it.code })
    }
}
