/*
 * Runs MainActivity under Robolectric against a server at base and checks the flows a user sees:
 * the initial list, drawer categories, pull-to-refresh, opening an article with its counter and
 * back handling, the rotating greeting, and opening an article from a notification extra. Waits
 * poll the UI state because loads finish on background coroutines.
 */
package com.cydevik.buzzline

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.cydevik.buzzline.fragments.home.NewsFragment
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import unnamed.NavMenuItemModel
import unnamed.NewsArticle
import unnamed.NewsArticleRepository
import unnamed.NewsFragmentViewModel

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val base = StandInServer.base
    /**
     * Headlines expected from the server, newest first.
     */
    private val top = listOf("City opens new bridge", "Markets close higher", "Storm expected this weekend")
    private lateinit var activity: MainActivity
    /**
     * The binding of the only fragment in the layout, read fresh on every access.
     */
    private val binding get() = (activity.fragments[0] as NewsFragment).binding

    /**
     * setup drives the activity through create, start and resume.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activity = it.get() }

    /**
     * Titles of the row views currently attached to the list, top to bottom.
     */
    private fun rows() = binding.newsRecyclerView.let { list -> (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() } }

    @Test
    fun startShowsTopHeadlinesNewestFirst() {
        start()
        waitFor { rows() == top }
        // A non-empty list hides the progress bar through NewsDataObserver.
        assertEquals(View.GONE, binding.progress.visibility)
    }

    @Test
    fun drawerCategoryLoadsItsSearch() {
        start()
        // Posting the model goes through ListCallback, which checks the matching menu item.
        activity.fragments[0].viewModelStore.model(NewsFragmentViewModel::class.java).navigationLiveData.value = NavMenuItemModel("Technology")
        assertTrue(activity.binding.navView.menu.findItem(R.id.nav_tech).isChecked)
        waitFor { rows() == listOf("Technology fair draws crowds", "Technology firms unveil faster chips") }
        activity.binding.navView.menu.performIdentifierAction(R.id.nav_sports, 0)
        // The sports search returns nothing, so the list empties and the progress bar shows.
        waitFor { rows().isEmpty() && binding.progress.visibility == View.VISIBLE }
    }

    @Test
    fun pullToRefreshReloadsAndStopsTheSpinner() {
        start()
        waitFor { rows() == top }
        val swipe = binding.swipeRefresh
        // A down event followed by a 300 px drag is enough for SwipeRefreshLayout to start
        // refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, 300f, 0))
        assertTrue(swipe.isRefreshing)
        // The spinner stops once NewsItemsCallback sees the refreshed list.
        waitFor { !swipe.isRefreshing }
        assertEquals(top, rows())
    }

    @Test
    fun tapOpensTheCountedArticleAndBackClosesThenLeaves() {
        start()
        waitFor { rows() == top }
        // Opens the first article twice; each open increments its counter once.
        val counts = (1..2).map {
            // Cleared so that the wait below passes only on the new count.
            binding.panelCount.text = ""
            binding.newsRecyclerView.getChildAt(0).performClick()
            assertEquals(PanelState.EXPANDED, binding.slidingUpPanel.panelState)
            assertEquals(View.VISIBLE, binding.slidingUpPanel.getChildAt(1).visibility)
            assertFalse(binding.swipeRefresh.isEnabled)
            assertEquals("City opens new bridge", binding.panelTitle.text.toString())
            assertEquals("The bridge opened at noon.", binding.panelContent.text.toString())
            waitFor { binding.panelCount.text.isNotEmpty() }
            // Handled by NewsBackCallback, which is enabled while the panel is expanded.
            activity.onBackPressed()
            assertEquals(PanelState.COLLAPSED, binding.slidingUpPanel.panelState)
            assertTrue(binding.swipeRefresh.isEnabled)
            binding.panelCount.text.toString().toInt()
        }
        assertEquals(counts[0] + 1, counts[1])
        assertFalse(activity.isFinishing)
        // With the panel collapsed no callback is enabled, so back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun greetingRotatesUntilTheFragmentEnds() {
        val controller = start()
        val title = binding.helloTitle
        assertTrue(title.text.startsWith("Stay ahead"))
        waitFor { title.text.startsWith("Never miss a beat!") }
        controller.pause().stop().destroy()
        // Longer than the 3000 ms rotation interval, so a live task would have changed the text.
        Thread.sleep(3500)
        waitFor { true }
        assertTrue(title.text.startsWith("Never miss a beat!"))
    }

    @Test
    fun notificationExtraOpensItsArticleOnce() {
        val app = RuntimeEnvironment.getApplication()
        // Stored beforehand under a category that the list never shows.
        NewsArticleRepository(app).insertArticles(listOf(NewsArticle("$base/news/9", "Stored story", "Other", "", "$base/news/9", 0, "Body")), false)
        val controller = start(Intent(app, MainActivity::class.java).putExtra("NOTIFICATION_ARTICLE_ID_TAG", "$base/news/9"))
        assertEquals(PanelState.EXPANDED, binding.slidingUpPanel.panelState)
        assertEquals("Stored story", binding.panelTitle.text.toString())
        activity.onBackPressed()
        // Restarting re-dispatches to the fragment's observers, but their versions are already
        // current, so the article is not opened again.
        controller.pause().stop().start().resume()
        assertEquals(PanelState.COLLAPSED, binding.slidingUpPanel.panelState)
    }
}
