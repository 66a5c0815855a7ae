/*
 * Runs as one Robolectric test that launches the app the way a launcher would, by resolving the
 * launcher activity from the manifest through the package manager. It then prints the tab tags and
 * the visible options-menu titles and saves a picture of the screen. The tab that was current at
 * launch is left, restored and then drawn alone.
 */
package com.raldavex.moneywise_free;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the app the way Android does, from the manifest's launcher
 * intent, prints its tabs and options menu and draws its first screen to target/moneywise.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity comes from the manifest entry that matches the launcher category, not from
        // a class named in this code.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity app = Robolectric.buildActivity(activityClass, launch).setup().get();
        System.out.println("Started " + activityClass.getName());

        TabHost tabHost = app.findViewById(android.R.id.tabhost);
        int current = tabHost.getCurrentTab();
        StringBuilder tabs = new StringBuilder("Tabs:");
        // Five tabs are assumed. Each tab is switched to only to read its tag, and the current one
        // is printed in brackets, for example "Tabs: [Register] List …" when tab 0 is current.
        for (int i = 0; i < 5; i++) {
            tabHost.setCurrentTab(i);
            tabs.append(i == current ? " [" : " ").append(tabHost.getCurrentTabTag()).append(i == current ? "]" : "");
        }
        // Restores the starting tab, so the menu and the picture reflect the first screen.
        tabHost.setCurrentTab(current);
        System.out.println(tabs);

        // The PopupMenu serves only as a source of an empty Menu for the activity's own create and
        // prepare callbacks.
        Menu menu = new PopupMenu(app, tabHost).getMenu();
        app.onCreateOptionsMenu(menu);
        app.onPrepareOptionsMenu(menu);
        StringBuilder items = new StringBuilder("Options menu:");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The prepare callback can hide items, so only the visible titles are printed.
            if (item.isVisible()) {
                items.append("\n  ").append(item.getTitle());
            }
        }
        System.out.println(items);

        // Robolectric's TabHost keeps every tab's content shown: show only the current one, as Android does.
        ViewGroup content = app.findViewById(android.R.id.tabcontent);
        for (int i = 0; i < content.getChildCount(); i++) {
            content.getChildAt(i).setVisibility(i == current ? View.VISIBLE : View.GONE);
        }
        View window = app.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; the native graphics mode set on
        // the class lets draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target directory must already exist; try-with-resources closes the stream, and PNG
        // is lossless, so the quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/moneywise.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen drawn to target/moneywise.png");
    }

}
