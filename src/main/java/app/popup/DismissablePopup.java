package app.popup;

import android.widget.PopupWindow;

/**
 * A base class for popups that can be interactively dismissed. Implementors
 * receive notice of said dismissal via {@code onDismiss}.
 */
public abstract class DismissablePopup extends PopupBase implements PopupWindow.OnDismissListener {
}
