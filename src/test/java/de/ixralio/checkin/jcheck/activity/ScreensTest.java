/*
 * Exercises the screens other than sync against a local database: the guest list with sorting,
 * counts, search, refresh and escorts, adding and editing guests and the change-log rows that
 * produces, the status counts, the settings screen and the manage-space screen. Each test seeds
 * guests, codes and settings, opens a screen through a menu item or a built intent, drives views
 * by id and asserts on views, stored settings and table counts. The helpers read a row's name,
 * type into a field and look up a guest's change-log rows.
 */
package de.ixralio.checkin.jcheck.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.model.ChangeLog;
import de.ixralio.checkin.jcheck.model.Code;
import de.ixralio.checkin.jcheck.model.Guest;
import de.ixralio.checkin.jcheck.util.ShortcutHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

public class ScreensTest extends AppTestBase {

	/**
	 * findViewHolderForAdapterPosition returns null for a position with no bound view holder, so
	 * callers idle first to lay the rows out.
	 */
	private static String row(RecyclerView list, int position) {
		return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.name)).getText().toString();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static List<ChangeLog> changes(Guest guest) {
		// Matches rows whose guest column holds the guest's database id, passed as text for the
		// query argument.
		return ChangeLog.find(ChangeLog.class, "guest = ?", guest.getId().toString());
	}

	@Test
	public void guestListIsSortedCountedSearchedAndOpensGuests() {
		guest(2, "SR-2", "Carl", "Dorn", 1);
		Guest anna = guest(1, "SR-1", "Anna", "Berger", 0);
		Guest escort = guest(4, "SR-4", "Greta", "Falk", 0);
		// gpi holds a parent's gid: Greta becomes an escort of Anna, gid 1, as the escort list
		// below shows.
		escort.setGpi(1);
		escort.save();
		settings.setOpenBarcodescanner(false);
		MobileCheckinActivity checkin = launch();
		shadowOf(checkin).clickMenuItem(R.id.menuGuestList);
		GuestListActivity list = follow(checkin, GuestListActivity.class);
		idle();

		RecyclerView rows = list.findViewById(android.R.id.list);
		// Rows go by last name, Berger, Dorn, Falk; the escort is listed with the others and
		// counted in the subtitle, where Carl, seeded with 1, is the one present.
		assertEquals("Anna Berger", row(rows, 0));
		assertEquals("Greta Falk", row(rows, 2));
		assertEquals("3 guests, 1 present", list.getSupportActionBar().getSubtitle());

		SearchView search = (SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.menuSearch).getActionView();
		search.setQuery("SR-2", false);
		assertEquals(1, rows.getAdapter().getItemCount());
		// The refresh listener is read from the layout's private field; calling it reloads all
		// three rows, dropping the search filter.
		SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(list.findViewById(R.id.swipe_container), "mListener");
		refresh.onRefresh();
		assertEquals(3, rows.getAdapter().getItemCount());

		// Lays out the refreshed rows so position 0 has a view holder to click.
		idle();
		rows.findViewHolderForAdapterPosition(0).itemView.performClick();
		MobileCheckinActivity shown = follow(list, MobileCheckinActivity.class);
		assertEquals("Anna Berger", ((TextView) shown.findViewById(R.id.name)).getText().toString());
		guest(3, "SR-3", "Dora", "", 0);
		refresh.onRefresh();
		// Dora's empty last name sorts before Berger, so position 0 is hers and its section name
		// is empty.
		assertEquals("", ((FastScrollRecyclerView.SectionedAdapter) rows.getAdapter()).getSectionName(0));

		// SHOW_ESCORTS with PARENT_ID 1 limits the list to Anna's escorts, Greta only.
		GuestListActivity escorts = Robolectric.buildActivity(GuestListActivity.class, new Intent(app, GuestListActivity.class)
				.putExtra(GuestListActivity.SHOW_ESCORTS, true).putExtra(GuestListActivity.PARENT_ID, anna.getGid())).setup().get();
		assertEquals(1, ((RecyclerView) escorts.findViewById(android.R.id.list)).getAdapter().getItemCount());
		escorts.findViewById(R.id.fab).performClick();
		AddGuestActivity add = follow(escorts, AddGuestActivity.class);
		type(add, R.id.lastname, "Falk");
		add.findViewById(R.id.save).performClick();
		// The guest added from the escort list becomes a second escort of gid 1.
		assertEquals(2, Guest.getEscorts(1).size());
	}

	@Test
	public void addedGuestNeedsLastNameAndTakesFreeCode() {
		new Code("SR-50").save();
		settings.setOpenBarcodescanner(false);
		MobileCheckinActivity checkin = launch();
		shadowOf(checkin).clickMenuItem(R.id.menuAdd);
		Intent request = shadowOf(checkin).peekNextStartedActivity();
		AddGuestActivity add = follow(checkin, AddGuestActivity.class);

		// Whitespace alone fails the required check: the field gets an error and no guest is
		// saved.
		type(add, R.id.lastname, "  ");
		add.findViewById(R.id.save).performClick();
		assertEquals("A last name is required", ((EditText) add.findViewById(R.id.lastname)).getError().toString());
		assertEquals(0, Guest.count(Guest.class));

		type(add, R.id.firstname, "Lena");
		type(add, R.id.lastname, "Kurz");
		add.findViewById(R.id.save).performClick();
		// Saving takes the one free code SR-50; the guest gets gid 50 and two change-log rows.
		Guest saved = Guest.getGuestByCode("SR-50");
		assertEquals(50, saved.getGid());
		assertEquals(2, changes(saved).size());

		// Handing the add screen's result intent to the main screen shows the new guest there.
		shadowOf(checkin).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		assertEquals("Lena Kurz", ((TextView) checkin.findViewById(R.id.name)).getText().toString());

		// no free code left: the guest stays new
		AddGuestActivity second = Robolectric.buildActivity(AddGuestActivity.class).setup().get();
		// With SR-50 taken, the guest is saved without a code and counts as new; the change log
		// keeps its two rows.
		type(second, R.id.lastname, "Neu");
		second.findViewById(R.id.save).performClick();
		assertEquals(1, Guest.getNewGuests().size());
		assertEquals(2, ChangeLog.count(ChangeLog.class));
	}

	@Test
	public void editLogsChangedFieldsOfSyncedGuestsOnly() {
		Guest anna = guest(1, "SR-1", "Anna", "Berger", 0);
		// Gid 0 and no code make Nina a guest not yet synced, unlike Anna.
		Guest fresh = guest(0, null, "Nina", "Neu", 0);
		ChangeLog.addToChangelog(fresh, "pco", null, "Old");
		MobileCheckinActivity checkin = Robolectric.buildActivity(MobileCheckinActivity.class,
				new Intent(app, MobileCheckinActivity.class).putExtra(Guest.EXTRA_GUEST, anna)).setup().get();

		shadowOf(checkin).clickMenuItem(R.id.menuEdit);
		Intent request = shadowOf(checkin).peekNextStartedActivity();
		AddGuestActivity edit = follow(checkin, AddGuestActivity.class);
		type(edit, R.id.firstname, "Hanna");
		type(edit, R.id.company, "Acme");
		edit.findViewById(R.id.save).performClick();
		List<ChangeLog> changes = changes(anna);
		// Only the changed fields are logged, first name (pfn) then company (pco); the unchanged
		// last name adds no row.
		assertEquals(2, changes.size());
		assertTrue(changes.get(0).toString().contains("Key: pfn, Value: Hanna"));
		assertTrue(changes.get(1).toString().contains("Key: pco, Value: Acme"));
		shadowOf(checkin).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("Hanna Berger", ((TextView) checkin.findViewById(R.id.name)).getText().toString());

		AddGuestActivity editNew = Robolectric.buildActivity(AddGuestActivity.class,
				new Intent(app, AddGuestActivity.class).putExtra(Guest.EXTRA_GUEST, fresh)).setup().get();
		type(editNew, R.id.company, "New Co");
		editNew.findViewById(R.id.save).performClick();
		// After saving, no change-log row refers to the unsynced guest, not even the one logged
		// for it above.
		assertTrue(changes(fresh).isEmpty());
	}

	@Test
	public void statusCountsGuests() {
		guest(1, "SR-1", "Anna", "Berger", 1);
		guest(2, "SR-2", "Carl", "Dorn", 0);
		guest(0, null, "Nina", "Neu", 0);
		settings.setDebug(true);
		settings.setEventTitle("Summer Reception");
		settings.setEventId(7);
		MobileCheckinActivity checkin = launch();
		shadowOf(checkin).clickMenuItem(R.id.menuGuestStatus);
		StatustActivity status = follow(checkin, StatustActivity.class);

		// Total counts all three rows, New the guest with gid 0 and no code, Present the one
		// seeded with 1.
		assertEquals("Total: 3", ((TextView) status.findViewById(R.id.guestTotal)).getText().toString());
		assertEquals("New: 1", ((TextView) status.findViewById(R.id.guestNew)).getText().toString());
		assertEquals("Present: 1", ((TextView) status.findViewById(R.id.guestPresent)).getText().toString());
		assertEquals("Event id: 7", ((TextView) status.findViewById(R.id.eventId)).getText().toString());
	}

	@Test
	public void settingsAreStoredAndTenTapsToggleDebug() {
		MobileCheckinActivity checkin = launch();
		shadowOf(checkin).clickMenuItem(R.id.menuSettings);
		SettingsActivity screen = follow(checkin, SettingsActivity.class);

		// The switch starts on; one click stores false at once, as the new screen shows without
		// any save.
		screen.findViewById(R.id.vibrate).performClick();
		assertFalse(settings.getVibrate());
		SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertFalse(((SwitchMaterial) reopened.findViewById(R.id.vibrate)).isChecked());

		// Ten taps on the header turn debug on and show the debug-off control.
		for (int i = 0; i < 10; i++) {
			reopened.findViewById(R.id.header_general).performClick();
		}
		assertTrue(settings.getDebug());
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.debug_off).getVisibility());

		reopened.findViewById(R.id.searchCompany).performClick();
		// Save stores the search-company switch and closes the screen.
		shadowOf(reopened).clickMenuItem(R.id.menuSave);
		assertTrue(settings.getSearchCompany());
		assertTrue(reopened.isFinishing());
	}

	@Test
	public void settingsResetWipesDataAndServerSetup() throws Exception {
		guest(1, "SR-1", "Anna", "Berger", 0);
		settings.setEventTitle("Summer Reception");
		settings.setUrl("http://127.0.0.1:9/");
		settings.setConfigured(true);
		ShortcutHelper.updateShortcuts(app);
		// the shortcuts open the guest list and add guest
		List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
		assertEquals(2, shortcuts.size());
		for (ShortcutInfo shortcut : shortcuts) {
			// Each shortcut intent names an activity class; building it from that intent checks
			// both targets start.
			Robolectric.buildActivity(Class.forName(shortcut.getIntent().getComponent().getClassName())
					.asSubclass(Activity.class), shortcut.getIntent()).setup();
		}
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		shadowOf(screen).clickMenuItem(R.id.menuReset);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, Guest.count(Guest.class));
		// Reset empties the event title and puts back the default server setup: proxy id demo and
		// an https URL replace the local one.
		assertEquals("", settings.getEventTitle());
		assertEquals("demo", settings.getProxyId());
		assertTrue(settings.getUrl().startsWith("https://"));
	}

	@Test
	public void manageSpaceClearsSettingsTablesAndData() throws Exception {
		guest(1, "SR-1", "Anna", "Berger", 0);
		settings.setEventTitle("Summer Reception");
		// The manifest names this screen as the one Android opens from the app's storage settings.
		String manageSpace = app.getApplicationInfo().manageSpaceActivityName;
		assertEquals(ManageSpaceActivity.class.getName(), manageSpace);
		ManageSpaceActivity screen = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();

		screen.findViewById(R.id.clear_settings_button).performClick();
		assertEquals("", settings.getEventTitle());
		screen.findViewById(R.id.clear_databases_button).performClick();
		assertEquals(0, Guest.count(Guest.class));

		// The app's data directory is the parent of its cache directory; lib and files/note.txt
		// are created under it.
		File data = new File(screen.getCacheDir().getParent());
		File lib = new File(data, "lib");
		lib.mkdirs();
		File note = new File(new File(data, "files"), "note.txt");
		note.getParentFile().mkdirs();
		note.createNewFile();
		// Clearing data deletes the contents of files but keeps lib, then closes the screen.
		screen.findViewById(R.id.clear_data_button).performClick();
		assertFalse(note.exists());
		assertTrue(lib.exists());
		assertTrue(screen.isFinishing());
	}
}
