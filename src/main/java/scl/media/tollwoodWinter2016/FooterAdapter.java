/*
 * Gives the "Ende" page its fixed closing sentence by passing it to EmptyHintAdapter, together
 * with the list of events.
 */
package scl.media.tollwoodWinter2016;

import android.content.Context;

import java.util.List;

//this adapter fills the "Ende" page with a short closing line
public class FooterAdapter extends EmptyHintAdapter {

    public FooterAdapter (Context context, List<EventItem> objects) {
        super(context, objects, "Das war das ganze Programm. Bis zum nächsten Mal!");
    }
}
