package com.raldavex.moneywise_free;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.raldavex.moneywise_free.backup.RestoreBackupDialog;
import com.raldavex.moneywise_free.backup.SaveBackupDialog;
import com.raldavex.moneywise_free.batch.BatchOperationsDialog;
import com.raldavex.moneywise_free.dialogs.AboutDialog;
import com.raldavex.moneywise_free.export.ExportDataDialog;
import com.raldavex.moneywise_free.password.OnPINEnteredListener;
import com.raldavex.moneywise_free.password.PasswordDialog;
import com.raldavex.moneywise_free.password.PasswordDialogState;
import com.raldavex.moneywise_free.recurring.ListRecurringDialog;

public class MoneyWise extends AppCompatActivity implements TabHost.OnTabChangeListener {

    public static final String TAG = "MoneyWise";
    public static MoneyWise instance;

    private static final int[] TAB_CONTAINERS = {R.id.tab_register, R.id.tab_list, R.id.tab_graph, R.id.tab_budget, R.id.tab_accounts};
    private static final int[] TAB_LABELS = {R.string.register, R.string.list, R.string.graph, R.string.budget, R.string.accounts};

    private TabHostExt tabHost;
    private StartupEventHandler startup;
    private InAppPurchaseVerifier verifier;
    private PasswordDialog pinDialog;
    private boolean skipPINCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.useLightTheme(this) ? R.style.AppTheme : R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);
        instance = this;
        Preferences.updateContextWithConfiguredLanguage(this);
        setContentView(R.layout.main);

        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup();
        for (int i = 0; i < TAB_CONTAINERS.length; i++) {
            String label = getString(TAB_LABELS[i]);
            tabHost.addTab(tabHost.newTabSpec(label).setIndicator(label).setContent(TAB_CONTAINERS[i]));
        }
        tabHost.setOnTabChangedListener(this);

        if (savedInstanceState == null) {
            Fragment[] fragments = {new RegisterFragment(), new ListFragment(), new GraphFragment(), new BudgetFragment(), new AccountsFragment()};
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < fragments.length; i++) {
                transaction.add(TAB_CONTAINERS[i], fragments[i]);
            }
            transaction.commit();
        }

        startup = new StartupEventHandler(this);
        startup.doingOnCreate();
        verifier = new InAppPurchaseVerifier(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Preferences.getPIN(this) != null && !StartupEventHandler.skipNextOnStartEvent && !skipPINCheck) {
            showPINDialog(PasswordDialogState.VERIFY);
        }
        skipPINCheck = false;
        startup.doingOnStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startup.doingOnResume();
        verifier.onResume();
    }

    @Override
    protected void onDestroy() {
        verifier.onDestroy();
        super.onDestroy();
    }

    private void showPINDialog(PasswordDialogState state) {
        if (pinDialog != null && pinDialog.isShowing()) {
            return;
        }
        pinDialog = new PasswordDialog(this, new OnPINEnteredListener() {
            @Override
            public void onPinEntered(String pin) {
                if (!pin.equals(Preferences.getPIN(MoneyWise.this))) {
                    pinDialog = null;
                    showPINDialog(PasswordDialogState.VERIFY_RETRY);
                }
            }
        }, state);
        pinDialog.show();
    }

    public void skipNextPINCheck() {
        skipPINCheck = true;
    }

    public void switchTab(int index) {
        if (tabHost.getCurrentTab() == index) {
            onTabChanged(null);
        } else {
            tabHost.setCurrentTab(index);
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        switch (tabHost.getCurrentTab()) {
            case 1:
                if (ListFragment.hasActiveInstance()) {
                    ListFragment.instance.updateTransactionsList();
                }
                break;
            case 2:
                if (GraphFragment.hasActiveInstance()) {
                    GraphFragment.instance.onResume();
                }
                break;
            case 3:
                if (BudgetFragment.hasActiveInstance()) {
                    BudgetFragment.instance.onResume();
                }
                break;
            case 4:
                if (AccountsFragment.hasActiveInstance()) {
                    AccountsFragment.instance.onResume();
                }
                break;
        }
    }

    public void editTransaction(long id) {
        switchTab(0);
        RegisterFragment.instance.editTransaction(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_upgrade).setVisible(AppType.isFree(this));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save_backup:
                new SaveBackupDialog(this).show();
                return true;
            case R.id.menu_restore_backup:
                new RestoreBackupDialog(this).show();
                return true;
            case R.id.menu_export_data:
                new ExportDataDialog(this).show();
                return true;
            case R.id.menu_batch_operations:
                new BatchOperationsDialog(this).show();
                return true;
            case R.id.menu_recurring_transactions:
                new ListRecurringDialog(this).show();
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, Preferences.class));
                return true;
            case R.id.menu_about:
                new AboutDialog(this).show();
                return true;
            case R.id.menu_upgrade:
                startActivity(UpgradeActivity.buildRequestIntent(this));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
