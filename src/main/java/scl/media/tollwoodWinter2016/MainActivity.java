/*
 * Shows events in a swipeable pager with one list page per date. The data comes from a cached
 * preference string, or else from a LoginTask fetch. It is parsed from concatenated JSON objects
 * into EventItems and narrowed either by a text search or by the filter maps. loadEvents is the
 * one entry point, called from onCreate, onRestart and clearSearch. It always ends in buildPages
 * or showMessage, and each of those replaces the content view and the pager adapter. The public
 * static flags, filters and query are state shared across builds and activities (MyBuyActivity
 * sets purchased), and updateMenuItems turns them into menu visibility.
 */
package scl.media.tollwoodWinter2016;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate before anything is built; every ListView and adapter made
     * here uses it.
     */
    private static Context appContext;

    /**
     * Holds each date page's date in pager order. An index here equals the pager position when
     * there is no header page, and is one less when there is.
     */
    public static List<String> shownDates = new ArrayList<>();

    public static ViewPager viewPager;
    public DatePagerAdapter pagerAdapter;
    public MenuItem searchItem;
    public MenuItem preferencesItem;
    public MenuItem buyItem;

    /**
     * The empty literal means no search. A non-empty value makes buildPages show search results
     * with a titled bar and an up arrow instead of the filtered pages.
     */
    public static String searchQuery = "";

    /**
     * Set at every build; onRestart compares it with today to decide whether to jump back to
     * today's page.
     */
    public static Date lastRefreshDate = new Date();

    /**
     * Pager position opened after a build; it keeps its old value when no page is dated today or
     * autoScroll is off.
     */
    public int todayPosition = 0;

    public boolean autoScroll = true;

    /**
     * Set by applyFilters only when the filters removed at least one event; filters that hide
     * nothing count as inactive.
     */
    public static boolean filterActive = false;

    public static boolean noData = false;

    public static boolean searchEmpty = false;

    public static boolean filterEmpty = false;

    public static boolean purchased = false;

    /**
     * Set by showMessage and cleared after a successful build; while true, updateMenuItems hides
     * the menu unless a filter is active.
     */
    public static boolean messageShown = false;

    /**
     * Keys are event type strings; only an explicit false hides an event, so missing keys let
     * everything through.
     */
    public static Map<String, Boolean> typeFilter = new HashMap<>();

    public static Map<String, Boolean> locationFilter = new HashMap<>();

    /**
     * matchesFilters reads these two keys by their exact text and unboxes the result, so both must
     * stay present. Both start true, so nothing is hidden at first.
     */
    public static Map<String, Boolean> timeFilter = new HashMap<String, Boolean>() {{
        put("zukünftige Veranstaltungen", true);
        put("vergangene Veranstaltungen", true);
    }};

    public static Map<String, Boolean> priceFilter = new HashMap<String, Boolean>() {{
        put("kostenlos", true);
        put("kostenpflichtig", true);
    }};

    /**
     * The full parsed list. When it is non-empty, loadEvents reuses it without reading the cache.
     */
    public List<EventItem> events = new ArrayList<>();

    /**
     * Views handed to DatePagerAdapter; their order is the pager order.
     */
    public Vector<View> pages = new Vector<>();

    /**
     * Rebuilds the whole pager from events. In plain browsing the pages are header, one per date,
     * footer. Example: dates A, A, B give [header, A with 2 events, B with 1, footer], with A at
     * position 1. Search mode drops the header and footer, so A is at 0. Only adjacent events with
     * equal dates share a page; nothing is sorted here.
     */
    public void buildPages() {
        setContentView(R.layout.activity_main);
        getSupportActionBar().setElevation(0);

        int adOffset = 0;
        ListView listView;
        int pageIndex = -1;

        lastRefreshDate = new Date();

        List<EventItem> eventsSorted = new ArrayList<>();
        List<EventItem> section = new ArrayList<>();

        // Clears the results of the previous build so the flags describe only this one.
        shownDates.clear();
        pages.clear();
        searchEmpty = false;
        filterEmpty = false;
        noData = false;

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        if (events.isEmpty()) {
            noData = true;
            showMessage("Es konnten keine Einträge abgerufen werden. Bitte aktiviere deine Internetverbindung und starte die App neu. Sollte das Problem weiterhin auftreten, versuch es bitte später noch einmal.");
        } else {
            // Search mode ignores all filter maps.
            if (searchQuery != "") {
                eventsSorted = filterBySearch(events);

                getSupportActionBar().setTitle("Suche: " + searchQuery);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                if (eventsSorted.isEmpty()) {
                    searchEmpty = true;
                    showMessage("Es wurden leider keine Veranstaltungen gefunden, die deiner Suche entsprechen.");
                    // Returns with the message page in place; messageShown stays true so the menu
                    // is hidden.
                    return;
                }
            } else {
                eventsSorted = applyFilters(events);

                // Relies on applyFilters just above having set filterActive for this build. The
                // header page exists only when no filter removes events, and it takes pager
                // position 0.
                if (!filterActive) {
                    listView = new ListView(appContext);
                    listView.setDividerHeight(0);
                    EventItem headerItem = new EventItem("0", "", "", "", "0", "", "", "0.0", "0.0", "first", "", "");
                    List<EventItem> headerList = new ArrayList<>();
                    headerList.add(headerItem);
                    HeaderAdapter headerAdapter = new HeaderAdapter(appContext, headerList);
                    listView.setAdapter(headerAdapter);
                    pages.add(listView);
                    pageIndex = 0;
                }

                // showMessage clears pages, so the header page built above is dropped again.
                if (eventsSorted.isEmpty()) {
                    filterEmpty = true;
                    showMessage("Es wurden leider keine Veranstaltungen gefunden, die deinen Filtereinstellungen entsprechen.");
                    return;
                }
            }

            EventListAdapter eventListAdapter;

            Random random = new Random();

            for (int n = 0; n < eventsSorted.size(); n++) {
                // A page starts at the first event and whenever the date differs from the previous
                // event's date.
                if (shownDates.isEmpty() || !shownDates.get(shownDates.size() - 1).equals(eventsSorted.get(n).date)) {
                    // a new date starts a new page; the ad offset is chosen randomly per page
                    adOffset = random.nextInt(5) + 1;

                    pageIndex++;
                    shownDates.add(eventsSorted.get(n).date);

                    String sDate = eventsSorted.get(n).date;
                    DateFormat format = new SimpleDateFormat("dd.MM.yyyy");

                    try {
                        Date date = format.parse(sDate);

                        // Only today's date moves todayPosition; an unparsable date is skipped
                        // silently.
                        if (DateUtils.isToday(date.getTime()) && autoScroll) {
                            todayPosition = pageIndex;
                        }
                    } catch (Exception e) {
                    }

                    // At n == 0 the section is still empty, so no page is made. Later, the
                    // finished section of the previous date is turned into a page here.
                    if (n > 0) {
                        listView = new ListView(appContext);

                        String buttonType;

                        // Depends on how many pages exist. With a header, the first date page is
                        // made when pages.size() is 1 and gets "install", the next gets "content",
                        // and so on. Without a header the sequence starts with "content".
                        if (pages.size() % 2 == 0)
                            buttonType = "content";
                        else
                            buttonType = "install";

                        eventListAdapter = new EventListAdapter(appContext, section, buttonType);
                        // A fresh list, so the adapter just created keeps the old section to
                        // itself.
                        section = new ArrayList<>();

                        listView.setAdapter(eventListAdapter);

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            listView.setNestedScrollingEnabled(true);
                        }

                        pages.add(listView);
                    }
                    section.add(eventsSorted.get(n));
                } else {
                    // every 8 entries an ad placeholder is inserted unless the extension was bought
                    if ((section.size() - adOffset) % 8 == 0 && !purchased)
                        section.add(new EventItem("-1", "", "", "", "0", "", "", "0.0", "0.0", "ad", "", ""));

                    section.add(eventsSorted.get(n));
                }
            }

            // The loop only flushes a section when the date changes, so the last date's section
            // becomes a page here. It is never empty, because eventsSorted was not empty.
            listView = new ListView(appContext);

            String buttonType;

            if (pages.size() % 2 == 0)
                buttonType = "content";
            else
                buttonType = "install";

            eventListAdapter = new EventListAdapter(appContext, section, buttonType);

            listView.setAdapter(eventListAdapter);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listView.setNestedScrollingEnabled(true);
            }

            pages.add(listView);

            if (searchQuery == "" && !filterActive) {
                listView = new ListView(appContext);
                listView.setDividerHeight(0);
                EventItem footerItem = new EventItem("1", "", "", "", "0", "", "", "1.1", "1.1", "last", "", "");
                List<EventItem> footerList = new ArrayList<>();
                footerList.add(footerItem);
                FooterAdapter footerAdapter = new FooterAdapter(appContext, footerList);
                listView.setAdapter(footerAdapter);
                pages.add(listView);
            }

            // Cleared before updateMenuItems so the menu comes back after an earlier message.
            messageShown = false;

            updateMenuItems();

            viewPager = (ViewPager) findViewById(R.id.viewpager);
            pagerAdapter = new DatePagerAdapter(appContext, pages);
            viewPager.setAdapter(pagerAdapter);

            viewPager.setCurrentItem(todayPosition);
        }
    }

    /**
     * Splits on every '}' and appends the brace again, so each piece must be one flat JSON object.
     * Example: `{"id":"1",…}{"id":"2",…}` gives two pieces. The first bad piece or missing key
     * throws; the loop stops and returns the events parsed so far.
     */
    public List<EventItem> parseEvents(String data) {
        List<EventItem> eventsParsed = new ArrayList<>();
        try {
            // the data is a sequence of JSON objects, split into single objects
            String[] eventStrings = data.split("\\}");
            for (int i = 0; i < eventStrings.length; i++) {
                eventStrings[i] = eventStrings[i] + "}";
                JSONObject jObject = new JSONObject(eventStrings[i]);
                eventsParsed.add(i, new EventItem(jObject.getString("id"), jObject.getString("date"), jObject.getString("startTime"), jObject.getString("endTime"), jObject.getString("entrance"), jObject.getString("description"), jObject.getString("location"), jObject.getString("longitude"), jObject.getString("latitude"), jObject.getString("name"), jObject.getString("link"), jObject.getString("type")));
            }
        } catch (JSONException e) {
            Log.e("log_tag", "Error parsing data " + e.toString());
        }

        return eventsParsed;
    }

    /**
     * An event passes only when all four checks pass. Start time and date are joined as "HH:mm
     * dd.MM.yyyy" and compared with now to pick the past or future key. If parsing fails,
     * timeMatches stays true. An entrance of 0 uses the free key; any other value uses the paid
     * key.
     */
    public boolean matchesFilters(EventItem event) {
        String type = event.type;
        String location = event.location;
        String startTime = event.startTime;
        String date = event.date;
        int entrance = event.entrance;
        boolean typeMatches = true;
        boolean locationMatches = true;
        boolean timeMatches = true;
        boolean priceMatches = true;

        // an event without type or location has no checkbox, so no filter hides it
        typeMatches = !Boolean.FALSE.equals(typeFilter.get(type));
        locationMatches = !Boolean.FALSE.equals(locationFilter.get(location));

        SimpleDateFormat format = new SimpleDateFormat("HH:mm dd.MM.yyyy");

        try {
            Date eventDate = format.parse(startTime + " " + date);

            if (eventDate.before(new Date())) {
                timeMatches = timeFilter.get("vergangene Veranstaltungen");
            } else {
                timeMatches = timeFilter.get("zukünftige Veranstaltungen");
            }
        } catch (Exception e) {
        }

        if (entrance == 0) {
            priceMatches = priceFilter.get("kostenlos");
        } else {
            priceMatches = priceFilter.get("kostenpflichtig");
        }

        return typeMatches && locationMatches && timeMatches && priceMatches;
    }

    public List<EventItem> filterBySearch(List<EventItem> eventsParsed) {
        List<EventItem> eventsFiltered = new ArrayList<>();

        for (int i = 0; i < eventsParsed.size(); i++) {
            if (matchesSearch(eventsParsed.get(i))) {
                eventsFiltered.add(eventsParsed.get(i));
            }
        }

        return eventsFiltered;
    }

    /**
     * Keeps the input order. It also updates filterActive and, once the menu exists, the settings
     * icon; buildPages depends on that side effect.
     */
    public List<EventItem> applyFilters(List<EventItem> eventsParsed) {
        List<EventItem> eventsFiltered = new ArrayList<>();

        for (int i = 0; i < eventsParsed.size(); i++) {
            if (matchesFilters(eventsParsed.get(i))) {
                eventsFiltered.add(eventsParsed.get(i));
            }
        }

        if (eventsParsed.size() == eventsFiltered.size()) {
            filterActive = false;
            if (preferencesItem != null) {
                preferencesItem.setIcon(R.drawable.settings);
            }
        } else {
            filterActive = true;
            if (preferencesItem != null) {
                preferencesItem.setIcon(R.drawable.settings_activated);
            }
        }

        return eventsFiltered;
    }

    /**
     * Substring match on the lower-cased title, description or location against the trimmed query.
     */
    public boolean matchesSearch(EventItem event) {
        String title = event.title.toLowerCase();
        String description = event.description.toLowerCase();
        String location = event.location.toLowerCase();

        return title.contains(searchQuery.trim()) || description.contains(searchQuery.trim()) || location.contains(searchQuery.trim());
    }

    /**
     * Reached through the up arrow. Clearing the query before loadEvents makes the rebuild use the
     * filtered browse layout again.
     */
    public void clearSearch() {
        searchQuery = "";

        getSupportActionBar().setTitle(R.string.app_name);

        loadEvents();
    }

    public void fetchEvents() {
        LoginTask loginTask = new LoginTask(this);
        loginTask.execute(new String[0]);
    }

    /**
     * Stores the raw string with a synchronous commit before parsing, so later loadEvents calls
     * find it under "data" and skip the fetch.
     */
    public void saveData(String data) {
        SharedPreferences preferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        preferencesEditor.putString("data", data);
        preferencesEditor.commit();

        events = parseEvents(data);

        buildPages();
    }

    /**
     * Sets messageShown before updateMenuItems so the menu is hidden. It then swaps in a one-page
     * pager whose single placeholder item carries the message through EmptyHintAdapter.
     */
    public void showMessage(String message) {
        messageShown = true;
        updateMenuItems();

        setContentView(R.layout.activity_main);
        getSupportActionBar().setElevation(0);

        pages.clear();

        ListView listView = new ListView(appContext);
        listView.setDividerHeight(0);
        EventItem headerItem = new EventItem("0", "", "", "", "0", "", "", "0.0", "0.0", "first", "", "");
        List<EventItem> headerList = new ArrayList<>();
        headerList.add(headerItem);
        EmptyHintAdapter headerAdapter = new EmptyHintAdapter(appContext, headerList, message);
        listView.setAdapter(headerAdapter);
        pages.add(listView);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new DatePagerAdapter(appContext, pages);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * A connection still being set up also counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Checks sources in order: the events in memory, then the cached "data" string, then a network
     * fetch. Once a cache exists, this method never fetches again. Without the purchase flag and
     * offline, a message replaces even cached data. A purchased user can browse the cache offline.
     */
    public void loadEvents() {

        Boolean internet = isOnline();

        SharedPreferences preferences = getSharedPreferences("data", Context.MODE_PRIVATE);

        // Copies the stored "bought" flag into purchased; it is never reset to false here.
        if (!purchased && preferences.contains("bought") && preferences.getBoolean("bought", true)) {
            purchased = true;
        }

        if (!events.isEmpty()) {
            if (!purchased && !internet) {
                showMessage("Es konnten keine Einträge abgerufen werden. Bitte aktiviere deine Internetverbindung und starte die App neu. Sollte das Problem weiterhin auftreten, versuch es bitte später noch einmal.");
            } else {
                buildPages();
            }
        } else if (preferences.contains("data")) {
            String data = preferences.getString("data", "data");

            events = parseEvents(data);

            if (!purchased && !internet) {
                showMessage("Es konnten keine Einträge abgerufen werden. Bitte aktiviere deine Internetverbindung und starte die App neu. Sollte das Problem weiterhin auftreten, versuch es bitte später noch einmal.");
            } else {
                buildPages();
            }
        } else if (internet) {
            fetchEvents();
        } else {
            showMessage("Es konnten keine Einträge abgerufen werden. Bitte aktiviere deine Internetverbindung und starte die App neu. Sollte das Problem weiterhin auftreten, versuch es bitte später noch einmal.");
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored all three items. The purchase state sets
     * the base visibility, and then one override applies in priority order. An active filter keeps
     * search and settings visible, even when the filtered result is empty and a message shows.
     * Otherwise a message hides everything, and otherwise search mode hides search and settings.
     */
    public void updateMenuItems() {
        if (buyItem != null && searchItem != null && preferencesItem != null) {
            preferencesItem.setIcon(R.drawable.settings);
            searchItem.setVisible(true);

            if (purchased) {
                buyItem.setVisible(false);
                preferencesItem.setVisible(true);
            } else {
                buyItem.setVisible(true);
                preferencesItem.setVisible(false);
            }

            if (filterActive) {
                searchItem.setVisible(true);
                preferencesItem.setVisible(true);
                preferencesItem.setIcon(R.drawable.settings_activated);
            } else if (messageShown) {
                searchItem.setVisible(false);
                preferencesItem.setVisible(false);
                buyItem.setVisible(false);
            } else if (searchQuery != "") {
                searchItem.setVisible(false);
                preferencesItem.setVisible(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before loadEvents, because building pages creates views from appContext.
        appContext = this;

        loadEvents();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        searchItem = menu.findItem(R.id.search);
        preferencesItem = menu.findItem(R.id.preferences);
        buyItem = menu.findItem(R.id.buy);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        updateMenuItems();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow only shows in search mode, so home means leaving the search.
                clearSearch();
                return true;
            case R.id.preferences:
                Intent intentPreferences = new Intent(this, MyPreferenceActivity.class);
                startActivity(intentPreferences);
                return true;
            case R.id.buy:
                Intent intentBuy = new Intent(this, MyBuyActivity.class);
                startActivity(intentBuy);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        searchQuery = "";
        getSupportActionBar().setTitle(R.string.app_name);

        // before the first answer there is no pager yet
        if (viewPager != null) {
            todayPosition = viewPager.getCurrentItem();
        }

        try {
            if(DateUtils.isToday(lastRefreshDate.getTime())) {
                autoScroll = false;
            } else {
                autoScroll = true;
            }
        } catch(Exception e) {
        }

        loadEvents();
    }
}
