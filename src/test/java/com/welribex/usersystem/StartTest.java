/*
 * Checks what a freshly started host is expected to seed, all through the REST and JSON-RPC
 * endpoints. The role query must list Admin and Everyone, and the Administrator user must have the
 * login id administrator and the Admin role. That account must sign in with the password
 * "password". The admin role must then hold a positive permission on the reset-password resource.
 */
package com.welribex.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Job 1: the start seeds the Admin and Everyone roles, the Administrator user and the reset-password ACL. */
public class StartTest extends HostTestSupport {

  public StartTest(String store) throws Exception {
    super(store);
  }

  @Test
  public void setupDataIsThereAndAdministratorSignsIn() throws Exception {
    String roles = client.get("/service/rest/us.Role/query?start=0&limit=0");
    assertTrue(roles, roles.contains("\"name\":\"Admin\"") && roles.contains("\"name\":\"Everyone\""));
    JSONObject admin = client.getJson("/service/rest/us.User/" + Constants.ADMINISTRATOR_USERID + "/retrieve");
    assertEquals("Administrator", admin.getString("userName"));
    assertEquals("administrator", admin.getJSONArray("accounts").getJSONObject(0).getString("loginId"));
    assertEquals("Admin", admin.getJSONArray("roles").getJSONObject(0).getString("name"));

    // The captcha image is fetched before simpleLogin so that the session exists first.
    client.get("/captcha.jpg");
    JSONObject login = client.json("/service/rest/us.User/simpleLogin", new JSONObject().put("loginId", "administrator").put("password", "password"));
    assertEquals(1, login.getInt("code"));

    // The subject is the admin role's URI, with the same id RestServicesTest names ADMIN_ROLE.
    // getAcl answers an envelope with a code and the ACL under result.
    JSONObject acl = (JSONObject) client.rpc("AuthorizationService.getAcl", "us.role://8b674539e0994d22b9353ee93e9f54fd", Constants.RESET_USER_PASSWORD_RESOURCE);
    assertEquals(acl.toString(), 1, acl.getInt("code"));
    assertTrue(acl.getJSONObject("result").getInt("permission") > 0);
  }
}
