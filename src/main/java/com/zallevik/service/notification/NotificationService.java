/*
 * Singleton that reports a push registration id to the server in the query of a GET, then keeps
 * the id in the inherited deviceId field.
 */
package com.zallevik.service.notification;

import android.text.TextUtils;

import com.zallevik.service.Service;

public class NotificationService extends Service {
    public static NotificationService INSTANCE = new NotificationService();

    private NotificationService() {
    }

    public void sendRegistrationId(String registrationId) {
        // Null or empty ids return early and leave deviceId unchanged.
        if (TextUtils.isEmpty(registrationId)) {
            return;
        }
        get("https://www.api-host.example/json.addAndroidNotificationId?id=" + registrationId);
        deviceId = registrationId;
    }
}
