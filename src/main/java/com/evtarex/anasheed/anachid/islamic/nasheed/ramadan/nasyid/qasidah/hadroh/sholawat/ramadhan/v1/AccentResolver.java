/*
 * Reads the app's display name in two steps: getDefaultIndex gives the resource id of the manifest
 * label, and getLabel turns that id, or any other string id, into text.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.content.Context;

/**
 * The app's name, as the screens name it in the "listening to" text when no track can be named.
 */
public final class AccentResolver {

    /**
     * The string resource of the app's label, as the manifest gives it.
     */
    public static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label that the string resource labelId holds.
     */
    public static String getLabel(Context context, int labelId) {
        // getString throws Resources.NotFoundException when labelId names no string resource.
        return context.getString(labelId);
    }
}
