/*
 * Exercises the REST services under /service/rest/ through the shared client of HostTestSupport,
 * one test per service, and judges each answer by its numeric code field, its total, or a later
 * retrieve. Every test makes its own uniquely named data, so exact totals hold even though the
 * server and its store are shared. From the assertions, code 1 means done, -1 means an unknown id
 * and -2 means a refused duplicate or missing value. The small helpers add the path prefix, unwrap
 * JSON and assert the create and delete round trips.
 */
package com.welribex.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.welribex.usersystem.domain.Device;
import com.welribex.usersystem.manager.DeviceManager;

/** Jobs 7-15: groups, roles, domains, tokens, logs, ACLs, devices, online users and the selector over REST. */
public class RestServicesTest extends HostTestSupport {

  /**
   * R prefixes every service path. ALL asks for the first page with limit 0, and that page still
   * carries rows, as logsJob reads the first one. ADMIN_ROLE is the id of the seeded role that
   * retrieve names "Admin".
   */
  static final String R = "/service/rest/", ALL = "?start=0&limit=0", ADMIN_ROLE = "8b674539e0994d22b9353ee93e9f54fd";

  /**
   * The store argument goes to HostTestSupport, which chooses the host the client talks to.
   */
  public RestServicesTest(String store) throws Exception {
    super(store);
  }

  private JSONObject post(String path, JSONObject body) throws Exception {
    return client.json(R + path, body);
  }

  private JSONObject get(String path) throws Exception {
    return client.getJson(R + path);
  }

  private int code(String path) throws Exception {
    return get(path).getInt("code");
  }

  private int code(String path, JSONObject body) throws Exception {
    return post(path, body).getInt("code");
  }

  private int total(String query) throws Exception {
    return get(query).getInt("total");
  }

  /**
   * Expects the created entity under result.id. A failed create without a result object fails here
   * with a JSONException rather than an assertion.
   */
  private String create(String service, JSONObject entity) throws Exception {
    return post(service + "/create", entity).getJSONObject("result").getString("id");
  }

  /**
   * A deleted entity must answer code 1, and a later retrieve must return the literal body "null".
   */
  private void delete(String service, String id) throws Exception {
    assertEquals(1, code(service + "/" + id + "/delete"));
    assertEquals("null", client.get(R + service + "/" + id + "/retrieve"));
  }

  /**
   * listByIds answers a bare JSON array rather than the usual envelope, so it is read from the raw
   * POST body.
   */
  private JSONArray postArray(String path, JSONObject body) throws Exception {
    return new JSONArray(client.send("POST", R + path, body.toString(), "application/json"));
  }

  /**
   * Arguments alternate key and value, so body("a", 1) gives {"a":1} and no arguments give an
   * empty object. An odd count throws on pairs[i + 1], and a key that is not a String throws
   * ClassCastException.
   */
  private static JSONObject body(Object... pairs) {
    JSONObject json = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) {
      json.put((String) pairs[i], pairs[i + 1]);
    }
    return json;
  }

  @Test
  public void groupsJob() throws Exception {
    assertTrue(client.get(R + "us.Group/meta").contains("\"uri\""));
    String name = unique("group");
    String id = create("us.Group", body("name", name));
    // The child is the only group marked system and carries markup in its description, which the
    // system filter and the escaping check below rely on.
    String child = create("us.Group", body("name", name + "-c", "parentId", id, "system", true, "description", "<i>"));
    assertEquals(1, code("us.Group/" + id + "/update", body("name", name + "-p")));
    assertEquals(name + "-p", get("us.Group/" + id + "/retrieve").getString("name"));
    assertTrue(client.get(R + "us.Group/list?node=root").contains(id));
    JSONArray children = client.getArray(R + "us.Group/list?node=" + id);
    assertEquals(1, children.length());
    assertEquals(child, children.getJSONObject(0).getString("id"));

    // partWord is matched regardless of case and as a substring, so the uppercased name still
    // finds both the renamed parent (name-p) and the child (name-c): total 2.
    String query = "us.Group/query" + ALL + "&partWord=" + name.toUpperCase();
    assertEquals(2, total(query));
    assertEquals(1, total(query + "&system=true"));
    assertEquals(1, total(query + "&excludeGroupIds=" + child));
    // The ids child, none, id, child give two rows. The unknown id is dropped, the duplicate is
    // collapsed, and id comes second, in the order the ids first appear.
    JSONArray byIds = postArray("us.Group/listByIds", body("ids", new JSONArray(new String[] { child, "none", id, child })));
    assertEquals(2, byIds.length());
    assertEquals(id, byIds.getJSONObject(1).getString("id"));
    JSONObject table = get("us.Group/datatableselect?sEcho=5&sSearch=" + name);
    // sEcho is echoed back as a string ("5"), and both matching groups are counted as display
    // records.
    assertEquals("5 2", table.getString("sEcho") + " " + table.getInt("iTotalDisplayRecords"));
    // Column 2 is the description, escaped for HTML: <i> comes back as &lt;i&gt;.
    assertEquals("&lt;i&gt;", table.getJSONArray("aaData").getJSONArray(0).getString(2));
    // Only the child is deleted. The parent stays behind under its unique name.
    delete("us.Group", child);
  }

  @Test
  public void rolesJob() throws Exception {
    assertTrue(client.get(R + "us.Role/meta").contains("\"uri\""));
    String id = unique("r"), name = unique("role");
    // Roles take their id from the client, unlike groups and domains, whose ids come from the
    // create result.
    assertEquals(1, code("us.Role/create", body("id", id, "name", name)));
    assertEquals(1, code("us.Role/" + id + "/update", body("name", name + "-x", "description", "<b>")));
    assertEquals(name + "-x", get("us.Role/" + id + "/retrieve").getString("name"));
    // op acts as the name keyword for role queries.
    JSONObject page = get("us.Role/query" + ALL + "&op=" + name);
    assertEquals(1, page.getInt("total"));
    assertEquals("us.role://" + id, page.getJSONArray("rows").getJSONObject(0).getString("uri"));
    // excludeRoleIds is a comma list, and the unknown id "x" in it is ignored, so excluding the
    // one match leaves 0.
    assertEquals(0, total("us.Role/query" + ALL + "&op=" + name + "&excludeRoleIds=x," + id));
    assertEquals(1, postArray("us.Role/listByIds", body("ids", new JSONArray(new String[] { id, "none", id }))).length());
    JSONObject table = get("us.Role/datatableselect?sSearch=" + name);
    assertEquals(1, table.getInt("iTotalDisplayRecords"));
    assertEquals("&lt;b&gt;", table.getJSONArray("aaData").getJSONArray(0).getString(2));
    // iDisplayStart=1 skips the only matching row, so the page is empty.
    assertEquals(0, get("us.Role/datatableselect?iDisplayStart=1&sSearch=" + name).getJSONArray("aaData").length());
    delete("us.Role", id);
  }

  @Test
  public void domainsJob() throws Exception {
    String name = unique("domain");
    String id = create("us.Domain", body("name", name));
    String child = create("us.Domain", body("name", name + "-c", "parentId", id));
    // The update carries only the owner. The name set at create is not sent again.
    assertEquals(1, code("us.Domain/" + id + "/update", body("owner", "someone")));
    assertEquals("someone", get("us.Domain/" + id + "/retrieve").getString("owner"));
    assertTrue(client.get(R + "us.Domain/list?node=root").contains(id));
    JSONArray children = client.getArray(R + "us.Domain/list?node=" + id);
    assertEquals(1, children.length());
    assertEquals(child, children.getJSONObject(0).getString("id"));
    assertTrue(get("us.Domain/query" + ALL).toString().contains(child));
    delete("us.Domain", child);
  }

  @Test
  public void tokensJob() throws Exception {
    String id = unique("t"), name = unique("Token");
    // The owner is stored as the plain URI string given, and read back unchanged.
    assertEquals(1, code("us.Token/create", body("id", id, "name", name, "owner", "us.user://x")));
    assertEquals(1, code("us.Token/" + id + "/update", body("status", 2)));
    JSONObject token = get("us.Token/" + id + "/retrieve");
    assertEquals("us.user://x 2", token.getString("owner") + " " + token.getInt("status"));
    // The name filter matches regardless of case, so the lowercased name finds the token created
    // with mixed case.
    assertEquals(1, total("us.Token/query" + ALL + "&name=" + name.toLowerCase()));
    delete("us.Token", id);
  }

  /** A new user signed in over REST on the client. */
  private JSONObject signedInUser(Client c, String name) throws Exception {
    // Creates the user through the shared client, opens c's session with the captcha image, then
    // signs c in with the lowercased name as login id.
    assertEquals(1, code("us.User/create", body("userName", name, "password", "s3cret!x")));
    c.get("/captcha.jpg");
    assertEquals(1, c.json(R + "us.User/simpleLogin", body("loginId", name.toLowerCase(), "password", "s3cret!x")).getInt("code"));
    // User names are stored lowercased, and retrieve accepts the user name as its key, so the
    // lowercased name finds the new user.
    return get("us.User/" + name.toLowerCase() + "/retrieve");
  }

  @Test
  public void logsJob() throws Exception {
    String name = unique("Logger");
    JSONObject user = signedInUser(client, name);
    // Changing the password while signed in writes a change-password log entry that names this
    // user.
    assertEquals(1, code("us.User/" + user.getString("personId") + "/updateUserPassword?oldPwd=s3cret!x&newPwd=n3wSecret", body()));
    String query = "us.Log/query" + ALL + "&keyword=" + name;
    JSONObject log = get(query).getJSONArray("rows").getJSONObject(0);
    assertEquals(user.getString("id"), log.getString("userId"));
    // %tF formats as yyyy-MM-dd. tomorrow is now plus 86400000 ms, that is, 24 hours.
    String today = String.format("%tF", new Date()), tomorrow = String.format("%tF", new Date(System.currentTimeMillis() + 86400000L));
    // With timeBegin and timeEnd both set to today, the entry written moments ago is still
    // counted, so the end bound covers that whole day.
    assertEquals(1, total(query + "&event=change-password&source=UserSystem&address=" + log.getString("address")
        + "&timeBegin=" + today + "&timeEnd=" + today));
    // Each filter alone is changed to a value the entry lacks, and must drop the count to 0. The
    // filter is passed as the assertion message, so a failure names it.
    for (String narrowing : new String[] { "event=login", "source=Other", "address=nowhere", "timeBegin=" + tomorrow }) {
      assertEquals(narrowing, 0, total(query + "&" + narrowing));
    }
    // searchMyLogs answers for the signed-in client user only, who has exactly one entry, the
    // password change.
    JSONObject mine = get("us.Log/searchMyLogs");
    assertEquals(1, mine.getInt("total"));
    assertEquals("change-password", mine.getJSONArray("rows").getJSONObject(0).getString("event"));
  }

  @Test
  public void logAddressIsTheOneAProxyForwards() throws Exception {
    String name = unique("Proxied");
    JSONObject user = signedInUser(client, name);
    // With two forwarded addresses, the log is expected to record the first, the one nearest the
    // original client.
    client.headers.put("X-Forwarded-For", "10.1.2.3, 10.0.0.1");
    assertEquals(1, code("us.User/" + user.getString("personId") + "/updateUserPassword?oldPwd=s3cret!x&newPwd=n3wSecret", body()));
    assertEquals("10.1.2.3", get("us.Log/query" + ALL + "&keyword=" + name).getJSONArray("rows").getJSONObject(0).getString("address"));
  }

  @Test
  public void aclsJob() throws Exception {
    String role = unique("r"), roleName = unique("aclRole"), res = unique("res:"), subject = "us.role://" + role;
    assertEquals(1, code("us.Role/create", body("id", role, "name", roleName)));
    // addByResource answers the created ACL under result.id, which the permission calls below use.
    String id = post("us.Acl/addByResource", body("subject", subject, "resource", res, "permission", 1))
        .getJSONObject("result").getString("id");
    assertEquals(1, code("us.Acl/addBySubject", body("subject", subject, "resource", res + "2", "permission", 2)));
    // An admin-role ACL on the same resource makes the by-resource total 2, while the subject
    // filter still sees only the role's two entries, on res and res2.
    assertEquals(1, code("us.Acl/create", body("subject", "us.role://" + ADMIN_ROLE, "resource", res, "permission", 4)));

    String byResource = "us.Acl/query" + ALL + "&resource=" + res;
    JSONObject page = get(byResource);
    assertEquals(page.toString(), 2, page.getInt("total"));
    // subjectDisplay shows the role's name rather than its URI.
    assertTrue(page.toString().contains("\"subjectDisplay\":\"" + roleName + "\""));
    assertEquals(2, total("us.Acl/query" + ALL + "&subject=" + subject));
    assertEquals(1, total(byResource + "&subject=" + subject));

    // Permissions act as bits: 1 with 4 added gives 5, and removing 1 leaves 4.
    assertEquals(5, get("us.Acl/" + id + "/addPermission?p=4").getJSONObject("result").getInt("permission"));
    assertEquals(4, get("us.Acl/" + id + "/deletePermission?p=1").getJSONObject("result").getInt("permission"));
    assertEquals(1, code("us.Acl/" + id + "/updateRow", body("description", "d")));
    JSONObject acl = get("us.Acl/" + id + "/retrieve");
    assertEquals("4d", acl.getInt("permission") + acl.getString("description"));
    delete("us.Acl", id);

    // After the delete, each resource has one row left: the admin ACL on res and the role's ACL on
    // res2. Both ids are joined with a comma for deleteByIds.
    String others = get(byResource).getJSONArray("rows").getJSONObject(0).getString("id") + ","
        + get(byResource + "2").getJSONArray("rows").getJSONObject(0).getString("id");
    assertEquals(1, code("us.Acl/deleteByIds?ids=" + others));
    assertEquals(0, total(byResource) + total(byResource + "2"));
    delete("us.Role", role);
  }

  @Test
  public void devicesJob() throws Exception {
    String taken = unique("device");
    // bindDevice takes its fields as query parameters, and user_id becomes an extra attribute.
    assertEquals(1, code("us.Device/bindDevice?taken=" + taken + "&name=phone&platform=Android&model=m1&user_id=u1"));
    // The second bind with the same taken value updates that device. Model becomes m2, channel_id
    // is added, and the name, platform and user_id from the first bind stay.
    assertEquals(1, code("us.Device/bindDevice?taken=" + taken + "&model=m2&channel_id=c1"));
    // The device is read through the DeviceManager bean in the host's Spring context rather than
    // over REST.
    Device device = context().getBean(DeviceManager.class).getDevice(taken);
    assertEquals("phone m2 Android u1 c1", device.getName() + " " + device.getModel() + " " + device.getPlatform() + " "
        + device.getAttributes().get("user_id") + " " + device.getAttributes().get("channel_id"));
  }

  @Test
  public void onlineJob() throws Exception {
    assertTrue(client.get(R + "us.Online/meta").contains("\"signIn\""));
    // Three fresh clients give three separate sessions: one never signs in, one signs in under a
    // different name, and c signs in under the name the query searches for.
    Client anonymous = new Client(client.base), other = new Client(client.base), c = new Client(client.base);
    anonymous.get("/captcha.jpg");
    anonymous.get(R + "us.Online/meta");
    signedInUser(other, unique("Online")); // shares letters with the keyword below, not the keyword
    other.get(R + "us.Online/meta");
    String name = unique("Online").toLowerCase(), query = "us.Online/query?start=0&limit=100&keyword=" + name;
    signedInUser(c, name);
    // The query is sent through the signed-in client c.
    JSONObject page = c.getJson(R + query);
    assertEquals(page.toString(), 1, page.getInt("total"));
    assertEquals(name, page.getJSONArray("rows").getJSONObject(0).getString("userName"));
    // The signIn filter keeps only signed-in rows (true) or only anonymous ones (false). The
    // matching user is signed in, so false gives 0.
    assertEquals(1, total(query + "&signIn=true"));
    assertEquals(0, total(query + "&signIn=false"));
    // Listing every anonymous row with a high limit must turn up at least one, the anonymous
    // client's, and no signed-in row.
    String anonymousRows = get("us.Online/query?start=0&limit=1000&signIn=false").toString();
    assertTrue(anonymousRows.contains("\"signIn\":false") && !anonymousRows.contains("\"signIn\":true"));
  }

  @Test
  public void selectorJob() throws Exception {
    assertTrue(client.get(R + "us.UserSystem/meta").contains("\"uri\""));
    JSONObject admin = get("us.UserSystem/" + Constants.ADMINISTRATOR_USERID + "/retrieve");
    assertEquals("Administrator", admin.getString("userName"));
    // Neither the user nor its first account may expose a password field.
    assertFalse(admin.has("password") || admin.getJSONArray("accounts").getJSONObject(0).has("password"));
    String name = unique("Pick"), role = unique("r");
    // The user, group and role share one unique name, so each selector type must find exactly one
    // row.
    post("us.User/create", body("userName", name, "password", "s3cret!x"));
    post("us.Group/create", body("name", name));
    post("us.Role/create", body("id", role, "name", name));
    for (String type : new String[] { "user", "group", "role" }) {
      JSONObject page = get("us.UserSystem/userGroupRoleSelector" + ALL + "&type=" + type + "&keyword=" + name);
      assertEquals(page.toString(), 1, page.getInt("total"));
      assertTrue(page.getJSONArray("rows").getJSONObject(0).getString("uri").startsWith("us." + type + "://"));
    }
    // Only the role is deleted. The user and group stay under their unique names.
    delete("us.Role", role);
  }

  @Test
  public void refusalsAndUnknownIds() throws Exception {
    String group = unique("group");
    String other = create("us.Group", body("name", group + "-o"));
    post("us.Group/create", body("name", group));
    // A second group with an existing name is refused, and so is renaming another group to that
    // name.
    assertEquals(-2, code("us.Group/create", body("name", group)));
    assertEquals(-2, code("us.Group/" + other + "/update", body("name", group)));
    // Everyone is a seeded role name, so neither a new role nor a rename of the admin role may
    // take it.
    assertEquals(-2, code("us.Role/create", body("name", "Everyone")));
    assertEquals(-2, code("us.Role/" + ADMIN_ROLE + "/update", body("name", "Everyone")));
    // Deleting the seeded admin role answers 9, not 1, and the role is still there afterwards.
    assertEquals(9, code("us.Role/" + ADMIN_ROLE + "/delete"));
    assertEquals("Admin", get("us.Role/" + ADMIN_ROLE + "/retrieve").getString("name"));

    JSONObject acl = body("subject", "us.role://" + ADMIN_ROLE, "resource", unique("res:"));
    assertEquals(1, code("us.Acl/addByResource", acl));
    // The same subject and resource cannot be added twice, by either add path.
    assertEquals(-2, code("us.Acl/addByResource", acl));
    assertEquals(-2, code("us.Acl/addBySubject", acl));
    // Without a p parameter, addPermission answers -2, whereas the loop below with p=1 on the same
    // unknown id expects -1.
    assertEquals(-2, code("us.Acl/none/addPermission"));

    // Every unknown id on update and delete answers -1. The service name is the assertion message.
    for (String service : new String[] { "us.Group", "us.Role", "us.Domain", "us.Token" }) {
      assertEquals(service, -1, code(service + "/none/update", body("name", unique("x"))));
      assertEquals(service, -1, code(service + "/none/delete"));
    }
    for (String action : new String[] { "none/delete", "none/addPermission?p=1", "none/deletePermission?p=1", "deleteByIds?ids=none" }) {
      assertEquals(action, -1, code("us.Acl/" + action));
    }
  }
}
