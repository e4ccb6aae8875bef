/*
 * Starts one in-process SMTP server and one embedded host per store name, each only once per JVM,
 * and gives each test a cookie-keeping HTTP client aimed at its store's host. JUnit's
 * Parameterized runner builds each test class once per entry of stores(). The constructor gets
 * that store's port through port(), which starts whatever is not yet running. The mail server is
 * started, and its address published as system properties, before the first host starts, so every
 * host can read them. Tests then reach into the running host's Spring context for beans, read the
 * mails the program sent, and make unique names because the shared hosts keep data between tests.
 */
package com.welribex.usersystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.welribex.host.Host;
import com.welribex.usersystem.manager.UserSystemManager;

/**
 * Runs each test on both module configs, against the program as the README starts it: one host per
 * store for the whole run, and an in-process SMTP server the host's mail session points at.
 */
@RunWith(Parameterized.class)
public abstract class HostTestSupport {

  /**
   * Hosts keyed by store name, filled lazily by port() and read by context(); being static, it is
   * shared by every test class.
   */
  static final Map<String, Server> SERVERS = new HashMap<String, Server>();
  /**
   * Null until the first port() call starts it.
   */
  static GreenMail mail;

  protected final String store;
  protected final Client client;

  @Parameters(name = "{0}")
  public static Collection<Object[]> stores() {
    // Each row becomes the one constructor argument, so every test runs twice and is named by its
    // store.
    return Arrays.asList(new Object[][] { { "mongo" }, { "hibernate" } });
  }

  protected HostTestSupport(String store) throws Exception {
    this.store = store;
    // JUnit 4 creates a new instance per test method, so each test gets its own Client with an
    // empty cookie jar and starts signed out.
    this.client = new Client("http://localhost:" + port(store));
  }

  /**
   * Synchronized so that concurrent first calls cannot start two mail servers, or two hosts for
   * one store.
   */
  static synchronized int port(String store) throws Exception {
    if (mail == null) {
      int smtpPort;
      // Binding port 0 lets the OS pick a free port; the socket closes right away so GreenMail can
      // bind the same number.
      try (ServerSocket socket = new ServerSocket(0)) {
        smtpPort = socket.getLocalPort();
      }
      mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"));
      mail.start();
      // Set before Host.start below, so the first host and any later one see the SMTP address.
      System.setProperty("us.smtp.host", "127.0.0.1");
      System.setProperty("us.smtp.port", String.valueOf(smtpPort));
    }
    if (!SERVERS.containsKey(store)) {
      // Port 0 lets Jetty choose the port; the bound port is read back from the first connector
      // below.
      SERVERS.put(store, Host.start(store, 0));
    }
    // Assumes the first connector is a ServerConnector; its local port is the one actually bound,
    // not the 0 passed in.
    return ((ServerConnector) SERVERS.get(store).getConnectors()[0]).getLocalPort();
  }

  protected WebApplicationContext context() {
    // The host's root handler must be a ServletContextHandler whose servlet context holds Spring's
    // root context; getRequiredWebApplicationContext throws IllegalStateException when it does
    // not.
    org.eclipse.jetty.servlet.ServletContextHandler handler =
        (org.eclipse.jetty.servlet.ServletContextHandler) SERVERS.get(store).getHandler();
    return WebApplicationContextUtils.getRequiredWebApplicationContext(handler.getServletContext());
  }

  /** Whether a stored password is the raw one encoded by the program's encoder (and not the raw one itself). */
  protected boolean encoded(String raw, String stored) {
    // The inequality makes a password stored as plain text count as not encoded, even if the
    // encoder would match it; the encoder is the bean named "us.passwordEncoder" in this store's
    // host.
    return !raw.equals(stored) && context().getBean("us.passwordEncoder", PasswordEncoder.class).matches(raw, stored);
  }

  /**
   * Reads the stored password of the account with this login id straight from the manager bean,
   * without going through HTTP.
   */
  protected String accountPassword(String loginId) {
    return context().getBean(UserSystemManager.class).getAccountByLoginId(loginId).getPassword();
  }

  /** The body of the mail with this subject sent to this address, or null when none came. */
  protected static String mailText(String to, String subject) throws Exception {
    // Polls up to 50 times with 100 ms pauses, so for about five seconds, because the mail may
    // arrive after the HTTP call returns.
    for (int i = 0; i < 50; i++) {
      for (MimeMessage message : mail.getReceivedMessages()) {
        // The recipient check is a substring test on the printed recipient list; the first
        // matching message in arrival order wins.
        if (subject.equals(message.getSubject()) && Arrays.toString(message.getAllRecipients()).contains(to)) {
          Object body = message.getContent();
          // Descends through the first body part of each nested multipart until it reaches
          // non-multipart content, which is then cast to String.
          while (body instanceof Multipart) {
            body = ((Multipart) body).getBodyPart(0).getContent();
          }
          return (String) body;
        }
      }
      Thread.sleep(100);
    }
    return null;
  }

  protected static String unique(String prefix) {
    // Appends nanoTime in hex, so prefix "pw" with 255 gives "pwff"; this keeps names apart in
    // hosts whose data outlives each test.
    return prefix + Long.toHexString(System.nanoTime());
  }

  /** A browser-like HTTP client that keeps its session cookie. */
  public static class Client {
    final String base;
    /**
     * Cookie name to value, updated from every Set-Cookie answer and sent back on each request.
     */
    final Map<String, String> cookies = new HashMap<String, String>();
    /**
     * Extra headers set after the defaults on every request, so they can override User-Agent.
     */
    final Map<String, String> headers = new HashMap<String, String>();
    /**
     * Status and Location of the latest response, kept so tests can inspect redirects, which
     * send() does not follow.
     */
    int status;
    String location;

    public Client(String base) {
      this.base = base;
    }

    public String get(String path) throws IOException {
      return send("GET", path, null, null);
    }

    public String post(String path, String... form) throws IOException {
      StringBuilder body = new StringBuilder();
      // form holds name, value pairs and only the values are URL-encoded, so ("a", "x y") gives
      // "a=x+y"; an odd count throws ArrayIndexOutOfBoundsException.
      for (int i = 0; i < form.length; i += 2) {
        body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
      }
      return send("POST", path, body.toString(), "application/x-www-form-urlencoded");
    }

    public JSONObject json(String path, Object body) throws IOException {
      // The body is sent as its toString(), so a JSONObject goes out as its JSON text; an answer
      // that is not a JSON object throws JSONException.
      return new JSONObject(send("POST", path, body.toString(), "application/json"));
    }

    public JSONObject getJson(String path) throws IOException {
      return new JSONObject(get(path));
    }

    public JSONArray getArray(String path) throws IOException {
      return new JSONArray(get(path));
    }

    /** A JSON-RPC call; answers the call's result. */
    public Object rpc(String method, Object... params) throws IOException {
      // Every call uses id 1 and passes params by position as a JSON array, so rpc("X.y", "a", 2)
      // sends params ["a",2].
      JSONObject call = new JSONObject().put("id", 1).put("method", method).put("params", new JSONArray(params));
      JSONObject answer = new JSONObject(send("POST", "/service/jsonrpc", call.toString(), "application/json"));
      // An answer without "result", such as an error object, fails the test with the whole answer
      // in the message.
      if (!answer.has("result")) {
        throw new AssertionError("JSON-RPC " + method + ": " + answer);
      }
      return answer.get("result");
    }

    public String send(String method, String path, String body, String type) throws IOException {
      // Absolute URLs, such as links taken from mails, are used as given; other paths are appended
      // to base.
      HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
      connection.setRequestMethod(method);
      connection.setInstanceFollowRedirects(false);
      StringBuilder cookie = new StringBuilder();
      for (Map.Entry<String, String> entry : cookies.entrySet()) {
        // Builds "n1=v1; n2=v2" from the jar; no Cookie header is set when the jar is empty.
        cookie.append(cookie.length() == 0 ? "" : "; ").append(entry.getKey()).append('=').append(entry.getValue());
      }
      if (cookie.length() > 0) {
        connection.setRequestProperty("Cookie", cookie.toString());
      }
      connection.setRequestProperty("User-Agent", "test-agent");
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      if (body != null) {
        connection.setDoOutput(true);
        // The charset is appended to the given type, e.g. "application/json;charset=UTF-8", to
        // match the UTF-8 bytes written below.
        connection.setRequestProperty("Content-Type", type + ";charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      // getResponseCode sends the request; the status must be known before the stream is chosen,
      // because getInputStream throws for 4xx and 5xx.
      status = connection.getResponseCode();
      location = connection.getHeaderField("Location");
      for (Map.Entry<String, java.util.List<String>> header : connection.getHeaderFields().entrySet()) {
        if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
          for (String value : header.getValue()) {
            // Only the name=value part before the first ';' is kept, so attributes such as Path
            // are dropped, and a later cookie with the same name replaces the earlier one.
            String pair = value.split(";", 2)[0];
            cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
          }
        }
      }
      // getErrorStream can be null when there is no error body, which yields an empty string.
      InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      if (in != null) {
        byte[] buffer = new byte[4096];
        // Reads until read returns -1, then decodes the whole body as UTF-8.
        for (int n; (n = in.read(buffer)) > 0;) {
          bytes.write(buffer, 0, n);
        }
        in.close();
      }
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
