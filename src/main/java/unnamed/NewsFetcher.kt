/*
 * Fetches news articles from a remote API, scrapes each article page with Jsoup for body text and
 * a cover image, and stores the results through NewsArticleRepository. fetchNewsArticles builds
 * the article list and hands it to saveArticles. saveArticles populates and saves articles inline
 * through populateThenSaveNewsArticle until the category has a stored row, then passes the rest to
 * ArticleTask. tryToPopulateEmptyNewsArticles refills stored articles that lack content or an
 * image. The same class also implements many small provider interfaces, and the constructor's
 * variant number picks the branch that get() takes. The companion adds a raw HttpURLConnection
 * request executor with header flattening, a settings JSON parser, a mutable-list helper and a
 * reporter setup routine.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import com.cydevik.buzzline.MainActivity
import com.cydevik.buzzline.R
import com.cydevik.buzzline.enums.LambdaCounterAction
import com.cydevik.buzzline.retrofit.response.lambda.DecodedNewsUrlResponse
import com.cydevik.buzzline.retrofit.response.lambda.NewsCounterResponse
import com.cydevik.buzzline.retrofit.response.newsapi.NewsResponse
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.AbstractMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.helper.Validate
import org.jsoup.select.Collector
import org.jsoup.select.QueryParser
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One class serves every listed interface; only get() reads variant, and the companion constants
 * below pre-build an instance for each variant that is used.
 */
class NewsFetcher(
    // Chooses the value returned by get()
    @JvmField val variant: Int
) : ModelFactory, ElapsedClock, SettingsParser, LoaderFactory, ValueProvider, TextLookup, MediaSourceBinder,
    ClassProvider, ConfigValueProvider, BooleanFlagProvider, StringFlagProvider, SettingProvider, SessionCloser,
    UrlFlagProvider, LazyValueProvider, CodesFlagProvider {

    companion object {
        @JvmField
        var instance: NewsFetcher? = null

        /**
         * Variant 13 makes get() look up a media builder class by name.
         */
        @JvmField
        val VIDEO_FRAME_PROCESSOR_BUILDER = NewsFetcher(13)

        /**
         * Variant 16 has no branch of its own in get(), so it falls to the else branch that reads
         * the backoff HTTP codes flag, giving the same result as BACKOFF_CODES_FLAG.
         */
        @JvmField
        val DEFAULT = NewsFetcher(16)

        /**
         * Variant 20 makes get() return the boolean measurement flag.
         */
        @JvmField
        val BOOLEAN_FLAG = NewsFetcher(20)

        /**
         * Variant 21 makes get() return the cached-events string flag.
         */
        @JvmField
        val CACHED_EVENTS_FLAG = NewsFetcher(21)

        /**
         * Variant 26 makes get() return the upload URL string flag.
         */
        @JvmField
        val UPLOAD_URL_FLAG = NewsFetcher(26)

        /**
         * Variant 27 reaches the else branch of get(), the backoff HTTP codes string flag.
         */
        @JvmField
        val BACKOFF_CODES_FLAG = NewsFetcher(27)

        /**
         * Requests articles for keywords, turns each usable result into a NewsArticle tagged with
         * keywords as its category, and passes the list to saveArticles on newsFetcher; a new
         * Retrofit client is built on every call and shares the HTTP client from
         * HttpClients.shared.
         */
        @JvmStatic
        suspend fun fetchNewsArticles(newsFetcher: NewsFetcher, activity: MainActivity, repository: NewsArticleRepository, keywords: String, allowCache: Boolean) {
            try {
                val builder = Retrofit.Builder()
                builder.baseUrl("https://newsapi.org/v2/")
                builder.converterFactories().add(GsonConverterFactory.create())
                builder.client(HttpClients.shared.getClient())
                val newsApi = builder.build().create(NewsApiService::class.java)
                // When keywords equals the aggregator string resource, English top headlines are
                // requested; any other value is sent as a search query.
                val response = if (keywords.equals(activity.getString(R.string.news_aggregators))) {
                    newsApi.getTopHeadlines(activity.getString(R.string.news_api_key), "en")
                } else {
                    newsApi.searchArticles(activity.getString(R.string.news_api_key), keywords)
                }

                if (response.raw().isSuccessful) {
                    val jsonResponse = response.body() as NewsResponse

                    val articles = jsonResponse.articles
                    if(articles != null) {
                        val listOfNewsArticle = ArrayList<NewsArticle>()
                        for (it in articles) {
                            // Results without a publication time or a URL are dropped, since the
                            // URL fills two constructor slots and the date is parsed.
                            if(it.publishedAt == null ||
                                it.url == null
                            ){
                                continue
                            }

                            // A missing title or image becomes an empty string, and the final
                            // argument starts empty so the scraper can fill it later.
                            val newsArticle = NewsArticle(
                                it.url,
                                it.title.orEmpty(),
                                keywords,
                                it.urlToImage.orEmpty(),
                                it.url,
                                NewsUtils.parseDate(it.publishedAt),
                                ""
                            )

                            listOfNewsArticle.add(newsArticle)
                        }

                        //If there is more than one article, sort them
                        if (listOfNewsArticle.size > 1) {
                            listOfNewsArticle.sortWith(
                                ArticleComparator(6)
                            )
                        }

                        // Runs only when the response carries an article list; a null list saves
                        // nothing.
                        newsFetcher.saveArticles(activity, listOfNewsArticle, allowCache, repository, keywords)
                    }
                } else {
                    Log.d("error", NewsUtils.parseError(response.errorBody()).message!!)
                }

            }
            catch (e : Exception){
                // Any failure, including network errors from the suspend calls, is logged and
                // swallowed, so callers never see an exception from this method.
                Log.e("Error", "Exception", e)
            }
        }

        @JvmStatic
        suspend fun logAllEmptyArticles(newsFetcher: NewsFetcher, repository: NewsArticleRepository, scope: CoroutineScope, keywords: String) {

            // Loads the stored articles for keywords through DaoQuery and casts the result to a
            // list of NewsArticle.
            val listOfArticlesEnumerable = DbUtils.performSuspending(
                DaoQuery(
                    keywords,
                    4
                ),
                (repository.dao as NewsArticleDaoImpl).database,
                true,
                false
            )
            var list = listOfArticlesEnumerable as List<NewsArticle>

            var stringBuilder = StringBuilder()

            Log.d("getAllEmpty", "size " + list.size)

            for (it in list) {
                stringBuilder.append(it.articleUrl).append(", ").append("\n")
                // Each article gets its own coroutine in the caller's scope; this method does not
                // wait for them, so it returns before any article is repopulated.
                scope.launch { tryToPopulateEmptyNewsArticles(newsFetcher, it, repository) }
            }

            Log.d("getAllEmpty", stringBuilder.toString())
        }

        @JvmStatic
        suspend fun tryToPopulateEmptyNewsArticles(newsFetcher: NewsFetcher, it: NewsArticle, repository: NewsArticleRepository) {
            try {
                // Articles with an empty URL are left untouched.
                if (it.articleUrl.length > 0) {
                    val anotherTempArticle = fetchArticleDetails(it.articleUrl)

                    var shouldPopulate = false
                    if (anotherTempArticle != null) {
                        val imageUrl = anotherTempArticle.second
                        val content = anotherTempArticle.first

                        // Content is replaced only when the scrape found text and it differs from
                        // the stored value, so rescraping identical text causes no write.
                        if (content.length > 0 && it.content.equals(content) == false) {
                            it.content = content
                            shouldPopulate = true;
                        }

                        val currentImageUrl = it.imageUrl
                        // An image is filled in only when the stored one is null or blank; an
                        // existing image is never overwritten here.
                        if (currentImageUrl == null || currentImageUrl.trim().length == 0) {
                            if(imageUrl.isNullOrEmpty() == false) {
                                it.imageUrl = imageUrl
                                shouldPopulate = true;
                            }
                        }
                    }

                    // Writes only when content or image changed; for example, a stored article
                    // with content but no image, scraped with the same text and a found image, is
                    // saved once with just the new image.
                    if (shouldPopulate) {
                        Log.d("success", "tryToPopulateEmptyNewsArticles: ${it.articleUrl}")

                        val articleList = listOf(it);
                        repository.insertArticles(articleList, true)
                    }
                }
            } catch (e: Exception) {
                Log.e("error", "tryToPopulateEmptyNewsArticles", e)
            }
        }

        @JvmStatic
        fun fetchArticleDetails(url: String): Pair<String, String?>? {
            try {
                // Headers are removed before being added so each request carries exactly one
                // User-Agent and one Referer value.
                val connection = Jsoup.connect(url)
                val request = connection.request()
                Validate.notEmptyParam("User-Agent", "name")
                request.removeHeader("User-Agent")
                request.addHeader(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                )
                Validate.notEmptyParam("Referer", "name")
                request.removeHeader("Referer")
                request.addHeader("Referer", "http://www.google.com")

                val document = connection.get()

                // Selectors are tried in this order, and the first one that yields non-empty text
                // wins, so more specific containers should stay ahead of generic ones like
                // article.
                val possibleContentSelectors = listOf(
                    ".entry-content",
                    ".article-content",
                    ".post-content",
                    ".content",
                    "article",
                    "div.story-body",
                    "div#article-body",
                    "div.post-body",
                    "div.text",
                    "section.article-body",
                    ".news-body",
                    ".article-container",
                    ".story-content",
                    "#main-content",
                    ".rich-text-article",
                    ".post-wrapper",
                    ".main-content",
                    "div.article-body",
                    ".main-article",
                    ".postArticle-content",
                    ".paragraph",
                    ".c-article-body",
                    ".field-item"
                )

                var articleContent = ""
                for (selector in possibleContentSelectors) {
                    // selectFirst returns null when nothing matches, and that selector is skipped.
                    val contentElement = document.selectFirst(selector) ?: continue
                    Validate.notEmpty("p")
                    val paragraphs = Collector.collect(QueryParser.parse("p"), contentElement)

                    // Without paragraphs, use the element's plain text
                    if (paragraphs.isNotEmpty()) {
                        articleContent = paragraphs
                            .joinToString(separator = "\n\n") { it.text().trim() }
                    } else {
                        articleContent = contentElement.text().trim()
                    }
                    // A matching element with no text does not stop the search; the next selector
                    // is tried.
                    if (articleContent.isNotEmpty()) {
                        break
                    }
                }

                // When no selector produced text, paragraphs under a set of common containers are
                // joined, and failing that every paragraph on the page.
                if (articleContent.isNullOrEmpty()) {
                    Validate.notEmpty("article p, div#article-body p, .story-body p, section p, div.content p, div.post-content p")
                    articleContent =
                        Collector.collect(QueryParser.parse("article p, div#article-body p, .story-body p, section p, div.content p, div.post-content p"), document)
                            .joinToString(separator = "\n\n") { it.text().trim() }

                    if (articleContent.isEmpty()) {
                        Validate.notEmpty("p")
                        articleContent = Collector.collect(QueryParser.parse("p"), document)
                            .joinToString(separator = "\n\n") { it.text().trim() }
                    }
                }

                // The page's og:image meta tag is the first choice for the cover image.
                val mainImageUrl = document.selectFirst("meta[property=og:image]")?.attr("content")

                var coverImageUrl = mainImageUrl
                if (coverImageUrl.isNullOrEmpty()) {
                    val possibleImageSelectors = listOf(
                        "img.article-image",
                        "img.wp-post-image",
                        "div.article-content img",
                        "div.entry-content img",
                        "figure img",
                        "article img",
                        "img.main-image",
                        ".story-body img",
                        ".news-body img",
                        ".post img",
                        ".content img"
                    )
                    for (selector in possibleImageSelectors) {
                        val imageElement = document.selectFirst(selector) ?: continue
                        // Jsoup's attr returns an empty string for a missing attribute, so a blank
                        // src falls back to data-src.
                        coverImageUrl = imageElement.attr("src").ifBlank {
                            imageElement.attr(
                                "data-src"
                            )
                        }
                        if (coverImageUrl.toString().isNotEmpty()) {
                            if (!coverImageUrl?.startsWith("http")!!) {
                                // Relative paths are resolved against the page's own location, so
                                // img/x.jpg on a page under a/ becomes a/img/x.jpg on the same
                                // host.
                                coverImageUrl = URL(URL(document.location()), coverImageUrl).toString() // Handle relative URLs
                            }
                            break
                        }
                    }
                }

                if(articleContent.isEmpty()){
                    Log.d("GetNewsADetails", "Empty content for URL: $url")
                }

                // Content may be empty and the image null here; null is returned only when
                // fetching or parsing throws.
                return Pair(articleContent, coverImageUrl)

            } catch (e: Exception) {
                Log.e("error-ArticleDetails", "Error fetching the article: ${e.message}")
            }
            return null
        }

        @JvmStatic
        @Throws(IOException::class)
        fun executeRequest(request: NetworkRequest, additionalHeaders: Map<String, String>): HttpResult {
            val urlToUse = request.url
            val cons = HashMap<String, String>()
            cons.putAll(additionalHeaders)
            // Request headers are added after the additional ones, so on a name clash the
            // request's value wins.
            cons.putAll(request.getHeaders())
            val url = URL(urlToUse)
            val conn = url.openConnection() as HttpURLConnection
            conn.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects())
            // The same retry-policy timeout bounds both connecting and each read.
            val timeoutMs: Int = request.retryPolicy.timeoutMs
            conn.setConnectTimeout(timeoutMs)
            conn.setReadTimeout(timeoutMs)
            var keepConnectionOpen = false
            conn.setUseCaches(false)
            conn.setDoInput(true)
            url.getProtocol()

            val result = try {
                for (key in cons.keys) {
                    conn.setRequestProperty(key, cons[key])
                }

                // Set the method for the HttpURLConnection.
                if (request.method != 0) {
                    // Set the method and proceed.
                    conn.setRequestMethod("POST")

                    // If there is POST data, add it to the request.
                    val postData: ByteArray? = request.getBody()
                    // Any nonzero method code is sent as POST; a body, when present, enables
                    // output and is written before the response code is read, since
                    // getResponseCode is what sends the request.
                    if (postData != null) {
                        conn.setDoOutput(true)

                        // Set the "Content-Type" header.
                        if (!conn.getRequestProperties().containsKey("Content-Type")) {
                            // A form-encoded UTF-8 Content-Type is set only when the caller did
                            // not supply one.
                            conn.setRequestProperty(
                                "Content-Type",
                                "application/x-www-form-urlencoded; charset=" + "UTF-8"
                            )
                        }
                        val out = DataOutputStream(conn.getOutputStream())
                        out.write(postData)
                        out.close()
                    }
                } else {
                    conn.setRequestMethod("GET")
                }

                // Get the response data.
                val code: Int
                code = conn.getResponseCode()
                // HttpURLConnection reports -1 when the response is not valid HTTP, which is
                // turned into an IOException.
                if (code == -1) {
                    throw IOException("Could not retrieve response code from HttpUrlConnection.")
                }
                // Informational 1xx, 204 and 304 responses have no body; a 200 with content is
                // read through the stream, while a 304 returns length -1 and a null stream.
                val hasNoBody =
                    (code in 100..199) || code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_MODIFIED

                if (!hasNoBody) {
                    // The body is read from the open connection, so it is not disconnected here
                    keepConnectionOpen = true
                    // The caller owns the returned stream and the connection behind it.
                    return HttpResult(code, headersToList(conn.getHeaderFields()), conn.getContentLength(), ConnectionInputStream(conn))
                }
                // With no body to read, the connection is disconnected after this block returns.
                HttpResult(code, headersToList(conn.getHeaderFields()), -1, null)
            } catch (e: Throwable) {
                // On failure the connection is closed unless a body stream was already handed out.
                if (!keepConnectionOpen) {
                    conn.disconnect()
                }
                throw e
            }
            // Free the connection.
            conn.disconnect()
            return result
        }

        @JvmStatic
        fun mutableListAt(offset: Long, message: Any): MutableMessageList {
            var list = UnsafeFields.getObject(offset, message) as MutableMessageList
            if (!(list as BaseMessageList).isMutable) {
                val size = list.size
                // The copy doubles the capacity, or starts at 10 when empty; a list of 4 gets
                // capacity 8, an empty one 10.
                list = list.mutableCopyWithCapacity(if (size == 0) 10 else size + size)
                UnsafeFields.putObject(message, offset, list)
            }
            return list
        }

        @JvmStatic
        fun configureCsi(reporter: CsiReporter, config: SetupConfig) {
            val context = config.context as Context?
            val afmaVersion = config.afmaVersion as String?
            if (context != null) {
                if (!TextUtils.isEmpty(afmaVersion)) {
                    val label = config.label as String?
                    val extraParams = config.extraParams as LinkedHashMap<*, *>
                    reporter.context = context
                    reporter.afmaVersion = afmaVersion
                    reporter.label = label
                    val writeToFile = AtomicBoolean(false)
                    reporter.writeToFile = writeToFile
                    // The write-to-file flag is read once here and kept in the reporter's own
                    // AtomicBoolean.
                    writeToFile.set(CsiFlags.WRITE_TO_FILE.get() as Boolean)
                    if ((reporter.writeToFile as AtomicBoolean).get()) {
                        val externalStorageDirectory = Environment.getExternalStorageDirectory()
                        if (externalStorageDirectory != null) {
                            // The output file under external storage is set only when the flag is
                            // on and the directory exists.
                            reporter.outputFile = File(File(externalStorageDirectory, "sdk_csi_data.txt").getPath())
                        }
                    }
                    // Every extra parameter must be a String key and value, or the casts throw.
                    for ((key, value) in extraParams) {
                        (reporter.params as LinkedHashMap<String, String>).put(key as String, value as String)
                    }
                    // ReporterTask is queued on the background executor before the field types are
                    // registered.
                    BackgroundExecutors.DEFAULT.execute(ReporterTask(16, reporter))
                    // action and ad_format use the default field type, and e uses the special one.
                    val fieldTypes = reporter.fieldTypes as HashMap<String, Any>
                    val defaultType = CsiFieldType.DEFAULT
                    fieldTypes.put("action", defaultType)
                    fieldTypes.put("ad_format", defaultType)
                    fieldTypes.put("e", CsiFieldType.SPECIAL)
                    return
                }
                throw IllegalArgumentException("AfmaVersion can't be null or empty. Please set up afmaVersion in CsiConfiguration.")
            }
            throw IllegalArgumentException("Context can't be null. Please set up context in CsiConfiguration.")
        }

        @JvmStatic
        fun headersToList(headers: Map<String?, List<String>>): ArrayList<HeaderEntry> {
            val headerList = ArrayList<HeaderEntry>(headers.size)
            for ((key, value) in headers) {
                // The null key, which HttpURLConnection uses for the status line, is skipped.
                if (key == null) {
                    continue
                }
                for (v in value) {
                    headerList.add(HeaderEntry(key, v))
                }
            }
            return headerList
        }
    }

    /**
     * Returns null for every key, ignoring the default value.
     */
    override fun lookup(key: String, defaultValue: String): String? {
        return null
    }

    /**
     * Returns a value chosen by variant; 13, 20, 21 and 26 have branches, and every other value
     * reads the backoff HTTP codes flag.
     */
    override fun get(): Any? {
        when (variant) {
            13 -> {
                PlatformInfo.SDK_INT
                var builderClass: Class<*>?
                try {
                    // Returns null when the builder class is not on the classpath, provided
                    // Failures.propagate returns normally.
                    builderClass = Class.forName("androidx.media3.effect.DefaultVideoFrameProcessor\$Factory\$Builder")
                } catch (e: Exception) {
                    Failures.propagate(e)
                    builderClass = null
                }
                return builderClass
            }
            20 -> {
                MeasurementFlagHolder.INSTANCE.delegate.value as MeasurementFlags
                return MeasurementFlags.BOOLEAN_FLAG.get() as Boolean
            }
            21 -> {
                MeasurementFlagList.ALL
                FlagInitializer.READY.get()
                // Each string branch touches MeasurementFlagList.ALL and FlagInitializer.READY
                // before building its flag, then returns the flag's current value cast to String.
                return FlagFactory.DEFAULT.stringFlag(14, "measurement.edpb.events_cached_in_no_data_mode", "_f,_v,_cmp").get() as String
            }
            26 -> {
                MeasurementFlagList.ALL
                FlagInitializer.READY.get()
                return FlagFactory.DEFAULT.stringFlag(78, "measurement.upload.url", "https://app-measurement.com/a").get() as String
            }
            else -> {
                MeasurementFlagList.ALL
                FlagInitializer.READY.get()
                return FlagFactory.DEFAULT.stringFlag(45, "measurement.sgtm.upload.backoff_http_codes", "404,429,503,504").get() as String
            }
        }
    }

    /**
     * SystemClock.elapsedRealtime counts milliseconds since boot including deep sleep, so it is
     * unaffected by wall-clock changes.
     */
    override fun elapsedRealtime(): Long {
        return SystemClock.elapsedRealtime()
    }

    /**
     * Every create overload ends here, so extras never affect the created view model.
     */
    override fun create(modelClass: Class<*>): BaseViewModel {
        return ViewModelCreation.instantiate(modelClass)
    }

    @Throws(IOException::class)
    override fun setDataSource(extractor: MediaExtractor, source: Any) {
        val buffer = source as ByteBuffer
        extractor.setDataSource(ByteBufferMediaSource(buffer))
    }

    /**
     * Asks the decoder service for the real article URL behind url, retrying after a delay while
     * the service answers 429 and retries remain; any other failure returns null.
     */
    suspend fun getDecodedNewsUrl(url : String, retries : Int): String? {
        try{
            val builder = Retrofit.Builder()
            builder.baseUrl("https://url-decoder.example/")
            builder.converterFactories().add(GsonConverterFactory.create())
            builder.client(HttpClients.shared.getClient())
            val newsDecodedUrlApi = builder.build().create(UrlDecoderService::class.java)
            val decodedUrlResponse = newsDecodedUrlApi.decodeUrl(url)

            if(decodedUrlResponse.raw().isSuccessful){
                val decodedUrlResponseJsonResponse  = decodedUrlResponse.body() as DecodedNewsUrlResponse
                return decodedUrlResponseJsonResponse.decoded_url
            }
            else if(decodedUrlResponse.raw().code == 429){
                // Rate limited: wait, then try again
                if(retries > 0){
                    val retryDelay = RetryDelays.DEFAULT.nextDelay();
                    delay(retryDelay)
                    // Each retry lowers the count, so retries of 2 allows at most three calls;
                    // once it reaches 0, a further 429 falls through to the final null.
                    return getDecodedNewsUrl(url, retries - 1);
                }
            }
            else{
                Log.d("Error", "getDecodedNewsUrl is not successful")
                return null
            }
        }
        catch (e : Exception){
            Log.e("Error", "getDecodedNewsUrl",e)
            return null
        }
        return null
    }

    /**
     * As with the extractor overload, source is read as a ByteBuffer.
     */
    override fun setDataSource(retriever: MediaMetadataRetriever, source: Any) {
        val buffer = source as ByteBuffer
        retriever.setDataSource(ByteBufferMediaSource(buffer))
    }

    override fun create(modelClass: Class<*>, extras: ModelExtras): BaseViewModel {
        // extras are dropped and only the class is used.
        return create(modelClass)
    }

    override fun build(factory: SetupConfig): DataLoader {
        // Passes a factory-built Uri to ParcelFileDescriptor loader into DescriptorLoader.
        return DescriptorLoader(factory.build(Uri::class.java, ParcelFileDescriptor::class.java), 0)
    }

    @Throws(JSONException::class)
    override fun parseSettings(timeProvider: TimeProvider, json: JSONObject): AppSettings {
        json.optInt("settings_version", 0)
        val cacheDuration = json.optInt("cache_duration", 3600)
        val uploadRate = json.optDouble("on_demand_upload_rate_per_minute", 10.0)
        val backoffBase = json.optDouble("on_demand_backoff_base", 1.2)
        val backoffStepSeconds = json.optInt("on_demand_backoff_step_duration_seconds", 60)
        val sessionSettings: SessionSettings
        if (json.has("session")) {
            // A session object without max_custom_exception_events still yields 8.
            val maxCustomExceptionEvents = json.getJSONObject("session").optInt("max_custom_exception_events", 8)
            sessionSettings = SessionSettings(maxCustomExceptionEvents, 3)
        } else {
            // Without a session object an empty JSONObject is queried, so the value is 8.
            val maxCustomExceptionEvents = JSONObject().optInt("max_custom_exception_events", 8)
            sessionSettings = SessionSettings(maxCustomExceptionEvents, 3)
        }
        val features = json.getJSONObject("features")
        val collectReports = features.optBoolean("collect_reports", true)
        val collectAnrs = features.optBoolean("collect_anrs", false)
        val collectBuildIds = features.optBoolean("collect_build_ids", false)
        val featureFlags = FeatureFlags(collectReports, collectAnrs, collectBuildIds)
        // Without expires_at, expiry is now plus cache_duration seconds in milliseconds; the
        // default 3600 gives 3,600,000 ms ahead.
        val expiresAt = if (json.has("expires_at")) json.optLong("expires_at") else cacheDuration * 1000L + System.currentTimeMillis()
        return AppSettings(expiresAt, sessionSettings, featureFlags, uploadRate, backoffBase, backoffStepSeconds)
    }

    /**
     * Increments or reads the remote view counter for article and stores the returned count
     * locally through NewsCounterStore; failures are logged and nothing is saved.
     */
    suspend fun getNewsCounter(application: Application, article: NewsArticle, incrOrRead: LambdaCounterAction): Unit {
        try {
            val builder = Retrofit.Builder()
            builder.baseUrl("https://news-counter.example/api/")
            builder.converterFactories().add(GsonConverterFactory.create())
            builder.client(HttpClients.shared.getClient())
            val newsCounterApi = builder.build().create(NewsCounterService::class.java)
            // Only INCREMENT changes the remote count; every other action reads it.
            val response = if(incrOrRead == LambdaCounterAction.INCREMENT){
                newsCounterApi.incrementCounter(article.counterKey.value)
            }
            else{
                newsCounterApi.getCounter(article.counterKey.value)
            }

            if (response.raw().isSuccessful) {
                val jsonResponse = response.body() as NewsCounterResponse
                val counter =
                    NewsCounterEntity(article.id, jsonResponse.accessCount.toLong())
                NewsCounterStore(application).save(counter)
            } else {
                Log.e("error", "Failed to getNewsCounter count: ${article.id.toString()}")
                return;
            }
        }
        catch (e : Exception){
            Log.e("error", "getNewsCounter",e);
        }
    }

    override fun create(modelClass: ClassRef, extras: ModelExtras): BaseViewModel {
        // Unwraps the Kotlin class reference to its Java class.
        return create(modelClass.jClass, extras)
    }

    /**
     * Saves article unless a row with its id exists, first resolving its URL and scraping content
     * and an image.
     */
    suspend fun populateThenSaveNewsArticle(article: NewsArticle, repository: NewsArticleRepository)  {
        try{
            val existingArticle = (repository.dao as NewsArticleDaoImpl).findById(article.id)
            if(existingArticle != null) return Unit
            var newsURL : String? = ""
            val currentUrl = article.articleUrl
            // A blank stored URL is decoded from the article's id, with up to two retries on rate
            // limiting.
            if(currentUrl.isNullOrEmpty() || currentUrl.trim().length == 0){
                newsURL = getDecodedNewsUrl(article.id, 2);
            }
            else{
                newsURL = article.articleUrl
            }
            // If no URL can be found the article is not saved at all.
            if (newsURL == null) return Unit
            article.articleUrl = newsURL

            val articleContent = fetchArticleDetails(newsURL)

            if(articleContent != null) {
                // Scraped content replaces the existing content even when empty, while the image
                // is set only if none is stored.
                article.content = articleContent.first
                if(article.imageUrl.isNullOrBlank()) article.imageUrl = articleContent.second.orEmpty()
            }

            val articleList = listOf(article);
            // The article is inserted even when scraping returned null, keeping its fields as they
            // were.
            repository.insertArticles(articleList, false)

        }
        catch (e : Exception){
            Log.e("error", "populateThenSaveNewsArticle", e)
        }
    }

    /**
     * Ends a javascript session by unregistering each event handler from the session's bridge and
     * then emptying the handler set.
     */
    override fun accept(session: Any) {
        val javascriptSession = session as JavascriptSession
        AdLog.debug("Ending javascript session.")
        val sessionImpl = javascriptSession as JavascriptSessionImpl
        val handlers = sessionImpl.eventHandlers
        for (entry in handlers as HashSet<AbstractMap.SimpleEntry<*, *>>) {
            AdLog.debug("Unregistering eventhandler: " + (entry.value as JsEventHandler).toString())
            sessionImpl.bridge.unregister(entry.key as String, entry.value as JsEventHandler)
        }
        // Clearing after the loop avoids modifying the set while iterating it, which would throw
        // ConcurrentModificationException.
        handlers.clear()
    }

    /**
     * Saves a fetched list for keywords in order; the category's stored count decides whether each
     * article is handled inline or through ArticleTask.
     */
    suspend fun saveArticles(activity: MainActivity, listOfNewsArticle: ArrayList<NewsArticle>, allowCache : Boolean, repository: NewsArticleRepository, keywords: String) {
        // Counted once up front, then again after each inline save until a row exists.
        var hasCachedArticles = repository.countByCategory(keywords) > 0L
        for (it in listOfNewsArticle) {
            //while nothing of this category is cached yet, populate and save the article first
            if(allowCache && !hasCachedArticles) {
                populateThenSaveNewsArticle(it, repository)
                hasCachedArticles = repository.countByCategory(keywords) > 0L
                if (hasCachedArticles) {
                    // Runs at most once per call: the count just became positive, and the inline
                    // branch is not taken again.
                    withContext(Dispatchers.Main, MainThreadTask(activity, null, 4))
                }
            } else {
                // coroutineScope suspends until ArticleTask finishes, so articles are still
                // processed one after another.
                coroutineScope(ArticleTask(this, it, repository, null))
            }
        }
    }

    /**
     * Has nothing to release.
     */
    override fun teardown() {}
}
