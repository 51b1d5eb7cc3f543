// Stand-in for Firebase Cloud Messaging's service: a started intent's extras become a PushMessage ("token" a new token).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import unnamed.PushMessage

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: PushMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        val data = extras?.keySet()?.associateWith { extras.getString(it) }.orEmpty()
        // A "token" extra calls onNewToken; Firebase calls it only on new tokens.
        data["token"]?.let { onNewToken(it) } ?: onMessageReceived(PushMessage(data))
        return START_NOT_STICKY
    }
}
