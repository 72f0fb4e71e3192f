/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.galletro.project26043;

public final class Manifest {
  public static final class permission {
    public final static String C2D_MESSAGE="com.galletro.project26043.permission.C2D_MESSAGE";
  }
}
