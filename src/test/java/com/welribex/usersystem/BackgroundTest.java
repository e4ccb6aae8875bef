/*
 * Drives the user system through a running host: JSON-RPC and REST calls made by the test's
 * client, plus Spring beans taken from the host's context. The helpers build a user linked to a
 * group, and optionally to a role, and return both their ACL URIs and their raw ids. The tests
 * check four things. Renames and deletes must carry over into user links and ACLs. Token and ACL
 * caches must follow events and the stamps kept in Global. Permissions of a user, its groups and
 * its roles must combine. Mail and the logging, translating and domain helpers must behave as
 * other code expects.
 */
package com.welribex.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

import com.mongodb.BasicDBObject;

import com.welribex.framework.cluster.Global;
import com.welribex.framework.dao.DomainObjectDao;
import com.welribex.framework.events.EventListener;
import com.welribex.framework.events.EventObject;
import com.welribex.framework.events.EventTarget;
import com.welribex.framework.security.acl.IntegerPermission;
import com.welribex.usersystem.condition.AclCondition;
import com.welribex.usersystem.condition.UserCondition;
import com.welribex.usersystem.domain.Acl;
import com.welribex.usersystem.domain.Log;
import com.welribex.usersystem.domain.Person;
import com.welribex.usersystem.domain.Token;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.manager.UserSystemManager;
import com.welribex.usersystem.security.AclPolicy;
import com.welribex.usersystem.security.AclProvider;
import com.welribex.usersystem.security.TokenProvider;
import com.welribex.usersystem.security.UserAclPolicy;
import com.welribex.usersystem.security.UserTokenProvider;
import com.welribex.usersystem.support.MailService;
import com.welribex.usersystem.support.PersonTranslator;
import com.welribex.usersystem.support.UserTranslator;
import com.welribex.usersystem.util.DomainFilter;
import com.welribex.usersystem.util.UserLogger;

/** Jobs 29-33: cascades, cache sync, permissions, mail and the helpers other code calls. */
public class BackgroundTest extends HostTestSupport {

  /**
   * Prefixes that are joined to a method or path, e.g. UM + "registerUser" gives
   * "UserManagementService.registerUser", and REST + "us.User/" + id + "/retrieve" gives a user's
   * retrieve path.
   */
  static final String UM = "UserManagementService.", AZ = "AuthorizationService.", REST = "/service/rest/";

  public BackgroundTest(String store) throws Exception {
    super(store);
  }

  /**
   * Only for calls whose answer is a JSON object with a code or result; calls answering with a
   * bare boolean go through client.rpc directly.
   */
  private JSONObject rpc(String method, Object... params) throws Exception {
    return (JSONObject) client.rpc(method, params);
  }

  /** A user (n@x.org) and a group (n + "g") it is linked to; with a role (n + "r") too when asked. */
  private String[] userGroupRole(String n, boolean withRole) throws Exception {
    // registerUser answers with the new user's id as its result, and the user's email is n +
    // "@x.org".
    String userId = rpc(UM + "registerUser", n, n + "@x.org", "secret-" + n).getString("result");
    String groupId = client.json(REST + "us.Group/create", new JSONObject().put("name", n + "g")).getJSONObject("result").getString("id");
    rpc(UM + "addUserGroupLink", userId, groupId);
    String roleId = null;
    if (withRole) {
      JSONObject role = new JSONObject().put("javaClass", "com.welribex.usersystem.domain.Role").put("name", n + "r");
      roleId = rpc(UM + "createRole", role).getJSONObject("result").getString("id");
      rpc(UM + "addUserRoleLink", userId, roleId);
    }
    return new String[] { "us.user://" + userId, "us.group://" + groupId, "us.role://" + roleId, userId, groupId, roleId };
  }

  /**
   * The tests read 1 while an ACL for the pair exists and -9 once a cascade has removed it.
   */
  private int aclCode(String subject, String resource) throws Exception {
    return rpc(AZ + "getAcl", subject, resource).getInt("code");
  }

  /**
   * The answer carries the user's "groups" and "roles" arrays, whose link objects hold the linked
   * object's id and name.
   */
  private JSONObject user(String id) throws Exception {
    return client.getJson(REST + "us.User/" + id + "/retrieve");
  }

  private <T> T bean(Class<T> type) {
    return context().getBean(type);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void cascadesFollowDeletesAndRenames() throws Exception {
    String n = unique("cas"), res = n + "-res";
    String[] ids = userGroupRole(n, true);
    // Grants permission 1 on the same resource to the user, its group and its role, so each
    // cascade below can be checked on its own ACL.
    for (int i = 0; i < 3; i++) {
      assertEquals(1, rpc(AZ + "addAcl", ids[i], res, 1).getInt("code"));
    }
    // Renames go through REST, and the next two asserts expect the new names copied into the
    // user's links.
    client.json(REST + "us.Group/" + ids[4] + "/update", new JSONObject().put("name", n + "g2"));
    client.json(REST + "us.Role/" + ids[5] + "/update", new JSONObject().put("name", n + "r2"));
    assertEquals(n + "g2", user(ids[3]).getJSONArray("groups").getJSONObject(0).getString("name"));
    assertEquals(n + "r2", user(ids[3]).getJSONArray("roles").getJSONObject(0).getString("name"));

    // Deleting the group and the role drops the links and those two ACLs. The user's ACL stays
    // until the user itself is deleted.
    assertEquals(1, client.getJson(REST + "us.Group/" + ids[4] + "/delete").getInt("code"));
    assertEquals(1, client.getJson(REST + "us.Role/" + ids[5] + "/delete").getInt("code"));
    assertEquals(0, user(ids[3]).getJSONArray("groups").length() + user(ids[3]).getJSONArray("roles").length());
    assertEquals(-9, aclCode(ids[1], res));
    assertEquals(-9, aclCode(ids[2], res));
    assertEquals(1, aclCode(ids[0], res));
    assertEquals(1, rpc(UM + "deleteUser", ids[3]).getInt("code"));
    assertEquals(-9, aclCode(ids[0], res));
    // a delete made elsewhere whose after-delete event carries only the id
    ids = userGroupRole(n + "i", true);
    for (int i = 0; i < 3; i++) {
      String kind = ids[i].substring(3, ids[i].indexOf(':'));
      rpc(AZ + "addAcl", ids[i], res, 1);
      DomainObjectDao<Object> dao = (DomainObjectDao<Object>) context().getBean("us." + kind + "Dao");
      dao.deleteObject(dao.loadObject(ids[i + 3]));
      EventObject event = new EventObject("afterdelete" + kind);
      event.setAttribute("arguments", new Object[] { ids[i + 3] });
      context().getBean("us.eventTarget", EventTarget.class).fireEvent(event);
      assertEquals(kind, -9, aclCode(ids[i], res));
    }
  }

  @Test
  public void cascadesTouchOnlyTheChangedGroup() throws Exception {
    String n = unique("cas"), res = n + "-res";
    // The first user is also linked to the other fixture's group, so it holds two group links and
    // only one of them is touched below.
    String[] ids = userGroupRole(n, false), other = userGroupRole(n + "o", false);
    rpc(UM + "addUserGroupLink", ids[3], other[4]);
    rpc(AZ + "addAcl", ids[1], res, 1);
    rpc(AZ + "addAcl", other[1], res, 1);
    // rename and delete by id over JSON-RPC: only the matching link and ACL follow
    assertEquals(1, rpc(UM + "updateGroup", other[4], n + "x", "").getInt("code"));
    String links = user(ids[3]).getJSONArray("groups").toString();
    assertTrue(links, links.contains("\"" + n + "x\"") && links.contains("\"" + n + "g\""));
    // After the other group is deleted, only the user's own group link remains. Only the deleted
    // group's ACL is gone.
    assertEquals(1, rpc(UM + "deleteGroup", other[4]).getInt("code"));
    assertEquals(ids[4], user(ids[3]).getJSONArray("groups").getJSONObject(0).getString("id"));
    assertEquals(1, user(ids[3]).getJSONArray("groups").length());
    assertEquals(-9, aclCode(other[1], res));
    assertEquals(1, aclCode(ids[1], res));
  }

  @Test
  public void tokenAndAclEventsClearTheCaches() throws Exception {
    // Each REST create, update or delete below must show in the very next getTokens call, so the
    // provider's cache has to be cleared by the change events.
    UserTokenProvider tokens = bean(UserTokenProvider.class);
    String owner = unique("us.user://tok");
    assertTrue(tokens.getTokens(owner).isEmpty());
    client.json(REST + "us.Token/create", new JSONObject().put("owner", owner).put("name", "t1"));
    assertEquals("a created token is seen", 1, tokens.getTokens(owner).size());
    String id = tokens.getTokens(owner).get(0).getId();
    client.json(REST + "us.Token/" + id + "/update", new JSONObject().put("name", "t2"));
    assertEquals("t2", tokens.getTokens(owner).get(0).getName());
    client.get(REST + "us.Token/" + id + "/delete");
    assertTrue(tokens.getTokens(owner).isEmpty());

    AclProvider acls = bean(AclProvider.class);
    String res = owner + "-res";
    rpc(AZ + "addAcl", owner, res, 1);
    assertEquals(1, acls.getAcl(owner, res).getPermission());
    assertEquals(1, acls.getAclsByResource(res).size());
    // A second addAcl for the same subject and resource replaces permission 1 with 3 in what
    // getAcl returns.
    rpc(AZ + "addAcl", owner, res, 3);
    assertEquals(3, acls.getAcl(owner, res).getPermission());
    rpc(AZ + "removeAcl", owner, res);
    assertNull(acls.getAcl(owner, res));
    assertTrue(acls.getAclsByResource(res).isEmpty());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void cachesFollowAnotherNodesStampAndKeepListsApart() throws Exception {
    AclProvider acls = bean(AclProvider.class);
    UserTokenProvider tokens = bean(UserTokenProvider.class);
    String owner = unique("us.user://poll"), res = owner + "-res";
    assertTrue(acls.getAclsByResource(res).isEmpty() && tokens.getTokens(owner).isEmpty());
    // written past the managers, so no event: the caches stay stale until the stamp in Global changes
    Acl acl = new Acl();
    acl.setId(unique("acl"));
    acl.setSubject(owner);
    acl.setResource(res);
    ((DomainObjectDao<Acl>) context().getBean("us.aclDao")).createObject(acl);
    Token token = new Token();
    token.setId(unique("tok"));
    token.setOwner(owner);
    ((DomainObjectDao<Token>) context().getBean("us.tokenDao")).createObject(token);
    assertTrue(acls.getAclsByResource(res).isEmpty() && tokens.getTokens(owner).isEmpty());

    // Writing any value under these two keys is expected to make both caches reload. The loop
    // polls up to 50 times, 100 ms apart, about five seconds in all, instead of expecting the
    // reload at once.
    bean(Global.class).put("us-acl-lastModified", 1L);
    bean(Global.class).put("us-token-lastModified", 1L);
    for (int i = 0; i < 50 && (acls.getAclsByResource(res).isEmpty() || tokens.getTokens(owner).isEmpty()); i++) {
      Thread.sleep(100);
    }
    assertEquals(1, acls.getAclsByResource(res).size());
    assertEquals(1, tokens.getTokens(owner).size());
    // a user URI that is the subject of one ACL and the resource of another: two cached lists
    rpc(AZ + "addAcl", "us.role://" + owner, owner, 2);
    assertEquals(res, acls.getAclsBySubject(owner).get(0).getResource());
    assertEquals(2, acls.getAclsByResource(owner).get(0).getPermission());
  }

  @Test
  public void currentUserPermissionOverJsonRpc() throws Exception {
    String res = unique("open");
    // The same resource check is refused before the administrator signs in through simpleLogin and
    // granted after.
    assertFalse((Boolean) client.rpc(AZ + "checkResourcePermission", Constants.RESET_USER_PASSWORD_RESOURCE));
    client.get("/captcha.jpg");
    client.json(REST + "us.User/simpleLogin", new JSONObject().put("loginId", "administrator").put("password", "password"));
    assertTrue((Boolean) client.rpc(AZ + "checkResourcePermission", Constants.RESET_USER_PASSWORD_RESOURCE));
    assertFalse((Boolean) client.rpc(AZ + "checkResourcePermission", res));
    // A second Client on the same base URL checks after this grant to the fixed role id, and the
    // test expects it to be allowed.
    rpc(AZ + "addAcl", "us.role://62356cd5f9a742b5a7669e4dbeb24667", res, 1);
    assertTrue("everyone, even anonymous", (Boolean) new Client(client.base).rpc(AZ + "checkResourcePermission", res));
  }

  @Test
  public void permissionsCombineUserGroupsAndRoles() throws Exception {
    String n = unique("perm");
    UserAclPolicy policy = bean(UserAclPolicy.class);
    AclPolicy acls = bean(AclPolicy.class);
    String[] ids = userGroupRole(n, true);
    // Permissions are bits. The user gets 1 on "u", the group 2 on "g", and the role 4 on both "r"
    // and "g". So the user's power on "g" is 2 | 4 = 6, and only "r" and "g" pass a filter for bit
    // 4.
    rpc(AZ + "addAcl", ids[0], n + "u", 1);
    rpc(AZ + "addAcl", ids[1], n + "g", 2);
    rpc(AZ + "addAcl", ids[2], n + "r", 4);
    rpc(AZ + "addAcl", ids[2], n + "g", 4);
    User user = bean(UserSystemManager.class).getUser(ids[3]);
    assertTrue(policy.checkUserPermission(user, n + "u", new IntegerPermission(1)));
    assertTrue(policy.checkUserPermission(user, n + "g", new IntegerPermission(2)));
    assertTrue(policy.checkUserPermission(user, n + "r", new IntegerPermission(4)));
    assertFalse(policy.checkUserPermission(user, n + "u", new IntegerPermission(2)));
    assertFalse(policy.checkUserPermission(user, null, new IntegerPermission(1)));
    assertEquals(6, policy.getUserPermission(user, n + "g").powerValue());
    assertEquals(new HashSet<String>(Arrays.asList(n + "r", n + "g")),
        policy.filterPermissionResources(user, Arrays.asList(n + "u", n + "g", n + "r", n + "x"), new IntegerPermission(4)));
    // one subject and resource: partial bits, no ACL
    assertFalse(acls.checkAccess(ids[2], n + "g", 6));
    assertEquals(0, acls.getPermission(ids[2], n + "x"));
    assertEquals(0, acls.getPermission(user, n + "x").powerValue());
    AclCondition all = new AclCondition();
    all.populateQueryDBObject(new BasicDBObject());
    assertTrue("lists only read filter nothing", all.accept(new Acl()));
    // a user condition as other modules build it: ids added to set ones, a registration date range
    UserCondition links = new UserCondition();
    // n is no real role or group id. The user is found only because addRoleId and addGroupId add
    // to the ids already set. A registration start one minute ahead then excludes it.
    links.setRoleId(n);
    links.addRoleId(ids[5]);
    links.setGroupId(n);
    links.addGroupId(ids[4]);
    assertEquals(1, bean(UserSystemManager.class).listUsers(links).size());
    links.setRegDateBegin(new Date(System.currentTimeMillis() + 60000));
    assertEquals(0, bean(UserSystemManager.class).listUsers(links).size());
    // Removes the fixture's role once the test is done.
    client.get(REST + "us.Role/" + ids[5] + "/delete");
  }

  @Test
  public void everyMailFormReachesItsRecipient() throws Exception {
    String n = unique("mf"), to = n + "@x.org";
    MailService mails = bean(MailService.class);
    UserSystemManager manager = bean(UserSystemManager.class);
    // The fixture user's email is n + "@x.org", which is the address in to.
    String userId = userGroupRole(n, false)[3];
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("x", "X1");
    map.put("newPwd", "pw-7");
    map.put("date", new Date());
    // With "string:" the rest is an inline template, given the user and the map entries as
    // variables. With "classpath:" a template file is loaded. A body with neither prefix is
    // expected to arrive as it is, as with "plain" below.
    mails.sendMail(userId, n + "1", "string:hi ${user.userName} ${x}", map);
    assertEquals("hi " + n + " X1", mailText(to, n + "1"));
    mails.sendMailByUserId(userId, n + "2", "classpath:/com/welribex/usersystem/mail/reset-password.ftl", map);
    assertTrue(mailText(to, n + "2").contains("<b>pw-7</b>"));
    mails.sendMailByUserId(userId, n + "3", "plain");
    assertEquals("plain", mailText(to, n + "3"));
    mails.sendMailByTemplate("me@x.org", n + "a@x.org\uff1b" + n + "b@x.org", n + "4", "string:${x}", map);
    assertEquals("X1", mailText(n + "b@x.org", n + "4"));
    assertEquals("X1", mailText(n + "a@x.org", n + "4"));
    User user = manager.getUser(userId);
    // The person id is stored through updateUser so that sendMailByPersonId can find this user.
    user.setPersonId(n + "p");
    manager.updateUser(user);
    mails.sendMailByPersonId(n + "p", n + "5", "string:${x}!", map);
    assertEquals("X1!", mailText(to, n + "5"));
    // a bad address, an unknown user: nothing is sent
    user.setEmail("not-an-address");
    mails.sendMail(user, n + "6", "string:x", null);
    mails.sendMailByUserId("no-such-user", n + "6", "x");
    mails.sendMail("no-such-user", n + "6", "string:x", map);
    assertNull(mailText("", n + "6"));
  }

  @Test
  public void helpersOthersCall() throws Exception {
    String n = unique("hp");
    UserSystemManager manager = bean(UserSystemManager.class);
    Person person = new Person();
    person.setFirstName("Ann");
    // translate answers with the first name alone, then with first and last name joined by a
    // space, and with null for an unknown id.
    String personId = manager.createPerson(person);
    PersonTranslator persons = bean(PersonTranslator.class);
    assertEquals("Ann", persons.translate(personId));
    person.setLastName("Lee");
    manager.updatePerson(person);
    assertEquals("Ann Lee", persons.translate(personId));
    assertNull(persons.translate("no-such-person"));
    // UserTranslator is built and autowired by the bean factory instead of being fetched as a
    // context bean.
    UserTranslator users = context().getAutowireCapableBeanFactory().createBean(UserTranslator.class);
    String userId = userGroupRole(n, false)[3];
    assertEquals(n, users.translate(userId));
    assertNull(users.translate("no-such-user"));

    UserLogger logger = bean(UserLogger.class);
    // Two login events and one logout are written, and the 5 ms sleep keeps the two login times
    // apart. getLoginEvents keeps only logins, newest first, up to the limit. An unknown user gets
    // a log with a null user id.
    logger.logEvent(userId, "login", "127.0.0.1", "t", "first");
    Thread.sleep(5);
    logger.logEvent(Log.Level.Warning, userId, "login", "127.0.0.1", "t", "second");
    logger.logEvent(userId, "logout", "127.0.0.1", "t", "out");
    List<Log> logins = logger.getLoginEvents(userId, 5);
    assertEquals(2, logins.size());
    assertEquals("second", logins.get(0).getDescription());
    assertEquals(n, logins.get(0).getUserName());
    assertEquals(1, logger.getLoginEvents(userId, 1).size());
    assertNull(logger.logEvent("no-such-user", "login", null, "t", "x").getUserId());

    // initFilter gives back the current filter while one exists, so both calls return the same
    // object.
    DomainFilter filter = DomainFilter.initFilter();
    assertTrue(filter == DomainFilter.currentFilter() && filter == DomainFilter.initFilter());
    final List<Object> changes = new CopyOnWriteArrayList<Object>();
    EventListener listener = new EventListener() {
      public void handleEvent(EventObject event) {
        if ("domainchange".equals(event.getType())) {
          changes.add(event.getAttribute("data"));
        }
      }
    };
    EventTarget target = context().getBean("us.eventTarget", EventTarget.class);
    target.addEventListener(listener);
    filter.setEventTarget(target);
    // Setting the same domain twice must fire a single domainchange event carrying the id. After
    // the first event the test waits 200 ms more, so that a second event would be caught.
    filter.setCurrentDomainId(n);
    filter.setCurrentDomainId(n);
    for (int i = 0; i < 50 && changes.isEmpty(); i++) {
      Thread.sleep(100);
    }
    Thread.sleep(200);
    target.removeEventListener(listener);
    assertEquals(Collections.singletonList((Object) n), changes);
    // After destroyFilter there is no current filter.
    DomainFilter.destroyFilter();
    assertNull(DomainFilter.currentFilter());

    final Token extra = new Token();
    final String owner = unique("us.user://x");
    // This provider answers only for owner. It is added twice, yet owner's tokens must hold extra
    // just once, so a second add of the same provider has no effect on the result.
    TokenProvider provider = new TokenProvider() {
      public List<Token> getTokens(String o) {
        return o.equals(owner) ? Collections.singletonList(extra) : Collections.<Token>emptyList();
      }
      public void clearAll() {
      }
      public void clear(String id) {
      }
    };
    UserTokenProvider tokens = bean(UserTokenProvider.class);
    tokens.addExtraProvider(provider);
    tokens.addExtraProvider(provider);
    assertEquals(Collections.singletonList(extra), tokens.getTokens(owner));
  }
}
