/*
 * Builds a filter screen in code from MainActivity's four shared filter maps (time, admission,
 * type and location) and writes each checkbox change straight back into them. The fragment turns
 * each map entry into a checkbox titled by its key. Type keys are shown in German through
 * translateToGerman and mapped back through translateToEnglish when written. The static preference
 * lists let the activity's menu check or uncheck every box and map entry at once. onCreate must
 * store the activity context before the fragment is created, because the fragment builds all its
 * preferences from it.
 */
package scl.media.tollwoodWinter2016;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyPreferenceActivity extends AppCompatActivity {

    //list to keep track of all Preferences that are currently active
    public static List<CheckBoxPreference> timePrefs = new ArrayList<CheckBoxPreference>();
    public static List<CheckBoxPreference> typePrefs = new ArrayList<CheckBoxPreference>();
    public static List<CheckBoxPreference> locationPrefs = new ArrayList<CheckBoxPreference>();
    public static List<CheckBoxPreference> admissionPrefs = new ArrayList<CheckBoxPreference>();
    //reference to Activity context;
    private static Context activityContext;

    //convert english name to translated version
    public static String translateToGerman(String x){
        // Each of the nine listed English type keys maps to its German label. Any other input
        // leaves y empty, so the method returns "". The checks are independent ifs on distinct
        // names, so at most one of them matches.
        String y = "";

        if (x.equals ("Food")){
            y = "Essen & Trinken";
        }
        if (x.equals ("Child")){
            y = "Kinderprogramm";
        }
        if (x.equals ("Dance")){
            y = "Tanz";
        }
        if (x.equals ("Info")){
            y = "Allgemeines";
        }
        if (x.equals ("Music")){
            y = "Musik";
        }
        if (x.equals ("Church")){
            y = "Kirche";
        }
        if (x.equals ("Museum")){
            y = "Museum";
        }
        if (x.equals ("Theatre")){
            y = "Theater";
        }
        if (x.equals ("Art")){
            y = "Kunst";
        }
        return y;
    }

    //convert translated type version to english name
    public static String translateToEnglish(String x){
        // The inverse of translateToGerman for the same nine labels, so a type title read back
        // from a checkbox yields its original map key; for example, "Musik" gives "Music".
        // Unlisted titles give "".
        String y = "";

        if (x.equals ("Essen & Trinken")){
            y = "Food";
        }
        if (x.equals ("Kinderprogramm")){
            y = "Child";
        }
        if (x.equals ("Tanz")){
            y = "Dance";
        }
        if (x.equals ("Allgemeines")){
            y = "Info";
        }
        if (x.equals ("Musik")){
            y = "Music";
        }
        if (x.equals ("Kirche")){
            y = "Church";
        }
        if (x.equals ("Museum")){
            y = "Museum";
        }
        if (x.equals ("Theater")){
            y = "Theatre";
        }
        if (x.equals ("Kunst")){
            y = "Art";
        }

        return y;
    }

    //creates Filter Page
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A fragment restored after rotation or a new process is created in super.onCreate, so
        // it must already see this context.
        activityContext = this;
        super.onCreate(savedInstanceState);

        // The up arrow enabled here is handled by the default branch of onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Filtereinstellungen");

        //load Fragment which represents Filter menu
        getFragmentManager().beginTransaction().replace(android.R.id.content, new FilterPreferenceFragment()).commit();
    }

    //creates buttons select all/deselect all
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preference_menu, menu);
        // Returning true lets the inflated select and deselect items appear.
        return true;
    }

    //selects/deselects all filters in each category respectivley
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // setChecked does not call a preference's change listener, so each loop also writes the
        // new value into the matching MainActivity map, keyed by the checkbox title.
        switch (item.getItemId()) {
            case R.id.select:

                for(int i = 0; i < timePrefs.size(); i++){
                    timePrefs.get(i).setChecked(true);
                    MainActivity.timeFilter.put(timePrefs.get(i).getTitle().toString(), true);
                }



                for(int i = 0; i < typePrefs.size(); i++){
                    typePrefs.get(i).setChecked(true);
                    // Type checkboxes carry German titles, so the title is translated back to find
                    // the typeFilter key; a box titled "Tanz" updates "Dance".
                    String translation = translateToEnglish(typePrefs.get(i).getTitle().toString());
                    MainActivity.typeFilter.put(translation, true);
                }

                for(int i = 0; i < locationPrefs.size(); i++){
                    locationPrefs.get(i).setChecked(true);
                    MainActivity.locationFilter.put(locationPrefs.get(i).getTitle().toString(), true);
                }

                for(int i = 0; i < admissionPrefs.size(); i++){
                    admissionPrefs.get(i).setChecked(true);
                    MainActivity.priceFilter.put(admissionPrefs.get(i).getTitle().toString(), true);
                }
                break;

            // Mirrors the select branch, setting every checkbox and every listed map entry to
            // false.
            case R.id.deselect:

                for(int i = 0; i < timePrefs.size(); i++){
                    timePrefs.get(i).setChecked(false);
                    MainActivity.timeFilter.put(timePrefs.get(i).getTitle().toString(), false);
                }

                for(int i = 0; i < typePrefs.size(); i++){
                    typePrefs.get(i).setChecked(false);
                    String translation = translateToEnglish(typePrefs.get(i).getTitle().toString());
                    MainActivity.typeFilter.put(translation, false);
                }


                for(int i = 0; i < locationPrefs.size(); i++){
                    locationPrefs.get(i).setChecked(false);
                    MainActivity.locationFilter.put(locationPrefs.get(i).getTitle().toString(), false);
                }
                for(int i = 0; i < admissionPrefs.size(); i++){
                    admissionPrefs.get(i).setChecked(false);
                    MainActivity.priceFilter.put(admissionPrefs.get(i).getTitle().toString(), false);
                }
                break;

            // Any other item, including the up arrow, starts MainActivity; the return below
            // reports every item as handled.
            default:
                //define the class that you want to navigate back to
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivityForResult(intent, 0);
                break;
        }

        return true;
    }

    //Main Class of Filter
    public static class FilterPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // the lists hold only the checkboxes of the screen built last
            timePrefs.clear();
            typePrefs.clear();
            locationPrefs.clear();
            admissionPrefs.clear();
            // The screen is assembled in code from the stored activity context rather than from a
            // preference resource.
            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activityContext);

            //create set of time filters
            PreferenceCategory timeCategory = new PreferenceCategory(activityContext);
            timeCategory.setTitle("Zeit");
            root.addPreference(timeCategory);

            // One checkbox is made per map entry, in the map's iteration order. Its title is the
            // key and its checked state is the stored value.
            for (Map.Entry<String, Boolean> entry : MainActivity.timeFilter.entrySet()) {
                CheckBoxPreference checkboxPref = new CheckBoxPreference(activityContext);
                checkboxPref.setTitle(entry.getKey());
                checkboxPref.setChecked(entry.getValue());
                timePrefs.add(checkboxPref);
                timeCategory.addPreference(checkboxPref);

                //enables Preference to be clicked
                checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue is turned into a string and parsed back into a Boolean before
                        // it is stored under the title. Returning true lets the checkbox take the
                        // new state.
                        MainActivity.timeFilter.put(preference.getTitle().toString(), Boolean.valueOf(newValue.toString()));
                        return true;
                    }
                });
            }

            //create set of price filters
            PreferenceCategory admissionCategory = new PreferenceCategory(activityContext);
            admissionCategory.setTitle("Eintritt");
            root.addPreference(admissionCategory);
            for (Map.Entry<String, Boolean> entry : MainActivity.priceFilter.entrySet()) {
                CheckBoxPreference checkboxPref = new CheckBoxPreference(activityContext);
                checkboxPref.setTitle(entry.getKey());
                checkboxPref.setChecked(entry.getValue());
                admissionPrefs.add(checkboxPref);
                admissionCategory.addPreference(checkboxPref);

                //enables Preference to be clicked
                checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The admission title is the priceFilter key itself, so the change is
                        // stored under it directly.
                        MainActivity.priceFilter.put(preference.getTitle().toString(), Boolean.valueOf(newValue.toString()));
                        return true;
                    }
                });
            }

            //create set of type filters
            PreferenceCategory typeCategory = new PreferenceCategory(activityContext);
            typeCategory.setTitle("Typ");
            root.addPreference(typeCategory);
            for (Map.Entry<String, Boolean> entry : MainActivity.typeFilter.entrySet()) {
                CheckBoxPreference checkboxPref = new CheckBoxPreference(activityContext);
                // Shown titles are German, so the key must survive a round trip: "Music" appears
                // as "Musik" and is turned back into "Music" when the box changes.
                checkboxPref.setTitle(translateToGerman(entry.getKey()));
                checkboxPref.setChecked(entry.getValue());
                typePrefs.add(checkboxPref);

                //enables Preference to be clicked
                checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The German title is translated back so the change lands on the original
                        // English typeFilter key and not on a new German entry.
                        String translation = translateToEnglish(preference.getTitle().toString());
                        MainActivity.typeFilter.put(translation, Boolean.valueOf(newValue.toString()));
                        return true;
                    }
                });
                typeCategory.addPreference(checkboxPref);
            }

            //create set of location filters
            PreferenceCategory locationCategory = new PreferenceCategory(activityContext);
            locationCategory.setTitle("Ort");
            root.addPreference(locationCategory);
            for (Map.Entry<String, Boolean> entry : MainActivity.locationFilter.entrySet()) {
                CheckBoxPreference checkboxPref = new CheckBoxPreference(activityContext);
                checkboxPref.setTitle(entry.getKey());
                checkboxPref.setChecked(entry.getValue());
                locationPrefs.add(checkboxPref);
                locationCategory.addPreference(checkboxPref);

                //enables Preference to be clicked
                checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Location titles are the raw locationFilter keys, so the change is stored
                        // under the title as it is.
                        MainActivity.locationFilter.put(preference.getTitle().toString(), Boolean.valueOf(newValue.toString()));
                        return true;
                    }
                });
            }

            // Installs the assembled root, with its four categories, as the fragment's screen.
            setPreferenceScreen(root);
        }
    }
}
