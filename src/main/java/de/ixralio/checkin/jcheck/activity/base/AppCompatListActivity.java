/*
 * Base for list screens that lazily finds the fast-scroll list view (android.R.id.list) and sets
 * guest adapters on it.
 */
package de.ixralio.checkin.jcheck.activity.base;

import androidx.recyclerview.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import de.ixralio.checkin.jcheck.viewholder.GuestHolder;

public abstract class AppCompatListActivity extends BaseActivity {

	private FastScrollRecyclerView recyclerView;

	/**
	 * Call after setContentView; an earlier lookup returns null.
	 */
	protected RecyclerView getRecyclerView() {
		if (recyclerView == null) {
			recyclerView = this.findViewById(android.R.id.list);
		}
		return recyclerView;
	}

	protected void setListAdapter(RecyclerView.Adapter<GuestHolder> adapter) {
		getRecyclerView().setAdapter(adapter);
	}

}
