/*
 * Publishes two launcher shortcuts, for the guest list and add-guest screens, on Android 7.1 and
 * later, where ShortcutManager exists. updateShortcuts disables both ids, then replaces the
 * dynamic set with freshly built ShortcutInfo objects labelled from string resources. On older
 * releases, or when no ShortcutManager is available, both public methods return without doing
 * anything.
 */
package de.ixralio.checkin.jcheck.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.activity.AddGuestActivity;
import de.ixralio.checkin.jcheck.activity.GuestListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortcutHelper {

    private static final String SHORTCUT_ADDGUEST = "addguest";
    private static final String SHORTCUT_GUESTLIST = "guestlist";

    public static void updateShortcuts(Context context) {
        // ShortcutManager was added in API level 25 (N_MR1); below it shortcuts are skipped
        // silently.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        if (sm == null) {
            return;
        }

        List<String> ids = getShortcutIdList();
        disableShortcuts(context, ids);

        ShortcutInfo guestlist = new ShortcutInfo.Builder(context, SHORTCUT_GUESTLIST)
                .setShortLabel(context.getString(R.string.menuGuestList))
                .setLongLabel(context.getString(R.string.menuGuestList))
                .setIcon(Icon.createWithResource(context, R.mipmap.ic_guestlist_dark))
                .setIntent(new Intent(context, GuestListActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                .build();

        ShortcutInfo addguest = new ShortcutInfo.Builder(context, SHORTCUT_ADDGUEST)
                .setShortLabel(context.getString(R.string.menuAdd))
                .setLongLabel(context.getString(R.string.menuAdd))
                .setIcon(Icon.createWithResource(context, R.mipmap.ic_add_guest_dark))
                .setIntent(new Intent(context, AddGuestActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                .build();

        // Replaces all existing dynamic shortcuts with exactly these two, guest list first.
        sm.setDynamicShortcuts(Arrays.asList(guestlist, addguest));
    }

    /**
     * Returns a new mutable list on each call, so callers may change it without affecting later
     * calls.
     */
    public static List<String> getShortcutIdList() {
        List<String> ids = new ArrayList<>();
        ids.add(SHORTCUT_GUESTLIST);
        ids.add(SHORTCUT_ADDGUEST);

        return ids;
    }

    /**
     * Disables whichever ids the caller passes, whether pinned or dynamic. It does nothing below
     * API 25 or without a ShortcutManager.
     */
    public static void disableShortcuts(Context context, List<String> ids) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        if (sm == null) {
            return;
        }

        sm.disableShortcuts(ids);
    }
}
