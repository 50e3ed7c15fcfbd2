/*
 * Logs the two listeners it is given when it is built; it keeps no reference to them and declares
 * no other members.
 */
package com.melvaren.scuolabook.activity.xwalk;

import com.melvaren.scuolabook.listener.Flag;
import com.melvaren.scuolabook.listener.Marker;
import com.melvaren.scuolabook.storage.ViewUtils;

public class JsBridge
{
   public JsBridge(Flag spineListener, Marker marker)
   {
      ViewUtils.logEvent("Me", "new JS interface","m2",  "spineListener  " + marker + " listener " + spineListener);

   }
}
