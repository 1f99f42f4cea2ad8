/*
 * Reports the device's Firebase push token to the server through Api.call, but only once a role is
 * stored; sync fetches the current token and hands it to send.
 */
package com.selsarel.delivery

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

object Push {

    suspend fun sync(ctx: Context) {
        if (Profile.role(ctx).isEmpty()) return
        try {
            val t = FirebaseMessaging.getInstance().token.await()
            send(ctx, t)
        } catch (e: Exception) {
        }
    }

    suspend fun send(ctx: Context, token: String) {
        // The role is checked again here because onNewToken calls send directly, and any error is
        // dropped.
        if (Profile.role(ctx).isEmpty()) return
        try {
            Api.call(ctx, "fcm", JSONObject().put("fcm", token))
        } catch (e: Exception) {
        }
    }
}
