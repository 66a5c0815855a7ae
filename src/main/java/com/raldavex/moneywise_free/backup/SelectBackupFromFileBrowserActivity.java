package com.raldavex.moneywise_free.backup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.util.Util;

import java.io.IOException;

/**
 * Lets the user pick a backup file with the system file browser and restores it.
 */
public class SelectBackupFromFileBrowserActivity extends AppCompatActivity {

    private static final int PICK_BACKUP_REQUEST_CODE = 1;

    /** Set once the restore has been tried; its result is then shown in a dialog. */
    private boolean restoreAttempted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // any type: backup files (.mdb) have no MIME type
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, PICK_BACKUP_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_BACKUP_REQUEST_CODE) {
            return;
        }

        Uri uri = data == null ? null : data.getData();
        if (resultCode != RESULT_OK || uri == null) {
            finish();
            return;
        }

        restoreAttempted = true;
        try {
            // on success the dialog it shows finishes this activity
            new LocalBackupManager(this).restoreBackupFromFileBrowser(uri, this);
        } catch (IOException e) {
            Log.e(MoneyWise.TAG, "Unable to restore backup from " + uri, e);
            Util.showDialog(this, "ERROR: " + e.getMessage(), R.string.restore_backup_title);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // the dialog showing the result of the restore has been closed
        if (hasFocus && restoreAttempted && !isFinishing()) {
            finish();
        }
    }
}
