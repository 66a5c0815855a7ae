package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.password.PasswordDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** J29 settings and J2 PIN: preferences picked in Settings (options menu) change what the app shows. */
public class SettingsJobsTest extends AppTest {

    private ActivityController<Preferences> settings;

    @Test
    public void pinSetInSettingsBlocksTheNextStartUntilTheRightPinIsEntered() {
        start();
        openSettings();
        click("use_pin_protection");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click("pin");
        type("1234");
        type("1234");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog lastInSettings = pinDialog();
        closeSettings();
        assertTrue("coming back from Settings asks no PIN", pinDialog() == lastInSettings && !lastInSettings.isShowing());

        controller.pause().stop().destroy();
        start();
        Dialog pin = pinDialog();
        assertTrue(pin != lastInSettings && pin.isShowing() && !shadowOf(pin).isCancelable());
        type("9999");
        Dialog retry = pinDialog();
        assertTrue(retry != pin && retry.isShowing());
        assertEquals(app.getString(R.string.enter_pin_retry), shadowOf(retry).getTitle().toString());
        type("1234");
        assertTrue(pinDialog() == retry && !retry.isShowing());
    }

    /** Picks Settings in the options menu and starts the activity it asks for, MoneyWise going to the background. */
    private Preferences openSettings() {
        menu(R.id.menu_settings);
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller.pause().stop();
        settings = Robolectric.buildActivity(Preferences.class, intent).setup();
        idle();
        return settings.get();
    }

    /** Leaves Settings with Back: MoneyWise comes to the front again and its screens catch up. */
    private void closeSettings() {
        settings.pause().stop().destroy();
        controller.restart().resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Taps the preference with this key in the Settings list. */
    private void click(String key) {
        ListView list = settings.get().getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Picks an entry of a list preference. */
    private void choose(String key, String entry) {
        click(key);
        android.app.AlertDialog dialog = (android.app.AlertDialog) latestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(String.valueOf(items.getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + key);
    }

    /** Types digits on the keypad of the PIN dialog on top. */
    private static void type(String digits) {
        Dialog dialog = pinDialog();
        int[] keys = {R.id.keypad_0, R.id.keypad_1, R.id.keypad_2, R.id.keypad_3, R.id.keypad_4, R.id.keypad_5, R.id.keypad_6, R.id.keypad_7, R.id.keypad_8, R.id.keypad_9};
        for (char c : digits.toCharArray()) {
            dialog.findViewById(keys[c - '0']).performClick();
        }
        idle();
    }

    /** The PIN dialog shown last. */
    private static Dialog pinDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof PasswordDialog) {
                return shown.get(i);
            }
        }
        return null;
    }
}
