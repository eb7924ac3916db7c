/*
 * Holds one permission-name constant prefixed with the application ID.
 */
package com.dortalor;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE = "com.mv.tokai.permission.MAPS_RECEIVE";
  }
}
