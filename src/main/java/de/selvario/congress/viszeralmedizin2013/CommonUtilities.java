/*
 * Holds the push messaging constants: the registration server base URL, the GCM sender id, and the
 * action and extra key of a UI broadcast. It also provides a helper that sends that broadcast.
 */
package de.selvario.congress.viszeralmedizin2013;

import android.content.Context;
import android.content.Intent;

/**
 * Shared constants and helpers for push messaging.
 */
public final class CommonUtilities {                         

    /**
     * Base URL of the push registration server (here the stand-in in stubs/server on this machine).
     */
    static final String SERVER_URL = "http://127.0.0.1:8713/apn-service";

    /**
     * Google API project id registered to use GCM.
     */
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "de.selvario.congress.viszeralmedizin2013.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Sent as an ordinary broadcast, so every receiver registered for DISPLAY_MESSAGE_ACTION
        // gets it, with the text under EXTRA_MESSAGE.
        context.sendBroadcast(intent);
    }
}
