/*
 * Drives the REST user endpoints by GET with query parameters and checks each answer's JSON
 * "code": 1 for success, -2 for refusal, -1 for an unknown user. It also checks the mails the host
 * sends to the in-process SMTP server. register() creates each test's user and returns its person
 * id, which the password endpoints take in their path. login() checks passwords through a separate
 * client so the test's own session stays as it is, and admin-only calls follow
 * signInAdministrator() on the shared client. The activation test sets a system property and
 * re-runs the service's init() around its body, then restores both because later tests share the
 * host.
 */
package com.welribex.usersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.Test;

import com.welribex.usersystem.service.rest.UserService;

/** Jobs 3 and 4 (passwords, registration) with their mails (job 32) through the in-process SMTP server. */
public class PasswordRegistrationTest extends HostTestSupport {

  /**
   * Base path of the user endpoints; a person id or an action name follows it.
   */
  static final String USER = "/service/rest/us.User/";

  public PasswordRegistrationTest(String store) throws Exception {
    super(store);
  }

  @Test
  public void updateGenerateAndResetPasswordWithMail() throws Exception {
    String name = unique("pw"), email = name + "@example.org";
    String personId = register(name, email, "first-pass");
    // The old password must match; afterwards only the new one logs in, and the old one gets -2.
    assertEquals(1, code(USER + personId + "/updateUserPassword?oldPwd=first-pass&newPwd=second-pass"));
    assertEquals(1, login(name, "second-pass"));
    assertEquals(-2, login(name, "first-pass"));

    // The answer is a JSON string, so its quotes are stripped before the format check.
    String generated = client.get(USER + "generatepassword?length=8").replace("\"", "");
    assertTrue(generated, generated.matches("[A-Za-z0-9]{8}"));

    signInAdministrator();
    // Generated passwords are alphanumeric and need no URL encoding; the reset runs as
    // administrator because anonymous resets are refused.
    assertEquals(1, code(USER + personId + "/resetpassword?newPwd=" + generated + "&sendPasswordMail=true"));
    assertEquals(1, login(name, generated));
    // Exactly one mail to this address is expected so far: the reset notice.
    MimeMessage mail = mailsTo(email, 1).get(0);
    assertEquals("Your password has been reset", mail.getSubject());
    String text = text(mail);
    assertTrue(text, text.contains("<b>" + name + "</b>") && text.contains("The new password is <b>" + generated + "</b>"));
  }

  @Test
  public void findPasswordMailsATokenForChangeAndResetByToken() throws Exception {
    String name = unique("fp"), email = name + "@example.org";
    String personId = register(name, email, "first-pass");

    assertEquals(1, code(USER + "findpassword?email=" + email));
    // token[0] is the token id and token[1] the four-digit check code; a wrong check code is
    // refused.
    String[] token = token(mailsTo(email, 1).get(0), name);
    assertEquals(-2, code(USER + personId + "/resetpasswordbytoken?tokenId=" + token[0] + "&checkCode=x" + token[1] + "&newPwd=third-pass"));
    assertEquals(1, code(USER + personId + "/resetpasswordbytoken?tokenId=" + token[0] + "&checkCode=" + token[1] + "&newPwd=third-pass"));
    assertEquals(1, login(name, "third-pass"));
    // a used token is spent
    assertEquals(-2, code(USER + personId + "/resetpasswordbytoken?tokenId=" + token[0] + "&checkCode=" + token[1] + "&newPwd=fourth-pass"));

    assertEquals(1, code(USER + "findpassword?email=" + email));
    // A second find-password mail has arrived, so the count is 2 and the newest one is at index 1.
    token = token(mailsTo(email, 2).get(1), name);
    String other = register(unique("fo"), null, "other-pass");
    // The token is bound to its user: refused for another person id, accepted once for the owner,
    // then refused.
    assertEquals(-2, code(USER + other + "/changepassword?token=" + token[0] + "&newPwd=fifth-pass"));
    assertEquals(1, code(USER + personId + "/changepassword?token=" + token[0] + "&newPwd=fifth-pass"));
    assertEquals(1, login(name, "fifth-pass"));
    assertEquals(-2, code(USER + personId + "/changepassword?token=" + token[0] + "&newPwd=sixth-pass"));

    // Both a malformed address and an unknown one are refused.
    assertEquals(-2, code(USER + "findpassword?email=not-an-address"));
    assertEquals(-2, code(USER + "findpassword?email=" + unique("none") + "@example.org"));
  }

  @Test
  public void weakShortRepeatedPasswordsAndBadCallsAreRefused() throws Exception {
    String name = unique("wk"), email = name + "@example.org";
    String personId = register(name, email, "first-pass");
    signInAdministrator();
    assertEquals(1, code(USER + "findpassword?email=" + email));
    String[] token = token(mailsTo(email, 1).get(0), name);
    // Every weak password (five characters, ascending or descending digits, one repeated letter)
    // is refused by all five endpoints, so the token stays unused and the first password still
    // logs in below.
    for (String weak : Arrays.asList("abc12", "123456", "654321", "aaaaaaa")) {
      assertEquals(weak, -2, code(USER + personId + "/updateUserPassword?oldPwd=first-pass&newPwd=" + weak));
      assertEquals(weak, -2, code(USER + personId + "/resetpassword?newPwd=" + weak));
      assertEquals(weak, -2, code(USER + personId + "/changepassword?token=" + token[0] + "&newPwd=" + weak));
      assertEquals(weak, -2, code(USER + personId + "/resetpasswordbytoken?tokenId=" + token[0] + "&checkCode=" + token[1] + "&newPwd=" + weak));
      assertEquals(weak, -2, code(USER + "register?userName=" + unique("wr") + "&password=" + weak));
    }
    assertEquals(1, login(name, "first-pass"));
    assertEquals(-2, code(USER + personId + "/updateUserPassword?oldPwd=wrong-pass&newPwd=second-pass"));
    // Unknown person ids answer -1, not -2.
    assertEquals(-1, code(USER + unique("nobody") + "/updateUserPassword?oldPwd=first-pass&newPwd=second-pass"));
    assertEquals(-1, code(USER + unique("nobody") + "/resetpassword?newPwd=second-pass"));
    assertEquals(-2, code(USER + personId + "/changepassword?token=" + unique("no") + "&newPwd=second-pass"));
    // A wrong token id is refused even with a valid check code.
    assertEquals(-2, code(USER + personId + "/resetpasswordbytoken?tokenId=" + unique("no") + "&checkCode=" + token[1] + "&newPwd=second-pass"));
    // without the reset-user-password ACL (anonymous) the reset is refused
    assertEquals(-2, new JSONObject(new Client(client.base).get(USER + personId + "/resetpassword?newPwd=second-pass")).getInt("code"));
    assertEquals(1, login(name, "first-pass"));
  }

  @Test
  public void registerRefusesMissingAndDuplicateData() throws Exception {
    String name = unique("rg"), email = name + "@example.org";
    String personId = register(name, email, "first-pass");
    // Without activation required, a new user starts enabled and keeps the given email.
    JSONObject user = client.getJson(USER + personId + "/retrieve");
    assertFalse(user.getBoolean("disabled"));
    assertEquals(email, user.getString("email"));
    assertEquals(1, login(name, "first-pass"));
    // A missing password, a missing user name, a taken user name, a taken email and a malformed
    // email each answer -2.
    assertEquals(-2, code(USER + "register?userName=" + unique("rg")));
    assertEquals(-2, code(USER + "register?password=first-pass"));
    assertEquals(-2, code(USER + "register?userName=" + name + "&password=first-pass"));
    assertEquals(-2, code(USER + "register?userName=" + unique("rg") + "&password=first-pass&email=" + email));
    assertEquals(-2, code(USER + "register?userName=" + unique("rg") + "&password=first-pass&email=not-an-address"));
  }

  /** us.register.active.required.mail=true (a system property overrides proj.properties), read again by the service. */
  @Test
  public void registerRequiringActivationMailsALinkThatActivates() throws Exception {
    // The bean is fetched before the property changes, so the finally block can re-run init() once
    // the property is cleared.
    UserService service = context().getBean(UserService.class);
    System.setProperty("us.register.active.required.mail", "true");
    try {
      service.init();
      // With activation required, registering without an email is refused.
      assertEquals(-2, code(USER + "register?userName=" + unique("ac") + "&password=first-pass"));
      String name = unique("ac"), email = name + "@example.org";
      String personId = register(name, email, "first-pass");
      JSONObject user = client.getJson(USER + personId + "/retrieve");
      assertTrue(user.getBoolean("disabled"));
      // The new user stays disabled, and its account inactive, until the mailed link is followed.
      assertEquals("Noactive", user.getJSONArray("accounts").getJSONObject(0).getString("status"));

      MimeMessage mail = mailsTo(email, 1).get(0);
      assertEquals("Activate your account", mail.getSubject());
      Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(text(mail));
      // The link must point back at this client's base, at the active endpoint with a token.
      assertTrue(text(mail), link.find() && link.group(1).startsWith(client.base + USER + "active?token="));
      assertEquals(-2, login(name, "first-pass"));
      // a find-password token does not activate
      assertEquals(1, code(USER + "findpassword?email=" + email));
      // A find-password token on the active endpoint gets the error page and leaves the user
      // disabled.
      assertTrue(client.get(USER + "active?token=" + token(mailsTo(email, 2).get(1), name)[0]).contains("class=\"error\""));
      assertTrue(client.getJson(USER + personId + "/retrieve").getBoolean("disabled"));
      String page = client.get(link.group(1));
      // Following the mailed link, an absolute URL that send() uses as given, shows the success
      // message and enables the user.
      assertTrue(page, page.contains("<p class=\"message\">激活成功!</p>"));
      user = client.getJson(USER + personId + "/retrieve");
      assertFalse(user.getBoolean("disabled"));
      assertEquals("Actived", user.getJSONArray("accounts").getJSONObject(0).getString("status"));
      assertEquals(1, login(name, "first-pass"));

      // The link works only once; reusing it, or passing an unknown token, gets the error page.
      assertTrue(client.get(link.group(1)).contains("class=\"error\""));
      assertTrue(client.get(USER + "active?token=" + unique("no")).contains("class=\"error\""));
    } finally {
      System.clearProperty("us.register.active.required.mail");
      service.init();
    }
  }

  /** Registers a user (its account's login id is the user name) and answers its person id. */
  private String register(String name, String email, String password) throws Exception {
    // The nick name is "N" plus the name, which token() checks in the greeting; only the email is
    // URL-encoded, so names must be URL-safe, like those from unique().
    assertEquals(1, code(USER + "register?userName=" + name + "&nickName=N" + name + "&password=" + password
        + (email == null ? "" : "&email=" + URLEncoder.encode(email, "UTF-8"))));
    // The user can be retrieved with its user name in the path.
    return client.getJson(USER + name + "/retrieve").getString("personId");
  }

  private int code(String path) throws Exception {
    return client.getJson(path).getInt("code");
  }

  private int login(String loginId, String password) throws Exception {
    // A fresh client has no cookies, so this sign-in does not replace the test's session, such as
    // the administrator one.
    return new Client(client.base).json(USER + "simpleLogin", new JSONObject().put("loginId", loginId).put("password", password)).getInt("code");
  }

  private void signInAdministrator() throws Exception {
    client.get("/captcha.jpg");
    // Same captcha-then-login order as other sign-ins; the client then keeps the administrator
    // session.
    assertEquals(1, client.json(USER + "simpleLogin", new JSONObject().put("loginId", "administrator").put("password", "password")).getInt("code"));
  }

  /** The token id and check code a find-password mail gives. */
  private static String[] token(MimeMessage mail, String name) throws Exception {
    assertEquals("Find your password", mail.getSubject());
    String text = text(mail);
    // The check code must be exactly four digits; the greeting check ties the mail to this user.
    Matcher m = Pattern.compile("token <b>([^<]+)</b> with check code <b>([0-9]{4})</b>").matcher(text);
    assertTrue(text, text.contains("Hello N" + name + ",") && m.find());
    return new String[] { m.group(1), m.group(2) };
  }

  /** Waits for at least n mails to the address (others' mails share the server) and answers them in order. */
  private static List<MimeMessage> mailsTo(String email, int n) throws Exception {
    // Gives up after 10 seconds, and the assertion then reports how many mails arrived.
    long deadline = System.currentTimeMillis() + 10000;
    while (true) {
      List<MimeMessage> found = new ArrayList<MimeMessage>();
      for (MimeMessage message : mail.getReceivedMessages()) {
        for (Address to : message.getAllRecipients()) {
          // Recipients are compared with the whole address, ignoring case; a message is added once
          // per matching recipient.
          if (to.toString().equalsIgnoreCase(email)) {
            found.add(message);
          }
        }
      }
      // The count must equal n, so callers pass the number of mails this address should have so
      // far.
      if (found.size() >= n || System.currentTimeMillis() > deadline) {
        assertEquals("mails to " + email, n, found.size());
        return found;
      }
      // Waits up to 500 ms for one more message anywhere on the server before scanning again.
      mail.waitForIncomingEmail(500, mail.getReceivedMessages().length + 1);
    }
  }

  /**
   * Joins the text of all parts depth-first; content that is neither a multipart nor a String adds
   * nothing.
   */
  private static String text(Part part) throws Exception {
    Object content = part.getContent();
    if (content instanceof Multipart) {
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < ((Multipart) content).getCount(); i++) {
        text.append(text(((Multipart) content).getBodyPart(i)));
      }
      return text.toString();
    }
    return content instanceof String ? (String) content : "";
  }
}
