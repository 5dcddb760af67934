/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package co.almenia.mar;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "co.almenia.mar.permission.C2D_MESSAGE";
  }
}
