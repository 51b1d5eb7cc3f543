/*
 * Drives NewsFetcher against the local HTTP server from StandInServer, whose base URL prefixes
 * every article id, page and image, and checks the rows saved in a NewsArticleRepository built on
 * the Robolectric application. Suspending calls go through io, which keeps idling the main looper
 * while it waits, so anything the call posts to the main thread still runs. The tests cover a full
 * category fetch, filling stored articles that have empty content, the page scraper's results,
 * retrying the decode endpoint after a 429, and logging a NewsAPI error.
 */
package com.cydevik.buzzline

import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import standin.StandInServer
import unnamed.NewsArticle
import unnamed.NewsArticleRepository
import unnamed.NewsFetcher
import unnamed.NewsFetcher.Companion.DEFAULT

@RunWith(RobolectricTestRunner::class)
class NewsFetcherTest {
    private val base = StandInServer.base
    private val repository = NewsArticleRepository(RuntimeEnvironment.getApplication())

    /**
     * runBlocking awaits the job only after waitFor has seen it complete, so the main thread is
     * never blocked while the job may still need the looper. An exception thrown by the block
     * comes out of await. The job fails the test after about 10 s (200 tries, 50 ms apart).
     */
    private fun <T> io(block: suspend CoroutineScope.() -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async(block = block)
        waitFor { job.isCompleted }
        return runBlocking { job.await() }
    }

    /**
     * Builds an unsaved article whose id and articleUrl are both the server's /news/n page, titled
     * "n" plus the number. Image and content default to empty, which is the starting state for the
     * empty-article tests.
     */
    private fun article(n: Int, image: String = "", content: String = "") = NewsArticle("$base/news/$n", "n$n", "Test", image, "$base/news/$n", 0, content)

    /**
     * Reads a row back by id as a (content, imageUrl) pair. The !! fails the test if the row was
     * never saved.
     */
    private fun stored(n: Int) = repository.dao.findById("$base/news/$n")!!.let { it.content to it.imageUrl }

    @Test
    fun fetchSavesDatedLinkedArticlesWithTheirPages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        io { NewsFetcher.fetchNewsArticles(DEFAULT, activity, repository, "Top Headlines", true) }
        // Expects exactly the server's top-flagged articles, in this order.
        assertEquals(listOf("City opens new bridge", "Markets close higher", "Storm expected this weekend"), repository.byCategory("Top Headlines").map { it.title })
        assertEquals("The bridge opened at noon." to "$base/image.png", stored(2))
        // Page 1 yields two paragraphs, joined by a blank line.
        assertEquals("Stocks rose for a third day.\n\nBanks led the gains." to "$base/image.png", stored(1))
        io { NewsFetcher.fetchNewsArticles(DEFAULT, activity, repository, "Technology", true) }
        // Both expected titles contain the category name, which matches the server's
        // case-insensitive title search on q.
        assertEquals(listOf("Technology fair draws crowds", "Technology firms unveil faster chips"), repository.byCategory("Technology").map { it.title })
    }

    @Test
    fun emptyArticlesGetNewContentAndOnlyMissingImages() {
        // Article 2 already has its own image. Article 4's page yields empty text and no image, as
        // the scraper test below shows.
        repository.insertArticles(listOf(article(1), article(2, image = "$base/own.png"), article(4)), false)
        // Passes io's own CoroutineScope as the scope for the work.
        io { NewsFetcher.logAllEmptyArticles(DEFAULT, repository, this, "Test") }
        assertEquals("Stocks rose for a third day.\n\nBanks led the gains." to "$base/image.png", stored(1))
        // The scraped image must not replace an image the article already has, while the text is
        // still filled in.
        assertEquals("The bridge opened at noon." to "$base/own.png", stored(2))
        assertEquals("" to "", stored(4))
        repository.insertArticles(listOf(article(3, content = "Old")), false)
        // The passed article keeps id 3 but points its articleUrl at page 4. Page 4 yields
        // nothing, so the stored "Old" content must stay untouched.
        io { NewsFetcher.tryToPopulateEmptyNewsArticles(DEFAULT, NewsArticle("$base/news/3", "n3", "Test", "", "$base/news/4", 0, "Old"), repository) }
        assertEquals("Old" to "", stored(3))
    }

    @Test
    fun scrapingFallsBackThroughSelectorsAndGivesNullAfterAFailure() {
        // Pairs are (text, image). Page 2 gives its own og image. Page 3 gives text and the shared
        // image. Page 4 gives empty text with a null image. Page 5 gives null for the whole
        // result, which the test name treats as a failure, unlike page 4's empty result.
        assertEquals("The bridge opened at noon." to "$base/og.png", NewsFetcher.fetchArticleDetails("$base/news/2"))
        assertEquals("Heavy rain and wind are due on Saturday." to "$base/image.png", NewsFetcher.fetchArticleDetails("$base/news/3"))
        assertEquals("" to null, NewsFetcher.fetchArticleDetails("$base/news/4"))
        assertNull(NewsFetcher.fetchArticleDetails("$base/news/5"))
    }

    @Test
    fun decodingWaitsOutA429() {
        val encoded = URLEncoder.encode("$base/news/2", "UTF-8")
        // The server answers 429 to any decode that comes less than 900 ms after the previous one.
        // Called with 2, the decode still returns the URL. The call with 0 follows right after and
        // is expected to give null.
        assertEquals("$base/news/2", io { DEFAULT.getDecodedNewsUrl(encoded, 2) })
        assertNull(io { DEFAULT.getDecodedNewsUrl(encoded, 0) })
        io { DEFAULT.populateThenSaveNewsArticle(NewsArticle(encoded, "Decoded", "Test", "", "", 0, ""), repository) }
        // The row stays keyed by the encoded id, while articleUrl holds the decoded page URL.
        assertEquals("$base/news/2", repository.dao.findById(encoded)!!.articleUrl)
    }

    @Test
    fun newsApiErrorMessageIsLogged() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        io { NewsFetcher.fetchNewsArticles(DEFAULT, activity, repository, "", true) }
        // The only server reply that carries this message is /v2/everything with an empty q. An
        // empty category therefore has to reach the server that way, and the reply's message has
        // to be logged under the tag error.
        assertTrue(ShadowLog.getLogsForTag("error").any { it.msg == "Required parameters are missing: q" })
    }
}
