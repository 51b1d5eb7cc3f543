/*
 * Stores news articles in a local SQLite table and defines the network and helper pieces used to
 * fill it. NewsArticleRepository shares one writable database per application context and reads
 * rows through NewsArticleDaoImpl, which always returns them newest first; inserts either replace
 * existing rows with the same id or keep them. Retrofit interfaces describe the news, URL decoding
 * and counter endpoints, HttpClients supplies the OkHttp client whose host a system property can
 * redirect, and NewsCounterStore keeps counter values in shared preferences. The task classes wrap
 * single calls as suspend functions that take a CoroutineScope.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Base64
import com.cydevik.buzzline.MainActivity
import com.cydevik.buzzline.retrofit.response.lambda.DecodedNewsUrlResponse
import com.cydevik.buzzline.retrofit.response.lambda.NewsCounterResponse
import com.cydevik.buzzline.retrofit.response.newsapi.NewsResponse
import com.cydevik.buzzline.viewmodels.NewsItemViewModel
import com.google.gson.Gson
import java.time.Instant
import java.util.WeakHashMap
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

class NewsArticle(
    val id: String,
    val title: String,
    val category: String,
    var imageUrl: String,
    var articleUrl: String,
    val publishedAt: Long,
    var content: String,
) {
    /**
     * Lazy, so callers read counterKey.value. URL-safe Base64 without padding or line breaks keeps
     * the key usable as one path segment; for example, an id of "ab" becomes "YWI".
     */
    val counterKey = lazy { Base64.encodeToString(id.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
}

class NewsDatabase(context: Context) : SQLiteOpenHelper(context, "buzzline.db", null, 1) {
    /**
     * The column order here is the order in which NewsArticleDaoImpl reads by index, so changing
     * it shifts every field.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE articles (id TEXT PRIMARY KEY, title TEXT, category TEXT, imageUrl TEXT, articleUrl TEXT, publishedAt INTEGER, content TEXT)",
    )

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

class NewsArticleDaoImpl(@JvmField val database: SQLiteDatabase) {
    /**
     * A null where reads every row. generateSequence stops at the first null, and toList forces
     * all rows to be read before use closes the cursor; a lazy sequence returned past that point
     * would read a closed cursor.
     */
    fun query(where: String?, vararg args: String) = database.query("articles", null, where, args, null, null, "publishedAt DESC").use { c ->
        generateSequence {
            if (c.moveToNext()) NewsArticle(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getLong(5), c.getString(6)) else null
        }.toList()
    }

    /**
     * Returns the newest match, or null when there is none.
     */
    fun findById(id: String) = query("id = ?", id).firstOrNull()
}

class NewsArticleRepository(context: Context) {
    /**
     * Every repository for the same application shares one writable connection, opened on first
     * use. The lock guards the map when repositories are built from several threads, and weak keys
     * let the entry go with its context.
     */
    @JvmField
    val dao = NewsArticleDaoImpl(synchronized(databases) { databases.getOrPut(context.applicationContext) { NewsDatabase(context).writableDatabase } })

    /**
     * Counts rows whose category equals the argument exactly.
     */
    fun countByCategory(keywords: String) = DatabaseUtils.queryNumEntries(dao.database, "articles", "category = ?", arrayOf(keywords))

    fun byCategory(keywords: String) = dao.query("category = ?", keywords)

    /**
     * Each row is inserted on its own, without a transaction. With replace, an existing row with
     * the same id is overwritten; otherwise the existing row is kept and the new one skipped.
     */
    fun insertArticles(articles: List<NewsArticle>, replace: Boolean) = articles.forEach {
        val values = ContentValues()
        values.put("id", it.id)
        values.put("title", it.title)
        values.put("category", it.category)
        values.put("imageUrl", it.imageUrl)
        values.put("articleUrl", it.articleUrl)
        values.put("publishedAt", it.publishedAt)
        values.put("content", it.content)
        dao.database.insertWithOnConflict("articles", null, values, if (replace) SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_IGNORE)
    }

    companion object {
        private val databases = WeakHashMap<Context, SQLiteDatabase>()
    }
}

class DaoQuery(private val keywords: String, variant: Int) {
    /**
     * Selects rows of the category whose content is still empty, newest first.
     */
    fun run(db: SQLiteDatabase) = NewsArticleDaoImpl(db).query("category = ? AND content = ''", keywords)
}

object DbUtils {
    /**
     * Runs the query on the IO dispatcher and returns its list typed as Any.
     */
    suspend fun performSuspending(query: DaoQuery, db: SQLiteDatabase, readOnly: Boolean, inTransaction: Boolean): Any =
        withContext(Dispatchers.IO) { query.run(db) }
}

data class NewsCounterEntity(val id: String, val count: Long)

class NewsCounterStore(context: Context) {
    private val prefs = context.getSharedPreferences("news_counter", Context.MODE_PRIVATE)

    /**
     * The id is the preference key; apply writes asynchronously.
     */
    fun save(counter: NewsCounterEntity) = prefs.edit().putLong(counter.id, counter.count).apply()

    /**
     * Returns 0 for an id that was never saved.
     */
    fun get(id: String) = prefs.getLong(id, 0)
}

class HttpClients {
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        // When the system property read here holds a URL, the request keeps its path and query but
        // takes that URL's scheme, host and port; otherwise the request passes through unchanged.
        val server = System.getProperty("buzzline.server")?.toHttpUrl()
        chain.proceed(
            if (server == null) request else request.newBuilder().url(request.url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()).build(),
        )
    }.build()

    fun getClient() = client

    companion object {
        /**
         * One client shared by all callers.
         */
        val shared = HttpClients()
    }
}

/**
 * The return types wrap the body in Response, so HTTP error statuses come back as values rather
 * than exceptions, and callers check isSuccessful.
 */
interface NewsApiService {
    @GET("top-headlines")
    suspend fun getTopHeadlines(@Query("apiKey") apiKey: String, @Query("language") language: String): Response<NewsResponse>

    @GET("everything")
    suspend fun searchArticles(@Query("apiKey") apiKey: String, @Query("q") query: String): Response<NewsResponse>
}

interface UrlDecoderService {
    @GET("decode")
    suspend fun decodeUrl(@Query("url") url: String): Response<DecodedNewsUrlResponse>
}

/**
 * POST increments and GET reads the counter stored under the key path segment; both answer with a
 * NewsCounterResponse.
 */
interface NewsCounterService {
    @POST("counter/{key}")
    suspend fun incrementCounter(@Path("key") key: String): Response<NewsCounterResponse>

    @GET("counter/{key}")
    suspend fun getCounter(@Path("key") key: String): Response<NewsCounterResponse>
}

object NewsUtils {
    /**
     * Parses an ISO-8601 instant to epoch milliseconds; other formats throw
     * DateTimeParseException.
     */
    fun parseDate(date: String) = Instant.parse(date).toEpochMilli()

    /**
     * Reads an error body as a NewsResponse so its message can be used; a null body throws
     * NullPointerException.
     */
    fun parseError(body: ResponseBody?): NewsResponse = Gson().fromJson(body!!.charStream(), NewsResponse::class.java)
}

class ArticleComparator(variant: Int) : Comparator<NewsArticle> {
    /**
     * Orders newest first: an article published at 200 sorts before one published at 100.
     */
    override fun compare(first: NewsArticle, second: NewsArticle) = second.publishedAt.compareTo(first.publishedAt)
}

class RetryDelays(@JvmField val timeoutMs: Int) {
    /**
     * Every retry waits the same timeoutMs; DEFAULT waits 1000 ms.
     */
    fun nextDelay() = timeoutMs.toLong()

    companion object {
        @JvmField
        val DEFAULT = RetryDelays(1000)
    }
}

class MainThreadTask(private val activity: MainActivity, continuation: Continuation<*>?, variant: Int) : suspend (CoroutineScope) -> Unit {
    /**
     * Re-posts the stored articles of the view model's current category to the list.
     */
    override suspend fun invoke(scope: CoroutineScope) = activity.viewModelStore.model(NewsItemViewModel::class.java).show(activity)
}

class ArticleTask(
    private val fetcher: NewsFetcher,
    private val article: NewsArticle,
    private val repository: NewsArticleRepository,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Delegates to NewsFetcher.populateThenSaveNewsArticle for one article.
     */
    override suspend fun invoke(scope: CoroutineScope) = fetcher.populateThenSaveNewsArticle(article, repository)
}
