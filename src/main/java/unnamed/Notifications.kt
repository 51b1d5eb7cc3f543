/*
 * Builds and posts article notifications. ChannelHelper creates a high-importance channel with
 * lights and vibration, which needs Android O or later, as ChannelApiCheck enforces.
 * NotificationBuilder collects fields and turns them into a platform Notification with an optional
 * big-text style. NotificationImageTask downloads the article image and re-posts the same
 * notification id with it as the large icon, and TaskRunnable shows a notification for the newest
 * stored article.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import com.cydevik.buzzline.fcm.FirebaseMessagingService
import java.net.URL
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

object ChannelApiCheck {
    /**
     * Throws IllegalStateException below API 26, where notification channels do not exist.
     */
    @JvmStatic
    fun check() = kotlin.check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
}

object ChannelHelper {
    @JvmStatic
    fun createChannel(name: String, id: String) = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)

    @JvmStatic
    fun configureChannel(channel: NotificationChannel) = channel.enableLights(true)

    @JvmStatic
    fun applyChannelDefaults(channel: NotificationChannel) = channel.enableVibration(true)
}

class ExpandedTextStyle {
    @JvmField
    var title: CharSequence? = null

    @JvmField
    var summary: CharSequence? = null

    @JvmField
    var summaryEnabled = false
}

class NotificationBuilder(private val context: Context, private val channelId: String) {
    /**
     * Only its icon field is read, as the small icon.
     */
    @JvmField
    val notification = Notification()

    @JvmField
    var contentTitle: CharSequence? = null

    @JvmField
    var contentText: CharSequence? = null

    @JvmField
    var color = 0

    @JvmField
    var priority = 0

    @JvmField
    var contentIntent: PendingIntent? = null

    @JvmField
    var largeIcon: Bitmap? = null
    var style: ExpandedTextStyle? = null
    var autoCancel = false

    /**
     * Needs API 26 for the channel constructor. When a style is set, contentText doubles as the
     * big text.
     */
    fun build(): Notification = Notification.Builder(context, channelId)
        .setSmallIcon(notification.icon)
        .setContentTitle(contentTitle)
        .setContentText(contentText)
        .setColor(color)
        .setPriority(priority)
        .setContentIntent(contentIntent)
        .setAutoCancel(autoCancel)
        .setLargeIcon(largeIcon)
        .setStyle(
            style?.let {
                val big = Notification.BigTextStyle().setBigContentTitle(it.title).bigText(contentText)
                // Summary text is added only when summaryEnabled is set.
                if (it.summaryEnabled) big.setSummaryText(it.summary) else big
            },
        )
        .build()

    companion object {
        @JvmStatic
        fun limitText(text: CharSequence?) = if (text != null && text.length > 5120) text.subSequence(0, 5120) else text
    }
}

class NotificationImageTask(
    private val imageUrl: String,
    style: ExpandedTextStyle,
    private val manager: NotificationManager,
    private val notificationId: Int,
    private val builder: NotificationBuilder,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // If the image cannot be decoded, the notification is left as it was; a successful
            // decode re-posts under the same id, replacing the earlier notification.
            builder.largeIcon = URL(imageUrl).openStream().use(BitmapFactory::decodeStream) ?: return
            manager.notify(notificationId, builder.build())
        } catch (e: Exception) {
            // Download and decode failures are logged, not rethrown.
            Log.e("FCMService", "notification image", e)
        }
    }
}

class TaskRunnable(variant: Int, private val service: FirebaseMessagingService) : Runnable {
    override fun run() {
        // Rows come newest first, so this is the latest article; an empty table shows nothing.
        val article = NewsArticleRepository(service.application).dao.query(null).firstOrNull() ?: return
        FirebaseMessagingService.showNotification(service, service.application, article.title, article.content, article.imageUrl, article.id)
    }
}
