package app.popup;

/**
 * A base class for shared internal methods.
 */
public class PopupBase {
  public void fail() {
    throw null;
  }
}
