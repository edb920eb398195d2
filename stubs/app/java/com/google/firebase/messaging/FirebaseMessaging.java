/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging). The real one needs a Firebase
 * project's keys and Google Play services, which these machines lack; like the real one with no messaging
 * service, its token task fails.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
