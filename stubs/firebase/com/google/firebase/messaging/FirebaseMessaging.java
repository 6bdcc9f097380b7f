/*
 * Stand-in for Firebase Messaging's entry point. Google's servers hand out registration tokens;
 * here this process makes one of its own once and hands out the same token after that.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
  private static FirebaseMessaging instance;
  private String token;

  public static synchronized FirebaseMessaging getInstance() {
    if (instance == null) instance = new FirebaseMessaging();
    return instance;
  }

  public synchronized Task<String> getToken() {
    if (token == null) token = UUID.randomUUID().toString().replace("-", "");
    return new Task<>(token);
  }
}
