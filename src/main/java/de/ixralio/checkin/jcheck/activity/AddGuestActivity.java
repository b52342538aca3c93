/*
 * Shows a form for creating a new guest or editing one passed in as a Parcelable intent extra, and
 * returns the resulting guest to the caller as RESULT_OK. onCreate binds the inputs, hides
 * optional fields according to settings and, in edit mode, fills them from the guest. saveGuest
 * validates the last name, handles the changelog according to the guest's state, copies the
 * trimmed inputs into the guest, saves it and finishes. writeChangelog compares the inputs with
 * the guest's stored values, so it must run before saveGuest overwrites those values. The shared
 * fields guest (null means create) and parentId carry state from onCreate to saveGuest.
 */
package de.ixralio.checkin.jcheck.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.activity.base.BaseActivity;
import de.ixralio.checkin.jcheck.model.ChangeLog;
import de.ixralio.checkin.jcheck.model.Code;
import de.ixralio.checkin.jcheck.model.Guest;

/**
 * Activity for adding/editing a guest.
 */
public class AddGuestActivity extends BaseActivity {
	/**
	 * Null until an edit intent supplies a guest or saveGuest creates one, and it is what both
	 * saveGuest and onBackPressed put into the result intent.
	 */
	private Guest guest;

	/**
	 * Stays 0 unless the intent asks for escorts; only values above 0 are copied into the guest's
	 * gpi in saveGuest.
	 */
	private int parentId = 0;

	private RadioButton gender_f;
	private RadioButton gender_m;

	private EditText pfn;
	private EditText pln;
	private EditText pco;
	private EditText pta;
	private EditText pth;
	private EditText g01;
	private EditText g02;
	private EditText g03;
	private EditText g04;
	private EditText g05;
	private EditText g06;
	private EditText g07;
	private EditText g08;
	private EditText g09;
	private EditText g10;

	/**
	 * Checked maps to Guest.STATUS_PRESENT and unchecked to Guest.STATUS_NOT_PRESENT, both when
	 * loading and when saving.
	 */
	private SwitchMaterial present;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_guest);
		setTitle(R.string.menuAdd);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setIcon(R.mipmap.ic_launcher);
		}

		Intent intent = getIntent();

		gender_f = findViewById(R.id.gender_f);
		gender_m = findViewById(R.id.gender_m);
		pfn = findViewById(R.id.firstname);
		pln = findViewById(R.id.lastname);
		pco = findViewById(R.id.company);
		pta = findViewById(R.id.title);
		pth = findViewById(R.id.title_honor);
		g01 = findViewById(R.id.extra1);
		g02 = findViewById(R.id.extra2);
		g03 = findViewById(R.id.extra3);
		g04 = findViewById(R.id.extra4);
		g05 = findViewById(R.id.extra5);
		g06 = findViewById(R.id.extra6);
		g07 = findViewById(R.id.extra7);
		g08 = findViewById(R.id.extra8);
		g09 = findViewById(R.id.extra9);
		g10 = findViewById(R.id.extra10);

		TextInputLayout label_title_honor = findViewById(R.id.label_title_honor);
		TextInputLayout label_extra1 = findViewById(R.id.label_extra1);
		TextInputLayout label_extra2 = findViewById(R.id.label_extra2);
		TextInputLayout label_extra3 = findViewById(R.id.label_extra3);
		TextInputLayout label_extra4 = findViewById(R.id.label_extra4);
		TextInputLayout label_extra5 = findViewById(R.id.label_extra5);
		TextInputLayout label_extra6 = findViewById(R.id.label_extra6);
		TextInputLayout label_extra7 = findViewById(R.id.label_extra7);
		TextInputLayout label_extra8 = findViewById(R.id.label_extra8);
		TextInputLayout label_extra9 = findViewById(R.id.label_extra9);
		TextInputLayout label_extra10 = findViewById(R.id.label_extra10);
		present = findViewById(R.id.present);
		Button save = findViewById(R.id.save);

		// Hiding an extra field does not exclude it from saving: saveGuest and writeChangelog
		// still read its text, so a hidden field keeps and stores whatever was loaded into it. For
		// the title honor field only its TextInputLayout is toggled.
		g01.setVisibility(settings.getShowExtra1() ? View.VISIBLE : View.GONE);
		g02.setVisibility(settings.getShowExtra2() ? View.VISIBLE : View.GONE);
		g03.setVisibility(settings.getShowExtra3() ? View.VISIBLE : View.GONE);
		g04.setVisibility(settings.getShowExtra4() ? View.VISIBLE : View.GONE);
		g05.setVisibility(settings.getShowExtra5() ? View.VISIBLE : View.GONE);
		g06.setVisibility(settings.getShowExtra6() ? View.VISIBLE : View.GONE);
		g07.setVisibility(settings.getShowExtra7() ? View.VISIBLE : View.GONE);
		g08.setVisibility(settings.getShowExtra8() ? View.VISIBLE : View.GONE);
		g09.setVisibility(settings.getShowExtra9() ? View.VISIBLE : View.GONE);
		g10.setVisibility(settings.getShowExtra10() ? View.VISIBLE : View.GONE);
		label_extra1.setVisibility(settings.getShowExtra1() ? View.VISIBLE : View.GONE);
		label_extra2.setVisibility(settings.getShowExtra2() ? View.VISIBLE : View.GONE);
		label_extra3.setVisibility(settings.getShowExtra3() ? View.VISIBLE : View.GONE);
		label_extra4.setVisibility(settings.getShowExtra4() ? View.VISIBLE : View.GONE);
		label_extra5.setVisibility(settings.getShowExtra5() ? View.VISIBLE : View.GONE);
		label_extra6.setVisibility(settings.getShowExtra6() ? View.VISIBLE : View.GONE);
		label_extra7.setVisibility(settings.getShowExtra7() ? View.VISIBLE : View.GONE);
		label_extra8.setVisibility(settings.getShowExtra8() ? View.VISIBLE : View.GONE);
		label_extra9.setVisibility(settings.getShowExtra9() ? View.VISIBLE : View.GONE);
		label_extra10.setVisibility(settings.getShowExtra10() ? View.VISIBLE : View.GONE);
		label_title_honor.setVisibility(settings.getShowTitleHonor() ? View.VISIBLE : View.GONE);

		save.setOnClickListener(v -> this.saveGuest());

		if (intent != null && intent.hasExtra(Guest.EXTRA_GUEST)) {
			guest = intent.getParcelableExtra(Guest.EXTRA_GUEST);
			// there is an extra guest, so we edit instead of creating a new one
			if (guest != null && guest.getPgd() == 1) {
				gender_m.setChecked(true);
			} else if (guest != null && guest.getPgd() == 2) {
				gender_f.setChecked(true);
			}
			// A status that is neither constant leaves the switch at its layout default, and
			// saving then turns it into one of the two constants.
			if (guest != null && guest.getGst() == Guest.STATUS_NOT_PRESENT) {
				present.setChecked(false);
			} else if (guest != null && guest.getGst() == Guest.STATUS_PRESENT) {
				present.setChecked(true);
			}
			if (guest != null) {
				pfn.setText(guest.getPfn());
				pln.setText(guest.getPln());
				pco.setText(guest.getPco());
				pta.setText(guest.getPta());
				pth.setText(guest.getPth());
				g01.setText(guest.getG01());
				g02.setText(guest.getG02());
				g03.setText(guest.getG03());
				g04.setText(guest.getG04());
				g05.setText(guest.getG05());
				g06.setText(guest.getG06());
				g07.setText(guest.getG07());
				g08.setText(guest.getG08());
				g09.setText(guest.getG09());
				g10.setText(guest.getG10());
			}
			// The title changes to edit mode only when the extra is present, even if it unparcels
			// to null.
			setTitle(R.string.menuEdit);
		}
		// else it is a new guest
		else if (intent != null && intent.hasExtra(GuestListActivity.SHOW_ESCORTS)
				&& intent.getBooleanExtra(GuestListActivity.SHOW_ESCORTS, false)) {
			// Reached only for a new guest whose intent has SHOW_ESCORTS set to true; a missing
			// PARENT_ID gives 0, which saveGuest ignores.
			parentId = intent.getIntExtra(GuestListActivity.PARENT_ID, 0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Toolbar menu
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// back action (arrow next to toolbar title)
		int itemId = item.getItemId();
		// Every item is reported as handled, including items that match neither branch.
		if (itemId == android.R.id.home) {
			onBackPressed();
		} else if (itemId == R.id.menuSave) {
			saveGuest();
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// The guest is returned unchanged without saving: for a new guest it is still null, and in
		// edit mode it is the guest as originally received.
		setResult(RESULT_OK, new Intent().putExtra(Guest.EXTRA_GUEST, guest));
		super.onBackPressed();
	}

	private boolean validate() {
		// at least a lastname has to be given
		if (pln.getText().toString().trim().isEmpty()) {
			pln.setError(getString(R.string.error_no_pln));
			pln.requestFocus();
			return false;
		}
		return true;
	}

	private void saveGuest() {
		if (! validate()) {
			return;
		}
		// Set only for a brand-new guest, because its changelog entries are written after save().
		boolean addChangelog = false;
		// A new guest starts with gid 0; when Code.findFreeCode returns null, gid stays 0 and gbc
		// is left unset, and the later check then skips the changelog.
		if (guest == null) { // new entry
			guest = new Guest();
			guest.setId(null);
			guest.setGid(0);
			Code nextCode = Code.findFreeCode();
			if (nextCode != null) {
				guest.setGid(nextCode.getCodeId());
				guest.setGbc(nextCode.getCode());
			}
			addChangelog = true;
		} else if (guest.isNew()) {
			// For a guest whose isNew() is true, existing ChangeLog rows matching its id are
			// deleted and no new entries are written.
			ChangeLog.deleteAll(ChangeLog.class, "guest = ?", guest.getId().toString());
		} else {
			// This runs before the setters below, because writeChangelog compares the inputs with
			// the values still stored in the guest.
			writeChangelog(false);
		}

		if (parentId > 0) {
			guest.setGpi(parentId);
		}

		// The gender code is 2 if female is checked, otherwise 1 if male is checked, otherwise 0;
		// female wins if both happen to be checked.
		guest.setPgd(gender_f.isChecked() ? 2 : gender_m.isChecked() ? 1 : 0);

		guest.setGst(present.isChecked() ? Guest.STATUS_PRESENT : Guest.STATUS_NOT_PRESENT);

		guest.setPfn(pfn.getText().toString().trim());
		guest.setPln(pln.getText().toString().trim());
		guest.setPco(pco.getText().toString().trim());
		guest.setPta(pta.getText().toString().trim());
		guest.setPth(pth.getText().toString().trim());
		guest.setG01(g01.getText().toString().trim());
		guest.setG02(g02.getText().toString().trim());
		guest.setG03(g03.getText().toString().trim());
		guest.setG04(g04.getText().toString().trim());
		guest.setG05(g05.getText().toString().trim());
		guest.setG06(g06.getText().toString().trim());
		guest.setG07(g07.getText().toString().trim());
		guest.setG08(g08.getText().toString().trim());
		guest.setG09(g09.getText().toString().trim());
		guest.setG10(g10.getText().toString().trim());

		guest.save();

		// log the initial id and code of a newly created guest after saving it
		if (addChangelog && guest.getGbc() != null && ! guest.getGbc().isEmpty()) {
			writeChangelog(true);
		}
		// Always return the guest to the caller
		setResult(RESULT_OK, new Intent().putExtra(Guest.EXTRA_GUEST, guest));
		finish();
	}

	/**
	 * Adds a changelog entry for every field whose input differs from the stored guest.
	 */
	private void writeChangelog(boolean isNewGuest) {
		if (guest != null) {
			// The switch state is mapped to the status constants before comparing so that it
			// matches the stored form; old and new values are logged as numbers.
			int present_gst = present.isChecked() ? Guest.STATUS_PRESENT : Guest.STATUS_NOT_PRESENT;
			if (guest.getGst() != present_gst) {
				ChangeLog.addToChangelog(guest, "gst", String.valueOf(guest.getGst()), String.valueOf(present_gst));
			}
			// This uses the same 2/1/0 encoding as saveGuest, so an unchanged selection produces
			// no entry.
			int newgender = gender_f.isChecked() ? 2 : gender_m.isChecked() ? 1 : 0;
			if (newgender != guest.getPgd()) {
				ChangeLog.addToChangelog(guest, "pgd", String.valueOf(guest.getPgd()), String.valueOf(newgender));
			}
			if (! pfn.getText().toString().trim().equals(guest.getPfn())) {
				ChangeLog.addToChangelog(guest, "pfn", guest.getPfn(), pfn.getText().toString().trim());
			}
			if (! pln.getText().toString().trim().equals(guest.getPln())) {
				ChangeLog.addToChangelog(guest, "pln", guest.getPln(), pln.getText().toString().trim());
			}
			if (! pco.getText().toString().trim().equals(guest.getPco())) {
				ChangeLog.addToChangelog(guest, "pco", guest.getPco(), pco.getText().toString().trim());
			}
			if (! pta.getText().toString().trim().equals(guest.getPta())) {
				ChangeLog.addToChangelog(guest, "pta", guest.getPta(), pta.getText().toString().trim());
			}
			if (! pth.getText().toString().trim().equals(guest.getPth())) {
				ChangeLog.addToChangelog(guest, "pth", guest.getPth(), pth.getText().toString().trim());
			}
			if (! g01.getText().toString().trim().equals(guest.getG01())) {
				ChangeLog.addToChangelog(guest, "g01", guest.getG01(), g01.getText().toString().trim());
			}
			if (! g02.getText().toString().trim().equals(guest.getG02())) {
				ChangeLog.addToChangelog(guest, "g02", guest.getG02(), g02.getText().toString().trim());
			}
			if (! g03.getText().toString().trim().equals(guest.getG03())) {
				ChangeLog.addToChangelog(guest, "g03", guest.getG03(), g03.getText().toString().trim());
			}
			if (! g04.getText().toString().trim().equals(guest.getG04())) {
				ChangeLog.addToChangelog(guest, "g04", guest.getG04(), g04.getText().toString().trim());
			}
			if (! g05.getText().toString().trim().equals(guest.getG05())) {
				ChangeLog.addToChangelog(guest, "g05", guest.getG05(), g05.getText().toString().trim());
			}
			if (! g06.getText().toString().trim().equals(guest.getG06())) {
				ChangeLog.addToChangelog(guest, "g06", guest.getG06(), g06.getText().toString().trim());
			}
			if (! g07.getText().toString().trim().equals(guest.getG07())) {
				ChangeLog.addToChangelog(guest, "g07", guest.getG07(), g07.getText().toString().trim());
			}
			if (! g08.getText().toString().trim().equals(guest.getG08())) {
				ChangeLog.addToChangelog(guest, "g08", guest.getG08(), g08.getText().toString().trim());
			}
			if (! g09.getText().toString().trim().equals(guest.getG09())) {
				ChangeLog.addToChangelog(guest, "g09", guest.getG09(), g09.getText().toString().trim());
			}
			if (! g10.getText().toString().trim().equals(guest.getG10())) {
				ChangeLog.addToChangelog(guest, "g10", guest.getG10(), g10.getText().toString().trim());
			}
			// Only for a new guest with an assigned code id, logged with an empty old value; e.g.
			// gid 17 logs "" to "17".
			if (isNewGuest && guest.getGid() > 0) {
				ChangeLog.addToChangelog(guest, "gid", "", String.valueOf(guest.getGid()));
			}
			// getGbc() is called without a null check; the only isNewGuest call comes from
			// saveGuest after it has checked that gbc is non-null and non-empty.
			if (isNewGuest && ! guest.getGbc().isEmpty()) {
				ChangeLog.addToChangelog(guest, "gbc", "", guest.getGbc());
			}
		}
	}
}
