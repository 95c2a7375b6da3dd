/*
 * Receives search intents and stores the lowercased query in MainActivity's shared searchQuery,
 * then opens MainActivity and closes itself. The options menu ties the search widget to this
 * activity's searchable configuration. onNewIntent sends a search delivered to an already running
 * instance through the same handling.
 */
package scl.media.tollwoodWinter2016;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.SearchView;

public class SearchResultsActivity extends Activity {

    //stores the query string and returns to the main page
    private void handleSearchIntent(Intent intent) {
        // Intents other than ACTION_SEARCH are ignored, and the activity stays open.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // The query is kept lowercase, so "Musik" is stored as "musik".
            MainActivity.searchQuery = intent.getStringExtra(SearchManager.QUERY).toLowerCase();
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleSearchIntent(getIntent());
    }

    //creates the search action widget
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this search rather than the intent that
        // first started the activity.
        setIntent(intent);
        handleSearchIntent(intent);
    }

}
