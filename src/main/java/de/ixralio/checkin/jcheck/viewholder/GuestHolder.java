package de.ixralio.checkin.jcheck.viewholder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.activity.MobileCheckinActivity;
import de.ixralio.checkin.jcheck.model.Guest;

/**
 * View holder for a single guest row in a recycler view.
 */
public class GuestHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Guest guest;
    private final Context context;
    private final ImageView statusIcon;
    private final TextView name;
    private final TextView detailText;

    public GuestHolder(Context context, View view) {
        super(view);
        this.context = context;
        statusIcon = view.findViewById(R.id.gst);
        name = view.findViewById(R.id.name);
        detailText = view.findViewById(R.id.pco);
        itemView.setOnClickListener(this);
    }

    public void bindGuest(Guest guest) {
        this.guest = guest;
        String fullName = guest.getFullName(context);
        int iconResource;
        // Only a gst of exactly STATUS_PRESENT shows the allow icon; every other value falls through
        // to the confirmed icon.
        if (guest.getGst() == Guest.STATUS_PRESENT) {
            iconResource = R.mipmap.icon_flat_512_allow;
        } else {
            iconResource = R.mipmap.icon_flat_512_confirmed;
        }
        statusIcon.setImageDrawable(ContextCompat.getDrawable(context, iconResource));
        name.setText(fullName);
        detailText.setText(guest.getPco());
    }

    @Override
    public void onClick(View view) {
        // A click before the first bindGuest finds guest null and is ignored.
        if (this.guest != null) {
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an Activity; the
            // receiving screen reads the guest under the extra key EXTRA_GUEST.
            context.startActivity(new Intent(context, MobileCheckinActivity.class)
                    .putExtra(Guest.EXTRA_GUEST, guest)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
