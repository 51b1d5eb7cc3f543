// Stand-in for NewsAPI, the URL decoder, the news counter and the article pages: one local JDK HTTP server over news.json.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    private val counts = HashMap<String, Int>()
    private var lastDecode = 0L

    val base: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        val data = JSONObject(File("stubs/standin/news.json").readText().replace("{base}", base))
        server.createContext("/") { handle(it, data) }
        server.start()
        System.setProperty("buzzline.server", base)
        base
    }

    private fun handle(exchange: HttpExchange, data: JSONObject) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        var status = 200
        val body: Any = when {
            path.startsWith("/v2/") -> {
                val q = query["q"].orEmpty()
                val articles = data.getJSONArray("articles")
                val found = JSONArray((0 until articles.length()).map { articles.getJSONObject(it) }.filter {
                    // top-headlines ignores q, country and category here, while NewsAPI filters on
                    // them.
                    if (path.endsWith("top-headlines")) it.optBoolean("top") else q.isNotEmpty() && it.optString("title").contains(q, true)
                })
                when {
                    // Only the apiKey query parameter is checked; NewsAPI also accepts the key in
                    // an X-Api-Key header.
                    query["apiKey"].isNullOrEmpty() -> error(401.also { status = it }, "apiKeyMissing", "Your API key is missing.")
                    path.endsWith("everything") && q.isEmpty() -> error(400.also { status = it }, "parametersMissing", "Required parameters are missing: q")
                    else -> JSONObject().put("status", "ok").put("totalResults", found.length()).put("articles", found)
                }
            }
            path == "/decode" -> synchronized(this) {
                val now = System.currentTimeMillis()
                if (now - lastDecode < 900) status = 429
                lastDecode = now
                JSONObject().put("decoded_url", URLDecoder.decode(query["url"].orEmpty(), "UTF-8"))
            }
            path.startsWith("/api/counter/") -> synchronized(counts) {
                val key = path.substringAfterLast("/")
                if (exchange.requestMethod == "POST") counts[key] = (counts[key] ?: 0) + 1
                JSONObject().put("accessCount", counts[key] ?: 0)
            }
            path == "/image.png" -> File("stubs/standin/image.png").readBytes()
            else -> data.getJSONObject("pages").optString(path).ifEmpty { null.also { status = 404 } } ?: "Not found"
        }
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is JSONObject) "application/json" else if (body is ByteArray) "image/png" else "text/html")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(status: Int, code: String, message: String) = JSONObject().put("status", "error").put("code", code).put("message", message)
}
