/*
 * Stand-in for Firebase Messaging's service (the real client needs Google Play services and
 * Google's servers, which cannot be had here). Only what PushService uses: the host delivers a
 * new token to onNewToken and each message to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {}

  public void onMessageReceived(RemoteMessage message) {}

  @Override public IBinder onBind(Intent intent) { return null; }
}
