/*
 * Backs up and restores the Sugar ORM SQLite database by copying its file to or from one fixed
 * file in the public Downloads folder. exportDB and importDB first check for storage-write
 * permission, treating Android R and later as granted. When it is missing they request it with
 * Config's request code and return false, so the caller must retry once permission is granted.
 * Copies use FileChannel transfers, and every failure comes back as false rather than as an
 * exception.
 */
package de.ixralio.checkin.jcheck.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.orm.SugarDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DatabaseHelper {
    /**
     * Repeats the permission check and requests the permission again if it is denied. Any I/O
     * exception is printed and gives false.
     */
    private static boolean copyFile(Activity ctx, File src, File dst) {
        boolean hasPermission = (ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
        if (hasPermission) {
            try (FileChannel in = new FileInputStream(src).getChannel();
                 FileChannel out = new FileOutputStream(dst).getChannel()) {

                // A transfer from position 0 for the source's full size copies the whole file.
                // FileOutputStream truncates the target first, so a shorter source leaves no old
                // trailing bytes behind.
                out.transferFrom(in, 0, in.size());

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ActivityCompat.requestPermissions(ctx,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Config.PERMISSIONS_WRITE_EXTERNAL_STORAGE);
        }

        return false;

    }

    /**
     * Reads the source through the ContentResolver, so unlike the File overload it does no
     * storage-permission check. It returns false when no descriptor is given or any step throws.
     */
    public static boolean copyFile(Context ctx, Uri src, File dst) {
        try (ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(src, "r")) {

            if (pfd == null || pfd.getFileDescriptor() == null) {
                return false;
            }

            try (FileChannel in = new FileInputStream(pfd.getFileDescriptor()).getChannel();
                 FileChannel out = new FileOutputStream(dst).getChannel()) {

                out.transferFrom(in, 0, in.size());
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean exportDB(Activity ctx) {
        boolean hasPermission = (ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
        if (!hasPermission) {
            ActivityCompat.requestPermissions(ctx,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Config.PERMISSIONS_WRITE_EXTERNAL_STORAGE);

            return false;
        }

        // Creates an empty backup file up front; failing to create it, or an IOException, returns
        // false before any copy starts.
        File backupDB = getBackupFile();
        if (!backupDB.exists()) {
            try {
                if (!backupDB.createNewFile()) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
        }

        File currentDB = getDatabaseFile(ctx);
        return copyFile(ctx, currentDB, backupDB);
    }

    public static boolean importDB(Activity ctx) {
        boolean hasPermission = (ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
        if (!hasPermission) {
            ActivityCompat.requestPermissions(ctx,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Config.PERMISSIONS_WRITE_EXTERNAL_STORAGE);

            return false;
        }

        File backupDB = getBackupFile();
        File currentDB = getDatabaseFile(ctx);

        // The backup is not checked for existence here; if it is missing, opening it throws inside
        // copyFile and the result is false. Callers can use databaseBackupExists to check first.
        return copyFile(ctx, backupDB, currentDB);
    }

    public static boolean databaseBackupExists() {
        return getBackupFile().exists();
    }

    public static File getBackupFile() {
        // set the path for the Download folder
        File downloadFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // build the path for the backup file
        return new File(downloadFolderPath, Config.BACKUP_FILE);
    }

    /**
     * Opens Sugar's database only to read its path, then closes it, so no handle stays open on the
     * file that is about to be copied.
     */
    public static File getDatabaseFile(Activity ctx) {
        SugarDb db = new SugarDb(ctx);
        SQLiteDatabase sugarDb = db.getDB();
        File file = new File(sugarDb.getPath());
        sugarDb.close();
        return file;
    }
}
