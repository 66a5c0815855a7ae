/*
 * Dialog that creates a new tag or, when built with an existing Tag, edits or deletes it. onCreate
 * binds the layout, and populateDialog fills the name, ring color and text color spinner; for new
 * tags it randomizes the color and hides delete. Save writes through DataBase, and Delete asks for
 * confirmation first; both then notify the listener with null and dismiss. The text color is
 * stored as a color int and mapped to and from the spinner position by two mirrored switches.
 */
package com.raldavex.moneywise_free.tags;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.RegisterFragment;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.filter.FilterManager;

import java.util.Random;

public class ManageTagDialog extends AppCompatDialog implements View.OnClickListener {
    /**
     * Initialized after the superclass constructor has run, so it holds the dialog's themed
     * context rather than the raw constructor argument.
     */
    private Context ctx = super.getContext();
    private EditText tagNameField;
    private ColorPickerView colorPickerView;
    private Spinner textColorSpinner;
    private Button saveBtn, deleteBtn, cancelBtn;
    private OnTagsUpdatedListener tagsUpdatedListener;
    /**
     * Null for a new tag; isUpdate checks it to choose the title, field contents, visible buttons
     * and database call.
     */
    private Tag updateTag;

    public ManageTagDialog(final Context ctx, final OnTagsUpdatedListener tagsUpdatedListener) {
        super(new ContextThemeWrapper(ctx, R.style.DialogTheme));
        this.tagsUpdatedListener = tagsUpdatedListener;
    }

    public ManageTagDialog(final Context ctx, final OnTagsUpdatedListener tagsUpdatedListener, final Tag updateTag) {
        this(ctx, tagsUpdatedListener);
        this.updateTag = updateTag;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.manage_tag);
        setTitle((isUpdate() ? R.string.update_tag_dialog_title : R.string.create_tag_dialog_title));
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
        setCancelable(true);

        colorPickerView = findViewById(R.id.color_picker_view);
        tagNameField = (EditText) findViewById(R.id.tag_name);
        textColorSpinner = (Spinner) findViewById(R.id.text_color_spinner);
        saveBtn = (Button) findViewById(R.id.save_btn);
        deleteBtn = (Button) findViewById(R.id.delete_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);

        saveBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);


        textColorSpinner.setSelection(0);
        populateDialog();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_btn:
                save();
                break;
            case R.id.delete_btn:
                delete();
                break;
            case R.id.cancel_btn:
                cancel();
                break;
        }
    }

    private void populateDialog() {
        if(isUpdate()) {
            colorPickerView.setColor(updateTag.getBgColor());
            colorPickerView.invalidate();
            textColorSpinner.setSelection(getSpinnerIndexFromTextColor(updateTag.getTextColor()));
            tagNameField.setText(updateTag.getName());
        } else {
            // ORing with 0xFF000000 sets the alpha byte to full while keeping the random red,
            // green and blue bytes.
            colorPickerView.setColor(new Random().nextInt() | 0xFF000000); //random opaque color
            colorPickerView.invalidate();
            textColorSpinner.setSelection(0); //first color on the list
            // With delete hidden for new tags, delete() only runs when updateTag is non-null.
            deleteBtn.setVisibility(View.GONE);
        }
    }

    private boolean isUpdate() {
        return (updateTag != null);
    }

    private void save() {
        String tagName = tagNameField.getText().toString().trim();

        // After trimming, a name made only of spaces is rejected here: the field is marked, a
        // toast is shown and nothing is written.
        if(tagName.length() < 1) {
            tagNameField.setError(ctx.getString(R.string.empty_tag_error));
            Toast.makeText(ctx, R.string.empty_tag_error, Toast.LENGTH_LONG).show();
            return;
        }

        int bgColor = colorPickerView.getColor();
        int textColor = parseTextColor(textColorSpinner.getSelectedItemPosition());

        DataBase db = new DataBase(ctx);
        if(isUpdate()) {
            db.updateTag(updateTag.getId(), tagName, bgColor, textColor);
            // Only on update is the register fragment asked to refresh its tags, and only when it
            // has an active instance.
            if (RegisterFragment.hasActiveInstance()) RegisterFragment.instance.updateTags();
        } else {
            db.addTag(tagName, bgColor, textColor);
        }
        db.close();
        // The listener receives null rather than a selection, so the call only signals that tags
        // changed.
        tagsUpdatedListener.onUpdate(null);
        dismiss();
    }

    private void delete() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        // The NAME placeholder in the prompt text is replaced with the tag's name.
        alertDialogBuilder.setMessage(ctx.getString(R.string.delete_tag).replace("NAME", updateTag.getName()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        DataBase db = new DataBase(ctx);
                        db.deleteTag(updateTag.getId());
                        db.close();
                        // FilterManager is given the deleted tag's id after the database row is
                        // removed and before the listener is notified and the dialog closes.
                        FilterManager.updateFiltersAfterDeletedTag(ctx, updateTag.getId());
                        tagsUpdatedListener.onUpdate(null);
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    /**
     * Maps spinner positions 0 to 6 to fixed colors; any other position falls back to white.
     */
    private static int parseTextColor(int selectedOption) {
        switch(selectedOption) {
            case 0: return Color.WHITE;
            case 1: return Color.BLACK;
            case 2: return Color.RED;
            case 3: return Color.BLUE;
            case 4: return Color.YELLOW;
            case 5: return Color.GREEN;
            case 6: return Color.DKGRAY;
            default: return Color.WHITE;
        }
    }

    /**
     * Inverse of parseTextColor, so both switches must list the same colors in the same order. For
     * example, RED maps to 2 and 2 maps back to RED, while a color not in the list selects
     * position 0.
     */
    private static int getSpinnerIndexFromTextColor(int color) {
        switch(color) {
            case Color.WHITE: return 0;
            case Color.BLACK: return 1;
            case Color.RED: return 2;
            case Color.BLUE: return 3;
            case Color.YELLOW: return 4;
            case Color.GREEN: return 5;
            case Color.DKGRAY: return 6;
            default: return 0;
        }
    }

}
