/*
 * Decides whether paid features are on and holds the limits applied in the free version. isPayd is
 * true when the build flag is set, otherwise it depends on the stored in-app purchase check, and
 * isFree is its negation. showLimitationsDialog shows a message with a close button and an upgrade
 * button that opens the upgrade screen.
 */
package com.raldavex.moneywise_free;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.raldavex.moneywise_free.db.SharedPreferencesManager;

public class AppType {
    
    /** Compile either MoneyWise Payd or MoneyWise Free **/
    private static final boolean IS_PAYD_APP = false;
    
    /** Limitations in Free app **/
    public static final int MAX_LINES_IN_HTML_EXPORT = 10;
    public static final int MAX_TAGS_IN_FREE = 5;
    public static final int MAX_FILTERS_IN_FREE = 3;
    public static final int MAX_ACCOUNTS_IN_FREE = 2;
    public static final int MAX_BUDGET_ITEMS_IN_FREE = 4;
    
    public static boolean isFree(Context context) {
        return !isPayd(context);
    }
    
    /**
     * With the build flag false, the answer comes only from SharedPreferencesManager.hasValidIap.
     */
    public static boolean isPayd(Context context) {
        if (IS_PAYD_APP) {
            return true;
        }
        return SharedPreferencesManager.hasValidIap(context);
    }
    
    /** Pop-up showed to inform user of the limitations of Free app **/
    public static void showLimitationsDialog(final Context context, String msg) {
        // Inflated without a parent because the dialog takes the view through setView.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_limitations_in_free_app, null);
        TextView limitationMsg = dialogView.findViewById(R.id.message);
        limitationMsg.setText(msg);
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.LightTheme);
        // The close button's listener is empty; the dialog's default dismissal closes it.
        final AlertDialog limitationDialog =
                new AlertDialog.Builder(ctw).setTitle(R.string.limitations_dialog_title).setView(dialogView)
                        .setPositiveButton(R.string.close, (dialog, which) -> {
                        }).create();
        limitationDialog.show();
        // The upgrade button is inside the custom view, so its listener starts the upgrade
        // activity and then cancels the dialog itself.
        dialogView.findViewById(R.id.how_do_i_upgrade_btn).setOnClickListener(view -> {
            context.startActivity(UpgradeActivity.buildRequestIntent(context));
            limitationDialog.cancel();
        });
    }
    
    /**
     * functionIndex is a string resource id; its text replaces "FUNCTIONNAME" in the
     * blocked-function message.
     */
    public static void showLimitationsDialogFunction(Context context, int functionIndex) {
        String functionName = context.getString(functionIndex);
        String limitationMessage = context.getString(R.string.limitation_function_blocked).replace("FUNCTIONNAME", functionName);
        showLimitationsDialog(context, limitationMessage);
    }
    
}
