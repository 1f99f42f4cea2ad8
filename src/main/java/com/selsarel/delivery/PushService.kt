/*
 * Handles Firebase callbacks by forwarding each new token to the server and showing each incoming
 * message as a local notification.
 */
package com.selsarel.delivery

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        CoroutineScope(Dispatchers.IO).launch { Push.send(applicationContext, token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        // A message with no title in either the data or the notification payload is skipped.
        val title = d["title"] ?: message.notification?.title ?: return
        val body = d["body"] ?: message.notification?.body ?: ""
        val tag = d["tag"] ?: ""
        // 같은 태그의 알림은 덮어써서 하나로 보이게
        val id = if (tag.startsWith("j")) tag.hashCode() else (System.currentTimeMillis() % 100000).toInt()
        Notify.show(this, id, title, body)
    }
}
