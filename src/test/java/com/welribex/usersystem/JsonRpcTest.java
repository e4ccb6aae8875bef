/*
 * Exercises the host's JSON-RPC endpoint for each store. Most calls go through helpers that treat
 * the result as a service answer: an object with an integer "code" and a "result" payload. Methods
 * that answer plain values are checked through client.rpc directly. Parameters that must arrive as
 * domain objects or maps carry a javaClass hint built by bean() and map(), and collections come
 * back as objects holding a "list" array. Signing in through the REST login on the same client
 * makes later RPC calls run as that user, which the current-user, permission and password-update
 * checks rely on. The last test drives the same endpoint through UserSystemClient instead of raw
 * JSON.
 */
package com.welribex.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.welribex.usersystem.client.UserSystemClient;

/** Jobs 16-20: the JSON-RPC services, and the client another program builds on them. */
public class JsonRpcTest extends HostTestSupport {

  /**
   * Service name prefixes joined to a method name, as in UM + "getUserById".
   */
  static final String UM = "UserManagementService.", AU = "AuthenticationService.", AZ = "AuthorizationService.";
  /**
   * Role id for which updateRole and deleteRole must answer code 2, and to which linking an
   * unknown user must answer -1.
   */
  static final String ADMIN_ROLE = "8b674539e0994d22b9353ee93e9f54fd";

  public JsonRpcTest(String store) throws Exception {
    super(store);
  }

  private JSONObject call(String method, Object... params) throws Exception {
    // Only for methods whose result is a JSON object; a scalar result makes the cast throw
    // ClassCastException.
    return (JSONObject) client.rpc(method, params);
  }

  private int code(String method, Object... params) throws Exception {
    return call(method, params).getInt("code");
  }

  /** Calls and asserts the ServiceResult code 1. */
  private void ok(String method, Object... params) throws Exception {
    JSONObject answer = call(method, params);
    assertEquals(answer.toString(), 1, answer.getInt("code"));
  }

  private JSONObject result(String method, Object... params) throws Exception {
    // Throws JSONException when the answer holds no object under "result", as happens for error
    // codes.
    return call(method, params).getJSONObject("result");
  }

  private JSONObject user(String userId) throws Exception {
    return result(UM + "getUserById", userId);
  }

  private static JSONArray list(JSONObject object, String key) {
    // Collections come back as {"javaClass": ..., "list": [...]}, so this unwraps one level, e.g.
    // a user's "accounts".
    return object.getJSONObject(key).getJSONArray("list");
  }

  private static JSONObject with(JSONObject object, Object... pairs) {
    // pairs alternate key and value, and keys must be Strings; the object is changed in place and
    // returned.
    for (int i = 0; i < pairs.length; i += 2) {
      object.put((String) pairs[i], pairs[i + 1]);
    }
    return object;
  }

  /** A domain bean parameter, with its class hint. */
  private static JSONObject bean(String type, Object... pairs) {
    // bean("Role", "name", "x") gives
    // {"javaClass":"com.welribex.usersystem.domain.Role","name":"x"}; nested classes use the $
    // form, as in "User$Account".
    return with(new JSONObject().put("javaClass", "com.welribex.usersystem.domain." + type), pairs);
  }

  private static JSONObject map(Object... pairs) {
    // map("loginId", "a") gives {"javaClass":"java.util.HashMap","map":{"loginId":"a"}}.
    return new JSONObject().put("javaClass", "java.util.HashMap").put("map", with(new JSONObject(), pairs));
  }

  /** The token id the find-password mail to this address carries. */
  private static String mailedToken(String email) throws Exception {
    // If no such mail arrives within mailText's wait, its null makes matcher throw
    // NullPointerException; a mail without a token fails the assertTrue.
    Matcher m = Pattern.compile("token <b>([^<]+)</b>").matcher(mailText(email, "Find your password"));
    assertTrue(m.find());
    return m.group(1);
  }

  private void signIn(String loginId, String password) throws Exception {
    // The captcha request comes before the login on the same client, so any cookie it sets is sent
    // with the login and kept for later calls.
    client.get("/captcha.jpg");
    JSONObject login = client.json("/service/rest/us.User/simpleLogin", new JSONObject().put("loginId", loginId).put("password", password));
    assertEquals(login.toString(), 1, login.getInt("code"));
  }

  @Test
  public void userManagementServiceJobs() throws Exception {
    String n = unique("um");
    // createRole answers the stored role, whose id later links users to it.
    String roleId = result(UM + "createRole", bean("Role", "name", n)).getString("id");
    ok(UM + "updateRole", roleId, n + "r", "role");
    assertEquals(n + "r", result(UM + "getRoleById", roleId).getString("name"));

    // registerUser is called here with three, five and seven parameters; the three- and
    // five-parameter forms answer the new user's id as result.
    String id = call(UM + "registerUser", n + "a", n + "a@x.org", "secret-a").getString("result");
    String id5 = call(UM + "registerUser", null, null, n + "b", n + "b@x.org", "secret-b").getString("result");
    // The first value of this form is used as the user id, as user(n + "c") below shows.
    ok(UM + "registerUser", n + "c", null, n + "c-login", "secret-c", n + "c", "C", null);
    // An ArrayList parameter holding one Account bean, so the user is created together with that
    // account.
    JSONObject accounts = new JSONObject().put("javaClass", "java.util.ArrayList").put("list", new JSONArray().put(bean("User$Account", "loginId", n + "d-login")));
    String idU = call(UM + "createUser", bean("User", "userName", n + "d", "accounts", accounts)).getString("result");
    assertEquals(n + "c-login", list(user(n + "c"), "accounts").getJSONObject(0).getString("loginId"));
    assertEquals(n + "d-login", list(user(idU), "accounts").getJSONObject(0).getString("loginId"));

    ok(UM + "createAccount", id, n + "a1");
    ok(UM + "createAccount", id, bean("User$Account", "loginId", n + "a2"));
    // updateAccount takes a map keyed by loginId holding only the fields to change, here locking
    // the account.
    ok(UM + "updateAccount", map("loginId", n + "a1", "locked", true));
    ok(UM + "changeAccountPassword", n + "a1", "pw-a1");
    JSONObject account = result(UM + "getAccount", n + "a1");
    assertTrue(account.getBoolean("locked"));
    assertTrue(encoded("pw-a1", account.getString("password")));
    ok(UM + "deleteAccount", n + "a2");
    // -1 is the code for an account or user that does not exist.
    assertEquals(-1, code(UM + "getAccount", n + "a2"));

    ok(UM + "updateUser", id, n + "new@x.org", "GMT+8", "Nick");
    ok(UM + "updateUser", map("userId", id, "description", "about"));
    JSONObject u = user(id);
    assertEquals("Nick", u.getString("nickName"));
    assertEquals("about", u.getString("description"));
    assertEquals(id, result(UM + "getUserByPersonId", u.getString("personId")).getString("id"));

    ok(UM + "changePassword", id, "changed-1");
    assertTrue(encoded("changed-1", user(id).getString("password")));
    assertTrue(call(UM + "existsUserEmail", n + "new@x.org").getBoolean("result"));
    assertTrue(call(UM + "existsUserName", n + "a").getBoolean("result"));
    // findPassword answers a null result and mails a token to the user's current address, which
    // updateUser changed above.
    assertTrue(call(UM + "findPassword", n + "a", n + "new@x.org").isNull("result"));
    String tokenId = mailedToken(n + "new@x.org");
    // A null new password gives code 0 and leaves the token usable, as the next call shows; using
    // the token again after success gives -12.
    assertEquals(0, code(UM + "changePasswordByToken", id, null, tokenId));
    ok(UM + "changePasswordByToken", id, "by-token-1", tokenId);
    assertTrue(encoded("by-token-1", user(id).getString("password")));
    assertEquals(-12, code(UM + "changePasswordByToken", id, "by-token-2", tokenId));

    String groupId = unique("g");
    ok(UM + "createGroup", bean("Group", "id", groupId, "name", n + "g"));
    ok(UM + "updateGroup", groupId, n + "g2", "group");
    ok(UM + "addUserGroupLink", id, groupId);
    ok(UM + "addUserRoleLink", id, roleId);
    // The plural link methods take an array of user ids and an array of group or role ids.
    ok(UM + "addUserGroupLinks", new JSONArray().put(id5), new JSONArray().put(groupId));
    ok(UM + "addUserRoleLinks", new JSONArray().put(id5), new JSONArray().put(roleId));
    assertEquals(n + "g2", list(user(id), "groups").getJSONObject(0).getString("name"));
    assertEquals(roleId, list(user(id5), "roles").getJSONObject(0).getString("id"));
    ok(UM + "removeUserGroupLink", id, groupId);
    ok(UM + "removeUserRoleLink", id, roleId);
    // After both removals the user's groups and roles lists are empty, so their lengths sum to 0.
    assertEquals(0, list(user(id), "groups").length() + list(user(id), "roles").length());
    ok(UM + "deleteGroup", groupId);
    ok(UM + "deleteRole", roleId);
    ok(UM + "clearUserLog", id);

    // An OpenID registration answers the new user's id, and that user's account has type "Openid".
    String o4 = call(UM + "registerUserByOpenId", "http://op/" + n + "4", n + "o4@x.org", n + "o4", "O4").getString("result");
    assertEquals("Openid", list(user(o4), "accounts").getJSONObject(0).getString("type"));
    ok(UM + "registerUserByOpenId", n + "o6", null, "http://op/" + n + "6", n + "o6@x.org", n + "o6", "O6");
    // With the trailing true and a user id that already exists, the call answers 3 and the
    // existing user takes the new user name, as the next line checks.
    assertEquals(3, code(UM + "registerUserByOpenId", n + "o6", null, "http://op/" + n + "7", n + "o7@x.org", n + "o7", "O7", true));
    assertEquals(n + "o7", user(n + "o6").getString("userName"));
    // The domain is appended to the user name, so "x" from domain "other" becomes "x@other".
    ok(UM + "registerUserFromOtherDomain", map("userId", n + "od", "personId", n + "odp", "userName", n + "od"), "other");
    assertEquals(n + "od@other", user(n + "od").getString("userName"));
    // Given a loginId, the imported user also gets an account under it.
    ok(UM + "registerUserFromOtherDomain", map("userId", n + "oe", "personId", n + "oep", "userName", n + "oe", "loginId", n + "oel"), "other");
    ok(UM + "getAccount", n + "oel");

    // Without the flag disableUser disables the user, and with false it enables the user again;
    // each call answers the updated user.
    assertTrue(result(UM + "disableUser", id5).getBoolean("disabled"));
    assertFalse(result(UM + "disableUser", id5, false).getBoolean("disabled"));
    assertTrue(result(UM + "lockUser", id5, true).getBoolean("locked"));
    ok(UM + "deleteUser", id5);
    assertEquals(-1, code(UM + "getUserById", id5));
  }

  @Test
  public void userManagementServiceRefusesBadInput() throws Exception {
    String n = unique("ur");
    ok(UM + "registerUser", n, null, n + "-login", "secret-1", n, "N", n + "@x.org");
    // -2 for a user name already taken by the registration above, and on the next line for a login
    // id already taken.
    assertEquals(-2, code(UM + "registerUser", null, null, n, "o@x.org", "pw"));
    assertEquals(-2, code(UM + "registerUser", null, null, n + "-login", "pw", n + "x", "X", null));
    // createUser answers -3 for a taken user name.
    assertEquals(-3, code(UM + "createUser", bean("User", "userName", n)));
    // createAccount answers -1 for a login id that already exists.
    assertEquals(-1, code(UM + "createAccount", n, n + "-login"));
    // ADMIN_ROLE cannot be renamed or deleted; both calls answer 2.
    assertEquals(2, code(UM + "updateRole", ADMIN_ROLE, "Boss", ""));
    assertEquals(2, code(UM + "deleteRole", ADMIN_ROLE));
    // -2 for an email that is not the user's; an unknown token id gives -11, and another user's
    // real token gives -22 below.
    assertEquals(-2, code(UM + "findPassword", n, "other@x.org"));
    assertEquals(-11, code(UM + "changePasswordByToken", n, "secret-9", "no-token"));
    String other = call(UM + "registerUser", n + "o", n + "o@x.org", "secret-o").getString("result");
    ok(UM + "findPassword", n + "o", n + "o@x.org");
    String tokenId = mailedToken(n + "o@x.org");
    assertEquals(-22, code(UM + "changePasswordByToken", n, "secret-9", tokenId));
    // Without a personId the import answers -1; with a user id that already exists it answers 2.
    assertEquals(-1, code(UM + "registerUserFromOtherDomain", map("userId", n + "od", "userName", n + "od"), "other"));
    assertEquals(2, code(UM + "registerUserFromOtherDomain", map("userId", other, "personId", n + "p", "userName", n + "od"), "other"));
    // 3 when the email belongs to another user; repeating the same OpenID URL with a fresh email
    // answers 2.
    assertEquals(3, code(UM + "registerUserByOpenId", "http://op/" + n, n + "o@x.org", n + "oid", "O"));
    assertEquals(2, code(UM + "registerUserByOpenId", "http://op/" + n, n + "z@x.org", n + "z", "Z"));
    String groupId = unique("g");
    ok(UM + "createGroup", bean("Group", "id", groupId, "name", n + "g"));
    // A second group with the same id is refused with -1, and the first group's name stays as it
    // was, checked through the REST retrieve.
    assertEquals(-1, code(UM + "createGroup", bean("Group", "id", groupId, "name", n + "rejected")));
    assertEquals(n + "g", client.getJson("/service/rest/us.Group/" + groupId + "/retrieve").getString("name"));
    if ("hibernate".equals(store)) {
      // String.format pads "long" with spaces to 101 characters; only the hibernate store is
      // expected to reject it, with -9.
      assertEquals(-9, code(UM + "updateGroup", groupId, String.format("%101s", "long"), null));
    }
    // Linking or unlinking an unknown user id answers -1.
    assertEquals(-1, code(UM + "addUserRoleLink", n + "none", ADMIN_ROLE));
    assertEquals(-1, code(UM + "removeUserGroupLink", n + "none", groupId));

    // From here on, calls run in this user's session.
    signIn(n + "-login", "secret-1");
    // Weak new passwords are refused with -2: five characters, a run of digits, one letter
    // repeated; so are a wrong old password and another user's id.
    assertEquals(-2, code(UM + "updateUserPassword", n, "secret-1", "abc12"));
    assertEquals(-2, code(UM + "updateUserPassword", n, "secret-1", "654321"));
    assertEquals(-2, code(UM + "updateUserPassword", n, "secret-1", "aaaaaaa"));
    assertEquals(-2, code(UM + "updateUserPassword", n, "wrong-1", "secret-2"));
    assertEquals(-2, code(UM + "updateUserPassword", other, "secret-1", "secret-2"));
    // The account bean carries no password, yet signing in with it and the user's password must
    // succeed.
    ok(UM + "createAccount", n, bean("User$Account", "loginId", n + "-np"));
    signIn(n + "-np", "secret-1");
    // The placeholder stands for the signed-in user's id, and the new password's surrounding
    // spaces are not stored, as the check below shows.
    ok(UM + "updateUserPassword", "${userId@CurrentUser}", "secret-1", " secret-2 ");
    assertTrue(encoded("secret-2", user(n).getString("password")));
    // updateCurrentUser applies the nick name but not the personId.
    ok(UM + "updateCurrentUser", map("nickName", "Me", "personId", "p-x"));
    JSONObject me = result(UM + "getCurrentUser");
    assertEquals("Me", me.getString("nickName"));
    assertFalse("p-x".equals(me.getString("personId")));
  }

  @Test
  public void authenticationServiceJobs() throws Exception {
    String n = unique("au");
    // The answer is not checked; the encoded password read below shows that the user was stored.
    call(AU + "registerUser", bean("User", "id", n, "userName", n, "email", n + "@x.org", "password", "secret-1"));
    assertTrue(encoded("secret-1", user(n).getString("password")));
    assertEquals(true, client.rpc(AU + "existsUserId", n));
    assertEquals(true, client.rpc(AU + "existsUserEmail", n + "@x.org"));
    assertEquals(false, client.rpc(AU + "existsUserEmail", n + "x@x.org"));
    // login answers plain numbers: 255 for a correct password, 1 for a wrong one and 0 for an
    // unknown user id.
    assertEquals(255, client.rpc(AU + "login", n, "secret-1"));
    assertEquals(1, client.rpc(AU + "login", n, "secret-2"));
    assertEquals(0, client.rpc(AU + "login", n + "x", "secret-1"));
    // One code per name in order: 1 for the existing user, 0 for the unknown one.
    assertEquals("[1,0]", list(call(AU + "checkUserNames", new JSONArray().put(n).put(n + "x")), "result").toString());

    // Before any sign-in the client is anonymous, so authed is false and password verification
    // fails.
    assertFalse(result(AU + "currentUser").getBoolean("authed"));
    assertEquals(false, client.rpc(AU + "verifyCurrentUserPassword", "secret-1"));
    ok(UM + "registerUser", n + "s", null, n + "-login", "secret-2", n + "s", "S", null);
    signIn(n + "-login", "secret-2");
    JSONObject me = result(AU + "currentUser");
    assertTrue(me.getBoolean("authed"));
    // The current user carries both the user id and the login id used to sign in.
    assertEquals(n + "s", me.getString("userId"));
    assertEquals(n + "-login", me.getString("loginId"));
    assertEquals(true, client.rpc(AU + "verifyCurrentUserPassword", "secret-2"));
    assertEquals(false, client.rpc(AU + "verifyCurrentUserPassword", "secret-1"));
  }

  @Test
  public void authorizationAndAclPolicyServiceJobs() throws Exception {
    String n = unique("az");
    ok(UM + "registerUser", n, null, n + "-login", "secret-1", n, "A", null);
    String subject = "us.user://" + n;
    String resource = "res://" + n;
    ok(AZ + "addAcl", subject, resource, 1);
    // getAcl is looked up here by subject and resource, and below by id.
    String aclId = result(AZ + "getAcl", subject, resource).getString("id");
    ok(AZ + "updateAcl", map("id", aclId, "permission", 3));
    assertEquals(3, result(AZ + "getAcl", aclId).getInt("permission"));
    // Anonymously the resource is not permitted; after signIn the same client is permitted for it,
    // but not for another resource.
    assertEquals(false, client.rpc(AZ + "checkResourcePermission", resource));
    signIn(n + "-login", "secret-1");
    assertEquals(true, client.rpc(AZ + "checkResourcePermission", resource));
    assertEquals(false, client.rpc(AZ + "checkResourcePermission", resource + "x"));

    // With permission 3, a request for 2 is granted and a request for 4 is refused.
    assertTrue(call("AclPolicyService.checkAccess", subject, resource, 2).getBoolean("result"));
    assertFalse(call("AclPolicyService.checkAccess", subject, resource, 4).getBoolean("result"));
    assertEquals(3, call("AclPolicyService.getPermission", subject, resource).getInt("result"));
    // getPermission answers 0 where no ACL exists.
    assertEquals(0, call("AclPolicyService.getPermission", subject, resource + "x").getInt("result"));

    ok(AZ + "removeAcl", subject, resource);
    // -9 for the id of an ACL removed by subject and resource.
    assertEquals(-9, code(AZ + "getAcl", aclId));
    // createAcl takes a whole Acl bean; its id is then looked up by subject and resource.
    ok(AZ + "createAcl", bean("Acl", "subject", subject, "resource", resource + "2", "permission", 1));
    aclId = result(AZ + "getAcl", subject, resource + "2").getString("id");
    ok(AZ + "deleteAcl", aclId);
  }

  @Test
  public void userSystemClientCallsTheService() throws Exception {
    // port(store) reuses the running host, so this client talks to the same endpoint as the raw
    // calls; init() runs before the first call.
    UserSystemClient usc = new UserSystemClient("http://localhost:" + port(store) + "/service/jsonrpc");
    usc.init();
    String n = unique("cl");
    // The client returns the service codes as ints: -2 for a second user with the same email, -1
    // for a login id already in use.
    assertEquals(1, usc.registerUser(n, null, n, n + "@x.org", "secret-1"));
    assertEquals(-2, usc.registerUser(n, null, n + "x", n + "@x.org", "secret-1"));
    assertEquals(1, usc.createAccount(n + "-login", n, "acc-pw-1"));
    assertEquals(-1, usc.createAccount(n + "-login", n, "acc-pw-1"));
    assertTrue(encoded("acc-pw-1", result(UM + "getAccount", n + "-login").getString("password")));
    assertEquals(1, usc.changeUserPassword(n, "secret-2"));
    assertEquals(1, usc.changeUserLockState(n, true));
    assertEquals(1, usc.changeUserDisabledState(n, true));
    assertEquals(1, usc.changeAccountPassword(n + "-login", "acc-pw-2"));
    JSONObject u = user(n);
    // The password change, lock and disable made through the client all show in the stored user.
    assertTrue(encoded("secret-2", u.getString("password")) && u.getBoolean("locked") && u.getBoolean("disabled"));
    assertTrue(encoded("acc-pw-2", result(UM + "getAccount", n + "-login").getString("password")));
  }
}
