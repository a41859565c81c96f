/*
 * Holds one integer resource id as a compile-time constant for other code to reference.
 */
package ui.res;

@SuppressWarnings("ALL")
public final class ResourceIds {
  public static final int resourceId = 2131296907;
}
