/*
 * Shows guests in a vertical RecyclerView in one of two modes, fixed in onCreate by the launching
 * intent: all guests, optionally filtered by search text, or only the escorts of one parent guest.
 * Every load goes through loadList. That method is triggered by onResume, by pull-to-refresh, and
 * by each submit or change of the search text. It picks the query, replaces the adapter, writes
 * the shown and present counts into the action bar subtitle, and stops the refresh spinner. The
 * floating button opens AddGuestActivity with the escort flag and the current parent id.
 */
package de.ixralio.checkin.jcheck.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.activity.base.AppCompatListActivity;
import de.ixralio.checkin.jcheck.adapter.GuestListAdapter;
import de.ixralio.checkin.jcheck.application.JcheckApp;
import de.ixralio.checkin.jcheck.model.Guest;

import java.util.List;

public class GuestListActivity extends AppCompatListActivity {

    /**
     * Intent extra keys. They are read here from the launching intent and also sent to
     * AddGuestActivity by the floating button.
     */
    public static String PARENT_ID = "parentId";
    public static String SHOW_ESCORTS = "showEscorts";

    private MenuItem searchMenuItem;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * 0 selects list mode. A positive value is the parent guest whose escorts are listed, and in
     * that mode any search filter is ignored.
     */
    private int guestId = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_list);
        setTitle(R.string.menuGuestList);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        // The search view is collapsed before the reload because the reload runs without a filter.
        // Otherwise a stale query would stay on screen over the full list.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            searchMenuItem.collapseActionView();
            loadList();
        });

        getRecyclerView().setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        getRecyclerView().setLayoutManager(layoutManager);

        final FloatingActionButton fab = findViewById(R.id.fab);
        // guestId is read when the button is clicked, not when the listener is created, so it
        // carries the value set at the end of onCreate. Outside escort mode it is 0.
        fab.setOnClickListener(view -> {
            startActivity(new Intent(getApplicationContext(), AddGuestActivity.class)
                    .putExtra(SHOW_ESCORTS, true)
                    .putExtra(PARENT_ID, guestId));
        });

        Intent i = getIntent();
        // guestId changes only when SHOW_ESCORTS is present and true. If PARENT_ID is missing it
        // defaults to 0, which leaves list mode in place. This runs before onResume, so the first
        // load already uses the right mode.
        if(i.hasExtra(SHOW_ESCORTS) && i.getBooleanExtra(SHOW_ESCORTS, false)) {
               guestId = i.getIntExtra(PARENT_ID, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadList();
    }

    private void loadList() {
        loadList(null);
    }

    /**
     * Escort mode wins over any filter. Otherwise a null or empty filter loads the full list. For
     * example, guestId 5 with filter "ab" gives getEscorts(5), while guestId 0 with "ab" gives
     * findGuest("ab", searchCompany flag).
     */
    private void loadList(String filter) {
        List<Guest> result;
        if(guestId > 0) {
            result = Guest.getEscorts(guestId);
        } else {
            if (filter == null || filter.isEmpty()) {
                result = Guest.getList();
            } else {
                result = Guest.findGuest(filter, settings.getSearchCompany());
            }
        }
        setListAdapter(new GuestListAdapter(getApplicationContext(), R.layout.search_list_item, result));
        // The total counts every guest row with gst = 1, whatever the mode or filter. For example,
        // 12 rows shown and 40 such rows give a subtitle formatted with 12 and 40.
        long total = Guest.count(Guest.class, "gst = 1", null);
        if (getSupportActionBar() != null && result != null) {
            getSupportActionBar().setSubtitle(String.format(getString(R.string.num_records_with_present),
                    result.size(), total));
        }
        // Ends the indicator started by a pull gesture. Loads from the other callers reach this
        // same call.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.guestlist_menu, menu);
        searchMenuItem = menu.findItem(R.id.menuSearch);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    loadList(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every keystroke reloads. Clearing the field passes an empty string, which
                    // brings back the full list.
                    loadList(newText);
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuSync:
                JcheckApp app = (JcheckApp) getApplication();
                app.menuSync();
                break;
            case R.id.menuGuestStatus:
                startActivity(new Intent(getApplicationContext(), StatustActivity.class));
                break;
        }
        // Returns true for every item, handled or not, so no selection is passed on to the
        // superclass.
        return true;
    }
}
