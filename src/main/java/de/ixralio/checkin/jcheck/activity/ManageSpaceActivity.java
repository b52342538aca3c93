/*
 * Offers three buttons, each followed by an "OK" toast. One clears the settings and removes the
 * PIN lock configuration, one deletes all ChangeLog and Guest rows, and one wipes the app's
 * private data directory. The wipe takes the parent of the cache directory, recursively deletes
 * each top-level entry except the "lib" folder, and then finishes the activity.
 */
package de.ixralio.checkin.jcheck.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.github.omadahealth.lollipin.lib.managers.LockManager;

import de.ixralio.checkin.jcheck.R;
import de.ixralio.checkin.jcheck.activity.base.BaseActivity;
import de.ixralio.checkin.jcheck.model.ChangeLog;
import de.ixralio.checkin.jcheck.model.Guest;

import java.io.File;

public class ManageSpaceActivity extends BaseActivity {

    private static final String TAG = ManageSpaceActivity.class.getSimpleName();
    /**
     * Top-level entry of the app directory that the wipe skips.
     */
    private static final String LIB_FOLDER = "lib";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_space);

        findViewById(R.id.clear_settings_button).setOnClickListener(v -> {
            settings.clear();
            LockManager.getInstance().getAppLock().disableAndRemoveConfiguration();
            Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
        });

        findViewById(R.id.clear_databases_button).setOnClickListener(v -> {
            ChangeLog.deleteAll(ChangeLog.class);
            Guest.deleteAll(Guest.class);
            Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
        });

        findViewById(R.id.clear_data_button).setOnClickListener(v -> {
            clearApplicationData();
            Toast.makeText(getApplicationContext(), "OK", Toast.LENGTH_LONG).show();
        });
    }


    /**
     * If the cache directory or its parent is null, this returns without finishing the activity.
     * The toast still shows afterwards.
     */
    public void clearApplicationData() {
        if(getCacheDir() == null || getCacheDir().getParent() == null) {
            return;
        }
        File appDir = new File(getCacheDir().getParent());
        if(appDir.exists()){
            String[] fileNames = appDir.list();
            boolean result = true;
            if(fileNames != null) {
                for (String fileName : fileNames) {
                    if(!LIB_FOLDER.equals(fileName)) {
                        File f = new File(appDir, fileName);
                        // An entry that fails does not stop the later entries from being deleted.
                        result = deleteDir(f) && result;
                    }
                }
            }
        }
        finish();
    }

    /**
     * Walks depth-first, because File.delete fails on a directory that still has entries. The
     * first child that cannot be deleted stops that directory's walk and returns false, leaving
     * its later siblings in place. A plain file or missing path falls straight through to
     * dir.delete(). A null argument, or a directory whose listing is null, gives false.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if(children == null) {
                return false;
            }
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    Log.w(TAG, "File NOT deleted " + child);
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }
}
