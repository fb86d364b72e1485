// Stand-in for the Partytrack tracking SDK: logs what would be sent, under the tag "Partytrack".
package it.partytrack.sdk;

import android.util.Log;

public class Track {
    public static void payment(String itemName, float price, String currency, int count) {
        Log.i("Partytrack", "payment " + itemName + " " + price + " " + currency + " x" + count);
    }

    public static void event(int eventId) {
        Log.i("Partytrack", "event " + eventId);
    }
}
