/*
 * Starts FirebaseMessagingService with intent extras and checks the notifications it posts through
 * Robolectric's NotificationManager shadow. store saves two Top Headlines articles: Newest, with
 * content and a chosen image, and Older, with neither. Posting happens off the calling thread, so
 * the tests poll with waitFor, or sleep when there is nothing to wait for, before asserting.
 */
package com.cydevik.buzzline

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.cydevik.buzzline.fcm.FirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.StandInServer
import unnamed.NewsArticle
import unnamed.NewsArticleRepository

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val base = StandInServer.base
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val manager = shadowOf(notifications)

    private fun store(image: String) = NewsArticleRepository(app).insertArticles(
        listOf(NewsArticle("$base/news/1", "Newest", "Top Headlines", image, "$base/news/1", 2, "Text"), NewsArticle("$base/news/2", "Older", "Top Headlines", "", "", 1, "")),
        false,
    )

    /**
     * The extras become the message data; a key named token goes to onNewToken instead.
     */
    private fun push(key: String = "message", value: String = "hi") =
        Robolectric.buildService(FirebaseMessagingService::class.java, Intent().putExtra(key, value)).create().startCommand(0, 1)

    @Test
    fun pushPostsTheNewestArticleThenRepostsItWithItsImage() {
        store("$base/image.png")
        push()
        // The test also waits for the large icon, because the notification is reposted with its
        // image while the count stays at 1.
        waitFor { manager.allNotifications.size == 1 && manager.allNotifications[0].getLargeIcon() != null }
        val notification = manager.allNotifications[0]
        assertEquals("channel1", notification.channelId)
        assertEquals("App Reminder", notifications.getNotificationChannel("channel1").name)
        assertEquals("Newest", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("$base/news/1", shadowOf(notification.contentIntent).savedIntent.getStringExtra("NOTIFICATION_ARTICLE_ID_TAG"))
        push()
        // A second push must add a separate notification rather than replace the first one.
        waitFor { manager.allNotifications.size == 2 }
    }

    @Test
    fun failedImageLeavesTheTextNotification() {
        store("$base/missing.png")
        push()
        // The server answers 404 for the missing image. The service logs "notification image", and
        // the text notification is left without a large icon.
        waitFor { ShadowLog.getLogsForTag("FCMService").any { it.msg == "notification image" } }
        assertNull(manager.allNotifications.single().getLargeIcon())
    }

    @Test
    fun tokenIsLoggedAndNoStoredArticlePostsNothing() {
        push("token", "t1")
        // onNewToken runs inside onStartCommand, so the log is already there without a wait.
        assertTrue(ShadowLog.getLogsForTag("FCMService").any { it.msg == "t1" })
        push()
        // With nothing stored there is nothing to wait for, so a fixed 500 ms sleep gives the
        // service time before checking that nothing was posted.
        Thread.sleep(500)
        assertEquals(0, manager.size())
    }
}
