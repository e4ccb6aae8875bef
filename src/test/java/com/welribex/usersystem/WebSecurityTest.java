/*
 * Drives the host's Spring Security chain over HTTP with fresh Clients. Each form login first
 * fetches the captcha image, then reads the code straight out of the Jetty session, so tests can
 * choose a right or wrong code. Users come from the registerUser JSON-RPC call, with the login id
 * name-id and the shared PASSWORD. Other tests cover remember-me cookies, locked and disabled
 * accounts, the online list, security contexts kept in Global, the thread user factory, and
 * OpenID. The OpenID tests use the host as provider and start extra relying-party hosts on demand,
 * one per store and consumer mode.
 */
package com.welribex.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.openid.OpenIDAttribute;
import org.springframework.security.openid.OpenIDAuthenticationStatus;
import org.springframework.security.openid.OpenIDAuthenticationToken;

import com.welribex.framework.cluster.Global;
import com.welribex.host.Host;
import com.welribex.usersystem.security.CachedSecurityContextRepository;
import com.welribex.usersystem.security.OnlineUserFilter;
import com.welribex.usersystem.security.SecurityThreadUserFactory;
import com.welribex.usersystem.security.SystemUser;
import com.welribex.usersystem.security.openid.OpenIDUserDetailsService;

/** Jobs 21-28: the host's Spring Security chain with the module's filters, providers, monitors and OpenID parts. */
public class WebSecurityTest extends HostTestSupport {
  /**
   * Relying-party hosts keyed by store plus consumer mode. The map is static, so one host serves
   * every test that asks for the same key.
   */
  static final Map<String, Server> RELYING_PARTIES = new HashMap<String, Server>();
  static final String PASSWORD = "Ws-pass-42";

  public WebSecurityTest(String store) throws Exception {
    super(store);
  }

  @Test
  public void formLoginByLoginIdOrUserNameIsLoggedAndLogsOut() throws Exception {
    // The user signs in with the login id name-id; the user name alone also works, as the
    // locked-account test shows.
    String name = newUser(client);
    Client c = new Client(client.base);
    // A right password with a wrong captcha code is refused (401). Success answers a 302 redirect.
    assertEquals(401, login(c, name + "-id", PASSWORD, false));
    assertEquals(401, login(c, name + "-id", "wrong-pass", true));
    assertFalse(currentUser(c).getBoolean("authed"));
    assertEquals(302, login(c, name + "-id", PASSWORD, true));
    assertEquals(name, currentUser(c).getString("userName"));
    c.get("/j_spring_security_logout");
    assertFalse(currentUser(c).getBoolean("authed"));
    Client admin = new Client(client.base);
    assertEquals(302, login(admin, "Administrator", "password", true));
    assertEquals(Constants.ADMINISTRATOR_USERID, currentUser(admin).getString("userId"));

    JSONArray logs = client.getJson("/service/rest/us.Log/query?start=0&limit=10&keyword=" + name).getJSONArray("rows");
    // Only three entries are expected: the wrong-password attempt, the successful login and the
    // logout. The wrong-code attempt leaves no entry.
    assertEquals(logs.toString(), 3, logs.length());
    String seen = "";
    // The rows are read backwards, so the events come out oldest first.
    for (int i = logs.length() - 1; i >= 0; i--) {
      JSONObject log = logs.getJSONObject(i);
      seen += log.getString("event") + ":" + log.getString("level") + ":" + log.optString("userId") + " ";
    }
    // The failed attempt is logged as a Warning with no user id. The login and logout are Info
    // entries with the user id, which registerUser set to the name.
    assertEquals("login:Warning: login:Info:" + name + " logout:Info:" + name + " ", seen);

    // a code serves one attempt only
    c.get("/captcha.jpg");
    // The code is read once and sent with two attempts. The second, with the right password, must
    // still be refused, so each code is spent by the attempt that uses it.
    String code = (String) sessions(SERVERS.get(store)).getSession(sessionId(SERVERS.get(store), c)).getAttribute("KAPTCHA_SESSION_KEY");
    c.post("/j_spring_security_check", "j_username", name + "-id", "j_password", "wrong-pass", "j_verificationcode", code);
    c.post("/j_spring_security_check", "j_username", name + "-id", "j_password", PASSWORD, "j_verificationcode", code);
    assertEquals(401, c.status);
  }

  @Test
  public void rememberMeCookieSignsInANewClientAndListsItOnline() throws Exception {
    String name = newUser(client);
    Client c = new Client(client.base);
    // The extra form field asks for the remember-me cookie, which a client with no session can
    // then present alone.
    assertEquals(302, login(c, name + "-id", PASSWORD, true, "_spring_security_remember_me", "true"));
    String cookie = c.cookies.get("SPRING_SECURITY_REMEMBER_ME_COOKIE");
    assertNotNull(c.cookies.toString(), cookie);
    Client other = new Client(client.base);
    other.cookies.put("SPRING_SECURITY_REMEMBER_ME_COOKIE", cookie);
    assertEquals(name, currentUser(other).getString("userName"));
    JSONArray online = online(name).getJSONArray("rows");
    assertEquals(online.toString(), 1, online.length());
    // The online entry belongs to the session the cookie opened for the other client.
    assertEquals(sessionId(SERVERS.get(store), other), online.getJSONObject(0).getString("sessionId"));
    Client forged = new Client(client.base);
    // Changing the last four characters of the cookie must leave the client signed out.
    forged.cookies.put("SPRING_SECURITY_REMEMBER_ME_COOKIE", cookie.substring(0, cookie.length() - 4) + "AAAA");
    assertFalse(currentUser(forged).getBoolean("authed"));
  }

  @Test
  public void lockedOrDisabledAccountIsRefusedWhileTheUserNameStillSignsIn() throws Exception {
    String name = newUser(client);
    Client c = new Client(client.base);
    // The second account carries a javaClass hint so that JSON-RPC builds it as a User$Account.
    client.rpc("UserManagementService.createAccount", name, new JSONObject()
        .put("javaClass", "com.welribex.usersystem.domain.User$Account").put("loginId", name + "-2").put("password", PASSWORD));
    updateAccount(name + "-2", "locked", true);
    assertEquals(401, login(c, name + "-2", PASSWORD, true));
    // Locking one account does not block the user name: it still signs in with the same password.
    assertEquals(302, login(c, name, PASSWORD, true));
    // Disabling the name-id account is refused the same way, on a fresh client with no session.
    updateAccount(name + "-id", "enabled", false);
    assertEquals(401, login(new Client(client.base), name + "-id", PASSWORD, true));
  }

  @Test
  public void logoutCancelsTheRememberMeCookie() throws Exception {
    String name = newUser(client);
    Client c = new Client(client.base);
    assertEquals(302, login(c, name + "-id", PASSWORD, true, "_spring_security_remember_me", "true"));
    c.get("/j_spring_security_logout");
    // After logout, the client still holds its cookies but is not signed in, so the remember-me
    // cookie no longer signs it back in.
    assertFalse(currentUser(c).getBoolean("authed"));
  }

  @Test
  public void rememberMeCookieOfAnAccountWithItsOwnPasswordSignsIn() throws Exception {
    String name = newUser(client);
    // The second account has a password that differs from the user's, and its remember-me cookie
    // must still sign the user in.
    client.rpc("UserManagementService.createAccount", name, new JSONObject()
        .put("javaClass", "com.welribex.usersystem.domain.User$Account").put("loginId", name + "-2").put("password", "other-pw"));
    Client c = new Client(client.base);
    assertEquals(302, login(c, name + "-2", "other-pw", true, "_spring_security_remember_me", "true"));
    Client other = new Client(client.base);
    other.cookies.put("SPRING_SECURITY_REMEMBER_ME_COOKIE", c.cookies.get("SPRING_SECURITY_REMEMBER_ME_COOKIE"));
    assertEquals(name, currentUser(other).getString("userName"));
  }

  @Test
  public void onlineListFollowsTheSessionAndTheSecurityContextSitsInGlobal() throws Exception {
    String name = newUser(client);
    OnlineUserFilter filter = context().getBean(OnlineUserFilter.class);
    Global global = context().getBean(Global.class);
    Client c = new Client(client.base);
    // Two requests leave the session in place and listed by the online filter, not yet signed in.
    c.get("/captcha.jpg");
    c.get("/captcha.jpg");
    String id = sessionId(SERVERS.get(store), c);
    assertFalse(filter.getOnlineByKey(id).isSignIn());
    assertEquals(302, login(c, name + "-id", PASSWORD, true));
    // One more request after login is made before the online list is checked for the signed-in
    // user.
    c.get("/captcha.jpg");
    assertEquals(1, online(name).getInt("total"));
    assertTrue(filter.isOnline(name));
    // The signed-in context is kept in Global under the session key prefix plus the session id.
    SecurityContext stored = (SecurityContext) global.get(CachedSecurityContextRepository.SESSION_KEY_PREFIX + id);
    assertEquals(name, stored.getAuthentication().getName());

    // a context put in Global under another session's id signs that session in (as another node would)
    Client other = new Client(client.base);
    other.get("/captcha.jpg");
    global.put(CachedSecurityContextRepository.SESSION_KEY_PREFIX + sessionId(SERVERS.get(store), other), stored);
    assertEquals(name, currentUser(other).getString("userName"));

    c.get("/j_spring_security_logout");
    // Logout removes the session's entry from the online filter.
    assertEquals(null, filter.getOnlineByKey(id));
  }

  @Test
  public void currentUserIsTheSessionUserElseTheThreadUserElseSystem() throws Exception {
    JSONObject anonymous = currentUser(client);
    assertFalse(anonymous.getBoolean("authed"));
    Client c = new Client(client.base);
    assertEquals(302, login(c, "administrator", "password", true));
    JSONObject admin = currentUser(c);
    assertTrue(admin.getBoolean("authed"));
    assertEquals("administrator", admin.getString("loginId"));

    SecurityThreadUserFactory users = context().getBean(SecurityThreadUserFactory.class);
    // On the test thread no user has been set, so the factory answers the SystemUser singleton.
    assertSame(SystemUser.INSTANCE, users.currentUser());
    SystemUser thread = new SystemUser();
    users.setCurrentUser(thread);
    try {
      assertSame(thread, users.currentUser());
    } finally {
      // Clearing the thread user in finally makes later code on this thread see the system user
      // again.
      users.setCurrentUser(null);
    }
  }

  @Test
  public void openIDProviderAssociatesAssertsSignedInUsersAndVerifies() throws Exception {
    String provider = client.base;
    String returnTo = "http://127.0.0.1:1/back";
    String checkid = "/server?openid.ns=http://specs.openid.net/auth/2.0&openid.return_to=" + returnTo
        + "&openid.realm=http://127.0.0.1:1/&openid.identity=http://specs.openid.net/auth/2.0/identifier_select"
        + "&openid.claimed_id=http://specs.openid.net/auth/2.0/identifier_select&openid.mode=";
    // The association request with no-encryption answers in key:value lines, and must include a
    // handle and a MAC key.
    String assoc = client.post("/server", "openid.ns", "http://specs.openid.net/auth/2.0", "openid.mode", "associate",
        "openid.assoc_type", "HMAC-SHA1", "openid.session_type", "no-encryption");
    assertTrue(assoc, assoc.contains("assoc_handle:") && assoc.contains("mac_key:"));

    Client c = new Client(provider);
    // Before anyone signs in at the provider, checkid_setup redirects to the provider's login
    // page.
    c.get(checkid + "checkid_setup");
    assertEquals(302, c.status);
    assertEquals(provider + "/login.jsp", c.location);
    String name = newUser(client);
    assertEquals(302, login(c, name + "-id", PASSWORD, true));
    c.get(checkid + "checkid_setup");
    assertTrue(c.location, c.location.startsWith(returnTo + "?openid.ns="));
    assertTrue(c.location, c.location.contains("openid.mode=id_res")
        && c.location.contains("openid.ext1.value.userName=" + name + "&"));

    // The same parameters are posted back with the mode switched to check_authentication, and the
    // provider must confirm its own signature.
    String verify = client.send("POST", "/server", c.location.substring(c.location.indexOf('?') + 1)
        .replace("openid.mode=id_res", "openid.mode=check_authentication"), "application/x-www-form-urlencoded");
    assertTrue(verify, verify.contains("is_valid:true"));
    // another user's identity is not asserted for the signed-in user
    c.get(checkid.replace("http://specs.openid.net/auth/2.0/identifier_select",
        URLEncoder.encode(provider + "/openid/u?id=" + newUser(client), "UTF-8")) + "checkid_setup");
    assertTrue(c.location, c.location.contains("openid.mode=cancel"));
    assertTrue(client.post("/server", "openid.mode", "nonsense").contains("error:Unknown request"));
  }

  @Test
  public void openIDSignInRegistersTheUserAtTheRelyingParty() throws Exception {
    // Both consumer modes are covered. Each run asks relyingParty for a host started with that
    // mode.
    for (String consumer : new String[] { "user", "account" }) {
      String name = newUser(client);
      Client op = new Client(client.base);
      assertEquals(302, login(op, name + "-id", PASSWORD, true));
      Server rpServer = relyingParty(consumer);
      Client rp = new Client("http://127.0.0.1:" + port(rpServer));
      if ("account".equals(consumer)) {
        assertEquals(401, openIDSignIn(op, rp, name));  // the account consumer wants the user there already
        newUser(rp, name);
        assertEquals(401, openIDSignIn(op, rp, name));  // ... and signed in there to add the identity to it
        // The login goes to the relying party's own server, whose session holds the captcha code.
        assertEquals(302, login(rpServer, rp, name + "-id", PASSWORD, true));
      }
      assertEquals(302, openIDSignIn(op, rp, name));
      JSONObject user = currentUser(rp);
      assertEquals(name, user.getString("userId"));
      assertEquals(name, user.getString("userName"));
      JSONObject stored = rp.getJson("/service/rest/us.User/" + name + "/retrieve");
      // The relying party records the OpenID identity as an account of the user.
      assertTrue(stored.toString(), stored.getJSONArray("accounts").toString().contains("\"Openid\""));
      Client again = new Client(rp.base);
      // A second sign-in from a fresh client must not add another account.
      assertEquals(302, openIDSignIn(op, again, name));
      assertEquals(stored.getJSONArray("accounts").length(),
          rp.getJson("/service/rest/us.User/" + name + "/retrieve").getJSONArray("accounts").length());

      // a user the relying party has gets the identity only while signed in there, and only if no other user holds it
      String taken = newUser(client);
      newUser(rp, taken);
      Client op2 = new Client(client.base);
      assertEquals(302, login(op2, taken + "-id", PASSWORD, true));
      if ("account".equals(consumer)) {
        // In account mode, the taken identity is first attached to another user at the relying
        // party, so signing in with it must fail.
        rp.rpc("UserManagementService.createAccount", name, new JSONObject().put("javaClass",
            "com.welribex.usersystem.domain.User$Account").put("loginId", client.base + "/openid/u?id=" + taken));
        assertEquals(302, login(rpServer, again, taken + "-id", PASSWORD, true));
      }
      assertEquals(401, openIDSignIn(op2, again, taken));
    }

    // a user found by id with the same names and email keeps the identity added
    String name = newUser(client);
    List<OpenIDAttribute> attributes = new ArrayList<OpenIDAttribute>();
    for (String attribute : new String[] { "userId", "userName", "nickName", "email" }) {
      attributes.add(new OpenIDAttribute(attribute, "", Arrays.asList(name + ("email".equals(attribute) ? "@example.com" : ""))));
    }
    // loadUserDetails is called directly, with attributes that match an existing user by id, names
    // and email. That user gains the identity as a second account.
    context().getBean(OpenIDUserDetailsService.class).loadUserDetails(
        new OpenIDAuthenticationToken(OpenIDAuthenticationStatus.SUCCESS, "http://op/" + name, "", attributes));
    assertEquals(2, client.getJson("/service/rest/us.User/" + name + "/retrieve").getJSONArray("accounts").length());
  }

  /** Relying party sign-in: the RP redirects to the provider, the provider answers back to the RP. */
  private int openIDSignIn(Client op, Client rp, String userId) throws Exception {
    // Three hops: the relying party redirects to the provider, the provider (where op must already
    // be signed in) redirects back, and the final status is returned. 302 means signed in; the
    // tests expect 401 when the relying party refuses.
    rp.get("/j_spring_openid_security_check?openid_identifier="
        + URLEncoder.encode(client.base + "/openid/u?id=" + userId, "UTF-8"));
    assertEquals(302, rp.status);
    op.get(rp.location);
    assertEquals(302, op.status);
    rp.get(op.location);
    return rp.status;
  }

  private Server relyingParty(String consumer) throws Exception {
    String key = store + consumer;
    // Synchronized so that the property cannot leak into another start. The property is set only
    // around Host.start, so only that host reads the consumer mode, and it is cleared even if the
    // start fails.
    synchronized (RELYING_PARTIES) {
      if (!RELYING_PARTIES.containsKey(key)) {
        System.setProperty("us.openid.consumer", consumer);
        try {
          // Port 0 is passed; port() reads the port actually bound, from the first connector.
          RELYING_PARTIES.put(key, Host.start(store, 0));
        } finally {
          System.clearProperty("us.openid.consumer");
        }
      }
      return RELYING_PARTIES.get(key);
    }
  }

  private static int port(Server server) {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  private static String newUser(Client c) throws Exception {
    return newUser(c, unique("ws"));
  }

  private static String newUser(Client c, String name) throws Exception {
    // The name serves as the user id, the nickname and other fields. The login id is name-id, the
    // password is PASSWORD, and the second argument is sent as JSON null.
    JSONObject result = (JSONObject) c.rpc("UserManagementService.registerUser", name, JSONObject.NULL, name + "-id",
        PASSWORD, name, name, name + "@example.com");
    assertEquals(result.toString(), 1, result.getInt("code"));
    return name;
  }

  private void updateAccount(String loginId, String flag, boolean value) throws Exception {
    JSONObject map = new JSONObject().put("loginId", loginId).put(flag, value);
    // The flag map is wrapped with a java.util.HashMap class hint, so that JSON-RPC passes it as a
    // Map.
    JSONObject result = (JSONObject) client.rpc("UserManagementService.updateAccount",
        new JSONObject().put("javaClass", "java.util.HashMap").put("map", map));
    assertEquals(result.toString(), 1, result.getInt("code"));
  }

  private static JSONObject currentUser(Client c) throws Exception {
    return ((JSONObject) c.rpc("AuthenticationService.currentUser")).getJSONObject("result");
  }

  private JSONObject online(String name) throws Exception {
    return client.getJson("/service/rest/us.Online/query?start=0&limit=10&signIn=true&keyword=" + name);
  }

  private static SessionHandler sessions(Server server) {
    return ((ServletContextHandler) server.getHandler()).getSessionHandler();
  }

  private static String sessionId(Server server, Client c) {
    // Turns the JSESSIONID cookie value into the id that the session handler looks sessions up by.
    return sessions(server).getSessionIdManager().getId(c.cookies.get("JSESSIONID"));
  }

  /** Form login with the code the captcha image kept in the session (or a wrong one); answers the status. */
  private int login(Client c, String user, String password, boolean rightCode, String... more) throws Exception {
    return login(SERVERS.get(store), c, user, password, rightCode, more);
  }

  /**
   * Fetching the captcha stores the code under KAPTCHA_SESSION_KEY in that server's session, and
   * it is read straight from there. A wrong code is the right one with "x" appended. Extra field
   * pairs in more are added after the standard fields.
   */
  private int login(Server server, Client c, String user, String password, boolean rightCode, String... more) throws Exception {
    c.get("/captcha.jpg");
    String code = (String) sessions(server).getSession(sessionId(server, c)).getAttribute("KAPTCHA_SESSION_KEY");
    c.post("/j_spring_security_check", ArrayUtils.addAll(new String[] { "j_username", user, "j_password", password,
        "j_verificationcode", rightCode ? code : code + "x" }, more));
    return c.status;
  }
}
