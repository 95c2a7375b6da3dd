/*
 * Builds one list row per EventItem for a day's page, reusing the recycled convertView when there
 * is one. Each call first resets the row to a closed state, with details hidden and pulled up and
 * the arrow unrotated, because a recycled row may still be open from another event. Items titled
 * "ad" become an inert placeholder row. Every other item gets its texts and a click listener that
 * turns the arrow and starts a BottomMarginAnimation on the details.
 */
package scl.media.tollwoodWinter2016;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

//this adapter shows the events of one day, one row each
//tapping a row opens or closes its details
public class EventListAdapter extends ArrayAdapter<EventItem> {

    /**
     * Only used in the placeholder text: passing "install" gives the row "Anzeige (install)".
     */
    private String buttonType;

    public EventListAdapter (Context context, List<EventItem> objects, String buttonType) {
        // Resource 0 is passed because getView always inflates R.layout.event_item itself, so
        // ArrayAdapter's own view creation is never reached.
        super(context, 0, objects);
        this.buttonType=buttonType;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent){
        View eventView = convertView;
        if (eventView == null) {
            // The row is not attached here (false) because the ListView adds it itself; parent is
            // passed only so the layout params fit it.
            eventView = LayoutInflater.from(getContext()).inflate(R.layout.event_item, parent, false);
        }
        EventItem event = getItem(position);
        TextView name = (TextView) eventView.findViewById(R.id.name);
        TextView time = (TextView) eventView.findViewById(R.id.time);
        TextView location = (TextView) eventView.findViewById(R.id.location);
        TextView entrance = (TextView) eventView.findViewById(R.id.entrance);
        final TextView details = (TextView) eventView.findViewById(R.id.details);
        final ImageView arrow = (ImageView) eventView.findViewById(R.id.open);

        // The details start closed, pulled up by their own height, so that opening slides them down.
        details.setVisibility(View.GONE);
        // measure(0, 0) uses unspecified specs, so the measured height is the view's natural
        // height; the negative bottom margin of that height hides it above its slot, and the cast
        // needs the details' parent to be a LinearLayout.
        details.measure(0, 0);
        ((LinearLayout.LayoutParams) details.getLayoutParams()).bottomMargin = -details.getMeasuredHeight();
        // Resetting here matters for recycled rows, which could still show the arrow at 180 from
        // an opened event.
        arrow.setRotation(0);

        // Exact, case-sensitive match: only the title "ad" gives the placeholder row.
        if (event.title.equals("ad")) {
            // Ad services are not rebuilt: the row is a plain placeholder naming the kind of ad.
            name.setText("Anzeige (" + buttonType + ")");
            time.setText("");
            location.setText("");
            entrance.setText("");
            arrow.setVisibility(View.INVISIBLE);
            // Clearing the listener keeps a recycled event row from toggling details on a
            // placeholder.
            eventView.setOnClickListener(null);
        } else {
            name.setText(event.title);
            time.setText(event.startTime + " - " + event.endTime + " Uhr");
            location.setText(event.location);
            // For example, entrance 0 shows "Eintritt frei" and entrance 8 shows "Eintritt: 8 €".
            entrance.setText(event.entrance == 0 ? "Eintritt frei" : "Eintritt: " + event.entrance + " €");
            details.setText(event.description);
            arrow.setVisibility(View.VISIBLE);
            eventView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arrow is set from the visibility before the animation starts: visible
                    // details are about to close, so the arrow goes to 0; hidden ones are about to
                    // open, so it goes to 180.
                    arrow.setRotation(details.getVisibility() == View.VISIBLE ? 0 : 180);
                    // details and arrow are final locals of this getView call, so each listener
                    // acts on its own row's views even after recycling.
                    details.startAnimation(new BottomMarginAnimation(details, 300));
                }
            });
        }
        return(eventView);
    }
}
