/*
 * Shows a cancellable help dialog whose body is HTML read from the help_restore_backup.html asset.
 * The HTML is rendered into a text view with clickable links, and a close button dismisses the
 * dialog. onCreate sets up the window, layout and title, then calls loadHtml to fill the text.
 */
package com.raldavex.moneywise_free.backup;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.R;

import java.io.IOException;
import java.io.InputStream;

public class HelpRestoreBackupDialog extends AppCompatDialog {

    private TextView htmlField;

    public HelpRestoreBackupDialog(Context context) {
        // Wrapping the context applies DialogTheme to this dialog only.
        super(new ContextThemeWrapper(context, R.style.DialogTheme));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.generic_html_dialog);
        setTitle(R.string.help);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        setCancelable(true);
        htmlField = findViewById(R.id.html);
        loadHtml();
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void loadHtml() {
        try {
            InputStream inputStream = getContext().getAssets().open("help_restore_backup.html");
            // The buffer is sized from available(), and the asset is read with a single read call.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            // Bytes are decoded with the platform default charset.
            String helpHtml = new String(buffer);
            Spanned text = Html.fromHtml(helpHtml);
            htmlField.setText(text, TextView.BufferType.SPANNABLE);
            // Without LinkMovementMethod, links in the HTML would show but not respond to taps.
            htmlField.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (IOException e) {
            Log.e(MoneyWise.TAG, e.getMessage(), e);
        }
    }

}
