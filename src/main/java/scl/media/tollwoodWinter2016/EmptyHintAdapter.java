/*
 * Fills a list with one full-height message view for each item position it is given, whatever the
 * items are, using the hint text passed at construction.
 */
package scl.media.tollwoodWinter2016;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

//this adapter is used if there are no events to show
//it displays a large explanatory message
public class EmptyHintAdapter extends ArrayAdapter<EventItem> {

    private String hintText;

    public EmptyHintAdapter (Context context, List<EventItem> objects, String hintText) {
        super(context, 0, objects);
        this.hintText=hintText;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent){
        View eventView = convertView;
        TextView hint;
        // The text and minimum height are set only when a new view is inflated. Matching the
        // parent's height makes the message fill the list.
        if (eventView == null) {
            eventView = LayoutInflater.from(getContext()).inflate(R.layout.noitem, parent, false);
            hint = (TextView) eventView.findViewById(R.id.hint);
            hint.setText(hintText);
            eventView.setMinimumHeight(parent.getHeight());
        }
        return(eventView);
    }
}
