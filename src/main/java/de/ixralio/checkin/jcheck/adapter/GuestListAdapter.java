/*
 * Binds a guest list into RecyclerView rows inflated from a layout chosen by the caller, with each
 * row held by a GuestHolder, and supplies fast-scroll section labels from each guest's pln.
 * Fast-scroll start and stop each show a long toast.
 */
package de.ixralio.checkin.jcheck.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import de.ixralio.checkin.jcheck.model.Guest;
import de.ixralio.checkin.jcheck.viewholder.GuestHolder;

import java.util.List;

public class GuestListAdapter extends RecyclerView.Adapter<GuestHolder> implements FastScrollRecyclerView.SectionedAdapter, OnFastScrollStateChangeListener{

	/**
	 * Held by reference, not copied; a caller that changes the list must notify the adapter
	 * itself.
	 */
	private final List<Guest> guests;
	private final Context context;

	private final int itemResource;

	public GuestListAdapter(Context context, int itemResource, List<Guest> guests) {
		this.guests = guests;
		this.context = context;
		this.itemResource = itemResource;
	}

	@Override
	public GuestHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row view itself; the parent is
		// passed only for its layout params.
		View v = LayoutInflater.from(parent.getContext()).inflate(itemResource, parent, false);
		return new GuestHolder(context, v);
	}


	@Override
	public void onBindViewHolder(GuestHolder holder, int position) {
		// position indexes guests directly, so the list order is the display order.
		holder.bindGuest(guests.get(position));
	}

	@Override
	public String getSectionName(int position) {
		// The fast-scroll label is the first character of pln. A null guest or a missing or empty
		// pln gives an empty label.
		Guest guest = guests.get(position);
		if (guest == null || guest.getPln() == null || guest.getPln().isEmpty()) {
			return "";
		}
		return guest.getPln().substring(0, 1);
	}

	@Override
	public int getItemCount() {
		return guests.size();
	}

	@Override
	public void onFastScrollStart() {
		Toast.makeText(context, "onFastScrollStart", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onFastScrollStop() {
		Toast.makeText(context, "onFastScrollStop", Toast.LENGTH_LONG).show();
	}
}
