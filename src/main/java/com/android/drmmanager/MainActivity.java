package com.android.drmmanager;

public class MainActivity {


         // load our native library
         static {
             // Fails with UnsatisfiedLinkError when the class initialises if the library cannot be
             // loaded.
             System.loadLibrary("getDeviceToken");
         }


         // declare a method for native (C) code
         public native String getDeviceToken(String deviceInfo);


}
