package de.ixralio.checkin.jcheck.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.model.Guest;

public class SearchResultsAdapter extends SimpleCursorAdapter {


	public SearchResultsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	/**
	 * The cursor must provide pta, pfn, pln, pco and gst; a missing column gives index -1 from
	 * getColumnIndex.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Get references to views in the inflated view
		ImageView status = view.findViewById(R.id.gst);
		TextView name = view.findViewById(R.id.name);
		TextView company = view.findViewById(R.id.pco);

		// Get data from the cursor
		String pta = cursor.getString(cursor.getColumnIndex("pta"));
		String pfn = cursor.getString(cursor.getColumnIndex("pfn"));
		String pln = cursor.getString(cursor.getColumnIndex("pln"));
		String pco = cursor.getString(cursor.getColumnIndex("pco"));
		String gst = cursor.getString(cursor.getColumnIndex("gst"));

		// The guest_name format receives pfn first, then pln.
		String fullName = String.format(context.getString(R.string.guest_name), pfn, pln);

		// pta and a space are prepended only when pta is non-empty.
		if (pta != null && !pta.isEmpty()) {
			fullName = pta + " " + fullName;
		}

		final Drawable iconDrawable;
		// gst must parse as an integer; null or non-numeric text throws NumberFormatException.
		// Only STATUS_PRESENT shows the allow icon, every other value the confirmed icon.
		if (Integer.parseInt(gst) == Guest.STATUS_PRESENT) {
			iconDrawable = ContextCompat.getDrawable(context, R.mipmap.icon_flat_512_allow);
		} else {
			iconDrawable = ContextCompat.getDrawable(context, R.mipmap.icon_flat_512_confirmed);
		}

		// Populate the data into the template view using the data object
		status.setImageDrawable(iconDrawable);
		name.setText(fullName);
		company.setText(pco);
	}
}
