/*
 * Shows guest counts: all rows, rows with gid = 0 under the "new" label, and rows with gst = 1
 * under the "present" label. Each count is a separate query, run once in onCreate, so the figures
 * stay fixed until the activity is recreated. The action bar subtitle shows the event title. In
 * debug mode, the event name and id lines are also made visible.
 */
package de.ixralio.checkin.jcheck.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.activity.base.BaseActivity;
import de.ixralio.checkin.jcheck.model.Guest;

public class StatustActivity extends BaseActivity {

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        setTitle(R.string.menuGuestStatus);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(settings.getEventTitle());
        }

        TextView textViewTotal = findViewById(R.id.guestTotal);
        TextView textViewNew = findViewById(R.id.guestNew);
        TextView textViewPresent = findViewById(R.id.guestPresent);
        TextView eventName = findViewById(R.id.eventName);
        TextView eventId = findViewById(R.id.eventId);

        if (settings.getDebug()) {
            eventName.setVisibility(View.VISIBLE);
            eventName.setText(String.format(getString(R.string.event_name), settings.getEventTitle()));
            eventId.setVisibility(View.VISIBLE);
            eventId.setText(String.format(getString(R.string.event_id), settings.getEventId()));
        }

        long total = Guest.count(Guest.class);
        long _new = Guest.count(Guest.class, "gid = 0", null);
        long present = Guest.count(Guest.class, "gst = 1", null);

        textViewTotal.setText(String.format(getString(R.string.num_records_total), total));
        textViewNew.setText(String.format(getString(R.string.num_records_new), _new));
        textViewPresent.setText(String.format(getString(R.string.num_records_present), present));
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home item acts. The method returns true for every item, so no selection reaches
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
