// Stand-in for the framework's IntegerPermission (the maker's framework can't be had): a permission as an int bit mask.
package com.welribex.framework.security.acl;

public class IntegerPermission {
  private final int power;

  public IntegerPermission(int power) {
    this.power = power;
  }

  public int powerValue() {
    return power;
  }

  /** The bits of both permissions. */
  public IntegerPermission union(IntegerPermission other) {
    return new IntegerPermission(power | other.power);
  }

  /** These bits less the other's. */
  public IntegerPermission except(IntegerPermission other) {
    return new IntegerPermission(power & ~other.power);
  }

  /** Whether every bit of the other permission is held here. */
  public boolean inclusion(IntegerPermission other) {
    return (power & other.power) == other.power;
  }
}
