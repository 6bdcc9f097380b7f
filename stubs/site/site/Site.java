/*
 * Stand-in for the site's web backend, which the app calls at https://site.example,
 * https://portal.example and https://news.example and which cannot be had here. It keeps users
 * (session cookie auth=...), messages, topics, stories and jackpot wins in memory, fed by whoever
 * starts it, and answers the endpoints that the app calls from that store. It listens on
 * 127.0.0.1:443 with the certificate in site.p12, which names the three hosts; stubs/hosts and that
 * key store as trust store point the app at it (see pom.xml), so its URLs stay as they are.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Site {
  /** A story of the news feed; the _az fields may be null. */
  public static class Story {
    final String slug, slugAz, title, titleAz, cat;
    final int outlets;

    public Story(String slug, String slugAz, String title, String titleAz, String cat, int outlets) {
      this.slug = slug; this.slugAz = slugAz; this.title = title; this.titleAz = titleAz;
      this.cat = cat; this.outlets = outlets;
    }
  }

  /** A message as posted: from, to, subject, content. */
  public static class Message {
    public final String from, to, subject, content;

    Message(String from, String to, String subject, String content) {
      this.from = from; this.to = to; this.subject = subject; this.content = content;
    }
  }

  final Map<String, String> sessions = new HashMap<>();          // auth value → user
  final Map<String, String> pushTokens = new HashMap<>();        // user → token
  final List<Message> messages = new ArrayList<>();
  final Map<Integer, String> topicTitles = new LinkedHashMap<>();
  final Map<Integer, Integer> topicLast = new HashMap<>();
  final List<Story> stories = new ArrayList<>();                 // oldest first
  JSONObject lastWin;
  int entries = 100;
  final HttpsServer server;

  Site() throws Exception {
    char[] pass = "stubsite".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/site/site.p12")) { ks.load(in, pass); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
  }

  public static Site start() throws Exception {
    Site s = new Site();
    s.server.start();
    return s;
  }

  public void stop() { server.stop(0); }

  /** Adds a user and signs it in; returns the session cookie, "auth=...". */
  public synchronized String user(String name) {
    String auth = UUID.randomUUID().toString();
    sessions.put(auth, name);
    return "auth=" + auth;
  }

  public synchronized void message(String from, String to, String content) {
    messages.add(new Message(from, to, "", content));
  }

  public synchronized List<Message> messages() { return new ArrayList<>(messages); }

  public synchronized String pushToken(String user) { return pushTokens.get(user); }

  /** A new topic; it shows in the feed once it has an entry. */
  public synchronized void topic(int id, String title) { topicTitles.put(id, title); }

  /** A new entry in a topic; returns the entry's id. */
  public synchronized int entry(int topic) {
    topicLast.put(topic, ++entries);
    return entries;
  }

  public synchronized void story(Story s) { stories.add(s); }

  /** A jackpot win at time t (seconds); the last one fed is the last win. */
  public synchronized void win(String name, long amount, long t) {
    lastWin = new JSONObject(Map.of("n", name, "a", amount, "t", t));
  }

  synchronized void handle(HttpExchange x) throws java.io.IOException {
    String answer;
    int code = 200;
    try {
      Map<String, String> q = form(x.getRequestURI().getRawQuery());
      if ("POST".equals(x.getRequestMethod())) q.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
      String user = sessions.get(cookie(x.getRequestHeaders().getFirst("Cookie")));
      switch (x.getRequestURI().getPath()) {
        case "/api/xeber.php": answer = feed("topstories".equals(q.get("action")), "az".equals(q.get("lang"))).toString(); break;
        case "/api/pult.php": answer = pult().toString(); break;
        case "/api/casino-jp.php": answer = new JSONObject().put("last", lastWin == null ? JSONObject.NULL : lastWin).toString(); break;
        case "/api/bell.php":
          if (user == null) { code = 401; answer = "{\"error\":\"login\"}"; } else answer = bell(user).toString();
          break;
        case "/api/push-register.php":
          if (user == null || q.get("token") == null) { code = 401; answer = "{\"error\":\"login\"}"; }
          else { pushTokens.put(user, q.get("token")); answer = "{\"status\":\"success\"}"; }
          break;
        case "/apisender.php": answer = send(user, q).toString(); break;
        default: code = 404; answer = "{\"error\":\"not found\"}";
      }
    } catch (Exception e) { code = 500; answer = "{\"error\":\"" + e + "\"}"; }
    byte[] b = answer.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    x.getResponseHeaders().set("Connection", "close");
    x.sendResponseHeaders(code, b.length);
    try (OutputStream os = x.getResponseBody()) { os.write(b); }
  }

  /** latest: newest first; topstories: most outlets first. English leaves out the _az fields. */
  JSONArray feed(boolean top, boolean az) throws Exception {
    List<Story> list = new ArrayList<>(stories);
    java.util.Collections.reverse(list);
    if (top) list.sort((a, b) -> b.outlets - a.outlets);
    JSONArray arr = new JSONArray();
    for (Story s : list) {
      JSONObject o = new JSONObject().put("slug", s.slug).put("title", s.title)
          .put("cat", s.cat).put("outlets", s.outlets);
      if (az) o.putOpt("slug_az", s.slugAz).putOpt("title_az", s.titleAz);
      arr.put(o);
    }
    return arr;
  }

  /** son: topics with entries, latest entry first; news: the top stories as title and link. */
  JSONObject pult() throws Exception {
    List<Map.Entry<Integer, Integer>> active = new ArrayList<>(topicLast.entrySet());
    active.sort((a, b) -> b.getValue() - a.getValue());
    JSONArray son = new JSONArray();
    for (Map.Entry<Integer, Integer> e : active)
      son.put(new JSONObject().put("id", e.getKey()).put("last", e.getValue())
          .put("title", topicTitles.get(e.getKey())).put("url", "https://portal.example/topic/" + e.getKey()));
    JSONArray news = new JSONArray(), top = feed(true, true);
    for (int i = 0; i < top.length(); i++) {
      JSONObject s = top.getJSONObject(i);
      news.put(new JSONObject().put("title", s.optString("title_az", s.getString("title")))
          .put("url", "https://portal.example/xeber/" + s.optString("slug_az", s.getString("slug"))));
    }
    return new JSONObject().put("son", son).put("news", news);
  }

  /** One item per sender of messages to the user: how many, and the newest text. */
  JSONObject bell(String user) throws Exception {
    Map<String, JSONObject> bySender = new LinkedHashMap<>();
    for (Message m : messages) {
      if (!m.to.equals(user)) continue;
      JSONObject it = bySender.computeIfAbsent(m.from, f -> new JSONObject());
      it.put("kind", "dm").put("title", m.from).put("count", it.optInt("count") + 1).put("text", m.content)
          .put("href", "/messages?id=" + m.from);
    }
    return new JSONObject().put("items", new JSONArray(bySender.values()));
  }

  JSONObject send(String user, Map<String, String> q) throws Exception {
    String to = q.get("mwhoami"), content = q.get("mcontent");
    String error = user == null ? "sessiya bitib, yenidən daxil ol"
        : to == null || !sessions.containsValue(to) ? "istifadəçi tapılmadı"
        : content == null || content.trim().isEmpty() ? "mesaj boşdur" : null;
    if (error != null) return new JSONObject().put("status", "error").put("message", error);
    messages.add(new Message(user, to, q.getOrDefault("msubject", ""), content));
    return new JSONObject().put("status", "success");
  }

  static String cookie(String header) {
    if (header != null)
      for (String c : header.split(";")) if (c.trim().startsWith("auth=")) return c.trim().substring(5);
    return null;
  }

  static Map<String, String> form(String s) {
    Map<String, String> m = new HashMap<>();
    if (s != null)
      for (String kv : s.split("&")) {
        int i = kv.indexOf('=');
        if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                         URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
      }
    return m;
  }
}
