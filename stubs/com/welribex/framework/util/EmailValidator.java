// Stand-in for the framework's EmailValidator (the maker's framework can't be had): checks a bare e-mail address with javax.mail's strict parser.
package com.welribex.framework.util;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class EmailValidator {

  public static boolean validate(String email) {
    try {
      InternetAddress address = new InternetAddress(email, true);
      address.validate();
      return email.equals(address.getAddress()) && email.indexOf('@') > 0;
    } catch (AddressException e) {
      return false;
    }
  }
}
