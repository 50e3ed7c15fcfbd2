/*
 * Holds one identifier, assigned at class initialization so it is not inlined.
 */
package app.res;

public final class IdRes {
  public static final int select_action_menu;

  static {
    select_action_menu = 2131361792;
  }
}
