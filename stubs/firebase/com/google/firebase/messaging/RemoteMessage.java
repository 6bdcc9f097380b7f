/*
 * Stand-in for Firebase Messaging's RemoteMessage: a message's data pairs and its optional
 * notification part. The constructor is for whoever plays the host and delivers a message.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private final Map<String, String> data;
  private final Notification notification;

  /** A message with no notification part when both title and body are null. */
  public RemoteMessage(Map<String, String> data, String title, String body) {
    this.data = data == null ? new HashMap<>() : new HashMap<>(data);
    this.notification = title == null && body == null ? null : new Notification(title, body);
  }

  public Map<String, String> getData() { return data; }

  public Notification getNotification() { return notification; }

  public static class Notification {
    private final String title, body;

    Notification(String title, String body) { this.title = title; this.body = body; }

    public String getTitle() { return title; }

    public String getBody() { return body; }
  }
}
