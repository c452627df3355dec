/*
 * Returns null from getGetuiCId for every context passed in.
 */
package com.lanrenia.summer.utils;

import android.content.Context;

public class SUtils {
    public static String getGetuiCId(Context context) {
        return null;
    }
}
