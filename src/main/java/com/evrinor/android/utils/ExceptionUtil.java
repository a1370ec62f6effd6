/*
 * Forwards exceptions to the LogUtils exception logger; the string overload wraps the message in a
 * new Exception and also logs it as a warning.
 */
package com.evrinor.android.utils;

import android.util.Log;

public class ExceptionUtil {

    public static void reportException(String tag, Exception e) {
        LogUtils.getInstance().logException(tag, e);
    }

    public static void reportException(String tag, String message) {
        LogUtils.getInstance().logException(tag, new Exception(message));
        Log.w(tag, message);
    }
}
