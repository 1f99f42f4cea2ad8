// Stand-in for Firebase Cloud Messaging's client, which gets its token only from Google's servers
// (not reachable here). It hands out this device's own token, made once and kept for the process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val id = "local-" + UUID.randomUUID()

    val token: Task<String> get() = Tasks.forResult(id)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic fun getInstance() = instance
    }
}
