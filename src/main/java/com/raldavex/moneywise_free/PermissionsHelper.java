package com.raldavex.moneywise_free;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks runtime permissions and asks the user for the missing ones.
 */
public class PermissionsHelper {

    private Context ctx;

    public PermissionsHelper(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * @return true if the permission is granted; otherwise it is requested
     * for the Activity behind the context and false is returned.
     */
    public boolean verifyHasPermissionOrRequest(int requestCode, String permission) {
        if (ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        Activity activity = findActivity(ctx);
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
        } else {
            Log.w(MoneyWise.TAG, "No activity to request permission " + permission);
        }
        return false;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
