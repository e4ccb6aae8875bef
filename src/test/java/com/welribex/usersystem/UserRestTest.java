/*
 * Drives the us.User REST service end to end for users, their accounts, sign-in and birthday
 * parsing, each test on uniquely named users. The create helper posts a user and reads it back by
 * its lowercased user name, so later steps work on the stored form, with ids, personId and
 * accounts filled in. Answers are judged by their code: 1 done, -1 unknown, -2 refused or invalid,
 * 9 as refreshCurrentUser answers without a signed-in user. The tests also check that no answer
 * carries a password field, and that stored passwords are hashed per account.
 */
package com.welribex.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 2 (users), 5 (accounts) and 6 (session login over REST) through us.User. */
public class UserRestTest extends HostTestSupport {

  static final String US = "/service/rest/us.User/";

  public UserRestTest(String store) throws Exception {
    super(store);
  }

  /** Creates a user (pojo) and answers it as retrieve gives it (by user name). */
  private JSONObject create(JSONObject user) throws Exception {
    // The result is the assertion message, so a refused create shows its answer.
    JSONObject result = client.json(US + "create", user);
    assertEquals(result.toString(), 1, result.getInt("code"));
    // The user is retrieved by its user name in lowercase, as the service stores user names.
    return client.getJson(US + user.getString("userName").toLowerCase() + "/retrieve");
  }

  private static int code(JSONObject result) {
    return result.getInt("code");
  }

  private int login(String loginId, String password) throws Exception {
    // A new Client for each attempt means no session or sign-in carries from one attempt to the
    // next.
    return code(new Client(client.base).json(US + "simpleLogin", new JSONObject().put("loginId", loginId).put("password", password)));
  }

  @Test
  public void usersJob() throws Exception {
    JSONArray meta = client.getArray(US + "meta");
    assertTrue(meta.toString(), meta.toString().contains("\"userName\"") && meta.toString().contains("\"uri\""));

    String name = unique("Ann"), role = unique("role"), group = unique("group");
    // Roles and groups given inline with their ids are stored with the user, and the role and
    // group filters below find the user by those ids.
    JSONObject user = create(new JSONObject().put("userName", name).put("password", "s3cret!x")
        .put("roles", new JSONArray().put(new JSONObject().put("id", role).put("name", "R")))
        .put("groups", new JSONArray().put(new JSONObject().put("id", group).put("name", "G"))));
    String id = user.getString("id"), personId = user.getString("personId");
    // Without a nickName, the nickname defaults to the user name as given, and the first account's
    // login id is that name lowercased.
    assertEquals(name, user.getString("nickName"));
    assertFalse(user.has("password"));
    JSONObject account = user.getJSONArray("accounts").getJSONObject(0);
    assertEquals(name.toLowerCase(), account.getString("loginId"));
    assertFalse(account.has("password"));
    assertEquals(id, client.getJson(US + id + "/retrieve").getString("id"));
    // retrieve accepts the user id, the person id or, as in create, the user name.
    assertEquals(id, client.getJson(US + personId + "/retrieve").getString("id"));
    JSONObject byPerson = client.getJson(US + personId + "/findByPersonId");
    assertEquals(id, byPerson.getString("id"));
    assertFalse(byPerson.has("password") || byPerson.getJSONArray("accounts").getJSONObject(0).has("password"));

    String login = unique("login");
    // The update sends the login id in uppercase. It replaces the single account's login id, which
    // is stored lowercased.
    assertEquals(1, code(client.json(US + id + "/update", new JSONObject().put("nickName", "Annie<i>")
        .put("accounts", new JSONArray().put(new JSONObject().put("loginId", login.toUpperCase()))))));
    user = client.getJson(US + id + "/retrieve");
    assertEquals("Annie<i>", user.getString("nickName"));
    assertEquals(1, user.getJSONArray("accounts").length());
    assertEquals(login, user.getJSONArray("accounts").getJSONObject(0).getString("loginId"));
    // Giving a password with the login id sets that account's password. encoded checks the stored
    // value against the clear text, so it is stored hashed, not as given.
    assertEquals(1, code(client.json(US + id + "/update", new JSONObject().put("accounts", new JSONArray().put(new JSONObject().put("loginId", login).put("password", "n3w!pw"))))));
    assertTrue(encoded("n3w!pw", accountPassword(login)));

    // partWord matches part of the name, here everything after its first three characters.
    JSONObject page = client.getJson(US + "query?start=0&limit=10&partWord=" + name.substring(3));
    assertEquals(page.toString(), 1, page.getInt("total"));
    JSONObject row = page.getJSONArray("rows").getJSONObject(0);
    assertEquals(id, row.getString("id"));
    assertTrue(row.getString("uri").length() > 0);
    assertFalse(row.toString(), row.getJSONArray("accounts").getJSONObject(0).has("password"));

    for (String filter : new String[] { "roles=" + role, "groups=" + group }) {
      JSONObject table = client.getJson(US + "datatableselect?sEcho=3&" + filter);
      assertEquals(table.toString(), 1, table.getInt("iTotalDisplayRecords"));
      // In the data-table rows, column 1 is the login id, and column 2 is the nickname escaped for
      // HTML.
      assertEquals(name.toLowerCase(), table.getJSONArray("aaData").getJSONArray(0).getString(1));
      assertEquals("Annie&lt;i&gt; 未知", table.getJSONArray("aaData").getJSONArray(0).getString(2) + " " + table.getJSONArray("aaData").getJSONArray(0).getString(3));
    }
    JSONArray groups = client.getArray(US + id + "/groups");
    assertEquals(group, groups.getJSONObject(0).getString("id"));
    // listByIds and listByPersonIds answer bare arrays, so the raw POST body is parsed as a
    // JSONArray.
    JSONArray byIds = new JSONArray(client.send("POST", US + "listByIds", new JSONObject().put("ids", new JSONArray().put(id)).toString(), "application/json"));
    assertEquals(id, byIds.getJSONObject(0).getString("id"));
    assertFalse(byIds.getJSONObject(0).has("password"));
    JSONArray byPersons = new JSONArray(client.send("POST", US + "listByPersonIds", new JSONObject().put("ids", new JSONArray().put(personId)).toString(), "application/json"));
    assertEquals(id, byPersons.getJSONObject(0).getString("id"));

    assertEquals(1, code(client.getJson(US + id + "/invalidate")));
    // invalidate marks the user invalid rather than deleting it. retrieve still finds it, but the
    // query below no longer counts it.
    assertTrue(client.getJson(US + id + "/retrieve").getBoolean("invalid"));
    assertEquals(0, client.getJson(US + "query?partWord=" + name.substring(3)).getInt("total"));
  }

  @Test
  public void accountsJob() throws Exception {
    String name = unique("acc");
    JSONObject user = create(new JSONObject().put("userName", name).put("password", "s3cret!x"));
    String personId = user.getString("personId");
    String login = unique("second");
    // addAccount is addressed by person id and gives the person a second login id with its own
    // password.
    assertEquals(1, code(client.json(US + personId + "/addAccount", new JSONObject().put("loginId", login).put("password", "0ther!pw"))));
    JSONArray accounts = client.getArray(US + "getAccounts?personId=" + personId);
    assertEquals(2, accounts.length());
    JSONObject added = null, first = null;
    for (int i = 0; i < accounts.length(); i++) {
      JSONObject a = accounts.getJSONObject(i);
      if (login.equals(a.getString("loginId"))) added = a; else first = a;
    }
    assertFalse(first.has("password") || added.has("password"));
    // The two accounts must not store the same password value.
    assertNotEquals(accountPassword(first.getString("loginId")), accountPassword(login));
    assertEquals(1, login(login, "0ther!pw"));
    String accountId = added.getString("id");
    JSONObject one = client.getJson(US + accountId + "/getOneAccount?personId=" + personId);
    assertEquals(login, one.getString("loginId"));
    assertFalse(one.has("password"));
    // accounts named by id alone stay; a new one without a login id is refused
    String update = US + user.getString("id") + "/update";
    // A new account entry without a login id is refused with -2.
    assertEquals(-2, code(client.json(update, new JSONObject().put("accounts", new JSONArray().put(new JSONObject())))));
    // Entries that carry only an existing account id keep those accounts unchanged, so both
    // remain.
    assertEquals(1, code(client.json(update, new JSONObject().put("accounts", new JSONArray()
        .put(new JSONObject().put("id", first.getString("id"))).put(new JSONObject().put("id", accountId))))));
    assertEquals(2, client.getArray(US + "getAccounts?personId=" + personId).length());

    assertEquals(1, code(client.json(US + personId + "/updateAccount", new JSONObject().put("id", accountId).put("locked", true))));
    assertTrue(client.getJson(US + accountId + "/getOneAccount?personId=" + personId).getBoolean("locked"));
    // A locked account can no longer sign in, with its right password answering -2.
    assertEquals(-2, login(login, "0ther!pw"));
    // updateAccountPwd changes only the named account. The stored value must match the new clear
    // text through encoded.
    assertEquals(1, code(client.json(US + personId + "/updateAccountPwd", new JSONObject().put("id", accountId).put("password", "changed-pw"))));
    assertTrue(encoded("changed-pw", accountPassword(login)));

    assertEquals(1, code(client.getJson(US + accountId + "/deleteAccount?personId=" + personId)));
    accounts = client.getArray(US + "getAccounts?personId=" + personId);
    assertEquals(1, accounts.length());
    // Deleting the added account leaves only the first one, whose login id is the lowercased user
    // name.
    assertEquals(name.toLowerCase(), accounts.getJSONObject(0).getString("loginId"));
  }

  @Test
  public void sessionLoginJob() throws Exception {
    String name = unique("Bob");
    create(new JSONObject().put("userName", name).put("password", "s3cret!x"));
    // refreshCurrentUser answers 9 before sign-in and 1 after it.
    assertEquals(9, code(client.getJson(US + "refreshCurrentUser")));
    client.get("/captcha.jpg");
    JSONObject login = client.json(US + "simpleLogin", new JSONObject().put("loginId", name.toLowerCase()).put("password", "s3cret!x"));
    assertEquals(login.toString(), 1, code(login));
    assertEquals(name.toLowerCase(), login.getJSONObject("result").getString("userName"));
    assertFalse(login.getJSONObject("result").has("password") || login.getJSONObject("result").getJSONArray("accounts").getJSONObject(0).has("password"));
    assertEquals(1, code(client.getJson(US + "refreshCurrentUser")));

    // The 18-digit number in the path holds 19900307, and the format parameter renders it as
    // 1990-03-07.
    JSONObject birthday = client.getJson(US + "11010119900307123X/parsebirthday?format=yyyy-MM-dd");
    assertEquals("1990-03-07", birthday.getString("result"));
    // The collection form takes the number as idNumber, here the 15-digit kind, and without a
    // format it answers a number.
    birthday = client.getJson(US + "collection/parsebirthday?idNumber=110101900307123");
    assertEquals(1, code(birthday));
    assertTrue(birthday.get("result") instanceof Number);
  }

  @Test
  public void duplicateUserNamesAndLoginIdsAreRefused() throws Exception {
    String name = unique("Dup"), other = unique("other"), login = unique("log");
    create(new JSONObject().put("userName", name)
        .put("accounts", new JSONArray().put(new JSONObject().put("loginId", login))));
    JSONObject second = create(new JSONObject().put("userName", other));
    // same user name in other case; a login id someone holds; a user name someone signs in with
    assertEquals(-2, code(client.json(US + "create", new JSONObject().put("userName", name.toUpperCase()))));
    assertEquals(-2, code(client.json(US + "create", new JSONObject().put("userName", unique("x"))
        .put("accounts", new JSONArray().put(new JSONObject().put("loginId", login.toUpperCase()))))));
    assertEquals(-2, code(client.json(US + "create", new JSONObject().put("userName", login))));
    // update: to another user's name, or with another user's login id
    String secondId = second.getString("id");
    // Both refused updates must leave the second user's name and login id as they were.
    assertEquals(-2, code(client.json(US + secondId + "/update", new JSONObject().put("userName", name))));
    assertEquals(-2, code(client.json(US + secondId + "/update", new JSONObject()
        .put("accounts", new JSONArray().put(new JSONObject().put("loginId", login))))));
    second = client.getJson(US + secondId + "/retrieve");
    assertEquals(other.toLowerCase(), second.getString("userName"));
    assertEquals(other.toLowerCase(), second.getJSONArray("accounts").getJSONObject(0).getString("loginId"));
  }

  @Test
  public void unknownIdsAndBadInputAreAnswered() throws Exception {
    String none = unique("none");
    // An unknown id answers the literal body "null" for lookups, an empty array for groups, and -1
    // for actions.
    assertEquals("null", client.get(US + none + "/retrieve"));
    assertEquals("null", client.get(US + none + "/findByPersonId"));
    assertEquals(-1, code(client.json(US + none + "/update", new JSONObject().put("nickName", "x"))));
    assertEquals(-1, code(client.getJson(US + none + "/invalidate")));
    assertEquals(0, client.getArray(US + none + "/groups").length());
    assertEquals(-1, code(client.getJson(US + "getAccounts?personId=" + none)));
    assertEquals(-1, code(client.json(US + none + "/addAccount", new JSONObject().put("loginId", none))));
    JSONObject user = create(new JSONObject().put("userName", unique("Unk")));
    assertEquals(-1, code(client.getJson(US + none + "/getOneAccount?personId=" + user.getString("personId"))));

    client.get("/captcha.jpg");
    // A sign-in without a password is refused (-2), an unknown login id answers -1, and a wrong
    // password answers -2. None of them signs the client in, so refreshCurrentUser still answers
    // 9.
    assertEquals(-2, code(client.json(US + "simpleLogin", new JSONObject().put("loginId", "administrator"))));
    assertEquals(-1, code(client.json(US + "simpleLogin", new JSONObject().put("loginId", none).put("password", "password"))));
    assertEquals(-2, code(client.json(US + "simpleLogin", new JSONObject().put("loginId", "administrator").put("password", "wrong!pw"))));
    assertEquals(9, code(client.getJson(US + "refreshCurrentUser")));

    // An 18-digit number whose date part is not a valid date answers -1, while the collection form
    // without idNumber answers -2.
    assertEquals(-1, code(client.getJson(US + "110101199013451234/parsebirthday")));
    assertEquals(-2, code(client.getJson(US + "collection/parsebirthday")));
  }
}
