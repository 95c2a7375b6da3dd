/*
 * Gives the "Start" page its fixed welcome sentence, which points to swiping, by passing it to
 * EmptyHintAdapter with the list.
 */
package scl.media.tollwoodWinter2016;

import android.content.Context;

import java.util.List;

//this adapter fills the "Start" page with a short welcome
public class HeaderAdapter extends EmptyHintAdapter {

    public HeaderAdapter (Context context, List<EventItem> objects) {
        super(context, objects, "Willkommen! Wische nach links, um die Veranstaltungen Tag für Tag zu sehen.");
    }
}
