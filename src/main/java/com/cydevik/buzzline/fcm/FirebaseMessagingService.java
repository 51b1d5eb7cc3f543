/*
 * Receives push callbacks and turns them into system notifications. onMessageReceived passes each
 * message to a TaskRunnable on a new thread. The static showNotification registers the channel on
 * Android 8 and later, then posts a high-priority, auto-cancelling notification that opens
 * MainActivity with the article id. It then launches a NotificationImageTask on the IO dispatcher,
 * handing it the same builder, style, manager and notification id. showNotification reads the
 * service's channel fields, so the channel it creates and the channel the builder targets share
 * one id.
 */
package com.cydevik.buzzline.fcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.cydevik.buzzline.MainActivity;
import com.cydevik.buzzline.R;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.random.Random;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import unnamed.ChannelApiCheck;
import unnamed.ChannelHelper;
import unnamed.ExpandedTextStyle;
import unnamed.NotificationBuilder;
import unnamed.NotificationImageTask;
import unnamed.PushMessage;
import unnamed.TaskRunnable;

public final class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * This one field names both the created channel and the builder's target channel, which keeps
     * the two equal.
     */
    public final String channelId = "channel1";
    public final String channelName = "App Reminder";
    public final String channelDescription = "Reminds you to come back to the app";
    public static final int DEFAULT_ZERO = 0;

    @Override
    public final void onNewToken(String token) {
        Log.d("FCMService", token);
    }

    @Override
    public final void onMessageReceived(PushMessage remoteMessage) {
        Log.d("FCMService", "firebase onMessageReceived");
        // Message handling runs on its own thread, so onMessageReceived returns without waiting
        // for it.
        new Thread(new TaskRunnable(8, this)).start();
    }

    public static final void showNotification(FirebaseMessagingService service, Application application, String notificationTitle, String notificationDescription, String userImageUrl, String newsArticleId) {
        String channelId = service.channelId;
        Log.d("FCMService", "userImageUrl: " + userImageUrl);
        ExpandedTextStyle bigStyle = new ExpandedTextStyle();
        // Both the expanded style and the collapsed content pass their text through limitText, so
        // both layouts show the same shortened strings.
        bigStyle.title = NotificationBuilder.limitText(notificationTitle);
        bigStyle.summary = NotificationBuilder.limitText(notificationDescription);
        bigStyle.summaryEnabled = true;
        // Channels exist only from API 26; below that the builder's priority alone decides how the
        // notification is shown. Creating a channel whose id already exists does not reset
        // settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelApiCheck.check();
            NotificationChannel channel = ChannelHelper.createChannel(service.channelName, channelId);
            channel.setDescription(service.channelDescription);
            NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            ChannelHelper.configureChannel(channel);
            ChannelHelper.applyChannelDefaults(channel);
            notificationManager.createNotificationChannel(channel);
        }
        int colorPrimary = application.getColor(R.color.colorPrimary);
        NotificationBuilder builder = new NotificationBuilder(application, channelId);
        builder.notification.icon = R.drawable.logo_buzzline_noti;
        builder.contentTitle = NotificationBuilder.limitText(notificationTitle);
        builder.contentText = NotificationBuilder.limitText(notificationDescription);
        builder.setStyle(bigStyle);
        builder.color = colorPrimary;
        builder.setAutoCancel(true);
        builder.priority = Notification.PRIORITY_HIGH;
        Intent startIntent = new Intent(application, MainActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.putExtra("NOTIFICATION_ARTICLE_ID_TAG", newsArticleId);
        Random random = Random.Default;
        // A random request code keeps each pending intent separate, so a later push does not
        // overwrite an earlier notification's article id; FLAG_UPDATE_CURRENT refreshes the extras
        // only if two codes happen to collide.
        PendingIntent pending = PendingIntent.getActivity(application, random.nextInt(), startIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.contentIntent = pending;
        Notification notification = builder.build();
        // A fresh random id on each call makes every push add a notification instead of replacing
        // the previous one.
        int notificationId = random.nextInt();
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
        // The task gets the notification id and builder, so anything it posts under that id
        // replaces the notification just shown rather than adding a second one.
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new NotificationImageTask(userImageUrl, bigStyle, notificationManager, notificationId, builder, null));
    }
}
