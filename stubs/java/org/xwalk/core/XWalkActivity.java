// Stand-in for Crosswalk's org.xwalk.core.XWalkActivity (Crosswalk is not served by the package
// registries): a plain Activity that calls the subclass's onXWalkReady() once, on the first
// onResume, when the content view set in onCreate can be used.
package org.xwalk.core;

import android.app.Activity;

public abstract class XWalkActivity extends Activity {
    private boolean xwalkReady;

    protected abstract void onXWalkReady();

    @Override
    protected void onResume() {
        super.onResume();
        if (!xwalkReady) {
            xwalkReady = true;
            onXWalkReady();
        }
    }
}
