/*
 * Runs the app end to end against the local server and prints what a user would see instead of
 * asserting. It prints the greeting, the three list rows, the panel after tapping the first row,
 * and the notification that a push posts. It then opens a second MainActivity from that
 * notification's saved intent and prints the panel again, to show the article it opens. Each step
 * waits with waitFor, because the data arrives asynchronously.
 */
package com.cydevik.buzzline

import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import com.cydevik.buzzline.fcm.FirebaseMessagingService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private fun text(activity: MainActivity, vararg ids: Int) = ids.joinToString(" | ") { activity.findViewById<TextView>(it).text }

    /**
     * Waits until panelCount has text, taken as the sign that the panel is filled, then returns
     * its title, count and content joined by " | ".
     */
    private fun panel(activity: MainActivity): String {
        waitFor { text(activity, R.id.panelCount).isNotEmpty() }
        return text(activity, R.id.panelTitle, R.id.panelCount, R.id.panelContent)
    }

    @Test
    fun start() {
        println("stand-in server: " + StandInServer.base)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.newsRecyclerView)
        // Three rows, matching the three Top Headlines articles that the fetcher test expects.
        waitFor { list.childCount == 3 }
        println("greeting: " + text(activity, R.id.helloTitle))
        for (i in 0 until list.childCount) println("row $i: " + (list.getChildAt(i) as TextView).text)
        list.getChildAt(0).performClick()
        println("panel: " + panel(activity))
        Robolectric.buildService(FirebaseMessagingService::class.java, Intent().putExtra("message", "reminder")).create().startCommand(0, 1)
        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
        waitFor { manager.allNotifications.isNotEmpty() }
        val notification = manager.allNotifications[0]
        println("notification on ${notification.channelId}: " + notification.extras.getCharSequence("android.title"))
        // Building the activity with the notification's saved intent replays a tap on that
        // notification.
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
        println("opened from the notification: " + panel(opened))
    }
}
