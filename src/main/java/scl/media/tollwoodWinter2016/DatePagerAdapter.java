/*
 * Supplies a ViewPager with a fixed vector of page views and gives each page a title built from
 * MainActivity's shared state. getPageTitle hands off to getDateLabel, which reads static flags,
 * the search query and the shownDates list. From these it picks one of three kinds of title: a
 * single notice title, the "Start" and "Ende" end pages, or a formatted date with a day word.
 */
package scl.media.tollwoodWinter2016;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

//this adapter loads the pages (vector of View objects) with the titles in its top border
public class DatePagerAdapter extends PagerAdapter {
    private Context context;
    private Vector<View> pages;

    public DatePagerAdapter(Context context, Vector<View> pages) {
        this.context = context;
        this.pages = pages;
    }

    // returns the title shown in the top border of the tablayout
    public String getDateLabel(int position) {
        String label;
        // When there is no data, a search or filter finds nothing, or a message is shown, every
        // page is titled "Hinweis".
        if(!MainActivity.noData && !MainActivity.searchEmpty && !MainActivity.filterEmpty && !MainActivity.messageShown) {
            // Without a search or filter the pages run Start, one page per shown date, then Ende.
            // With three dates, pages 0 to 4 give Start, dates 0 to 2, Ende.
            if (position == 0 && MainActivity.searchQuery == "" && !MainActivity.filterActive) {
                label = "Start";
            } else if (position - 1 == MainActivity.shownDates.size() && MainActivity.searchQuery == "" && !MainActivity.filterActive) {
                label = "Ende";
            } else {
                // A search or an active filter drops the Start and Ende pages, so the index is
                // shifted up by one and page 0 maps to the first shown date.
                if (MainActivity.searchQuery != "" || MainActivity.filterActive) {
                    position = position + 1;
                }
                label = MainActivity.shownDates.get(position - 1);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");

                // If parsing throws, the catch leaves the raw shownDates string as the label.
                try {
                    Date date = simpleDateFormat.parse(label);
                    // Dates arrive as dd.MM.yyyy, and cutting the last five characters removes
                    // ".yyyy", leaving dd.MM.
                    label = label.substring(0, label.length() - 5);
                    if (DateUtils.isToday(date.getTime())) {
                        label = "heute " + label;
                    } else if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) {
                        label = "gestern " + label;
                    } else if (DateUtils.isToday(date.getTime() - DateUtils.DAY_IN_MILLIS)) {
                        label = "morgen " + label;
                    } else {
                        SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE", Locale.GERMAN);
                        label = weekdayFormat.format(date) + " " + label;
                    }
                } catch (Exception e) {

                }
            }
        }
        else{
            label="Hinweis";
        }
        return(label);
    }


    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }


    @Override
    public int getCount() {
        return pages.size();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return getDateLabel(position);
    }


    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // The page view itself serves as the key object, which isViewFromObject compares against.
        View view = pages.get(position);
        collection.addView(view);
        ImageView arrow = new ImageView(context);
        arrow.findViewById(R.id.open);
        arrow.setVisibility(View.VISIBLE);
        return view;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
}
