/*
 * Lists every stored tag in a table, each row showing the tag's view and a delete icon, with New
 * and Close buttons below. populateTable rebuilds all rows from DataBase and records the count
 * used to cap free installs at five tags. Editing a row or adding a tag opens ManageTagDialog with
 * a listener that rebuilds this table. Deleting asks for confirmation, removes the tag, updates
 * filters and rebuilds. The caller's listener is only notified when Close is pressed.
 */
package com.raldavex.moneywise_free.tags;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.AppType;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.filter.FilterManager;

import java.util.List;
import java.util.Set;

public class ManageTagsDialog extends AppCompatDialog {
    private Context ctx;
    private TableLayout table;
    private Button closeBtn, newBtn;
    /**
     * Count from the last populateTable, so it reflects creates and deletes made through this
     * dialog; the New button checks it.
     */
    private int numberOfTags;
    /**
     * The caller's listener, called with null on close; it may be null.
     */
    private OnTagsUpdatedListener onTagsUpdatedListener;

    public ManageTagsDialog(final Context ctx, final OnTagsUpdatedListener onTagsUpdatedListener) {
        super(ctx);
        this.ctx = ctx;
        this.onTagsUpdatedListener = onTagsUpdatedListener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.manage_tags);
        setTitle(R.string.manage_tags);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);

        table = (TableLayout) findViewById(R.id.manage_tags_table);
        closeBtn = (Button) findViewById(R.id.manage_tags_close_btn);
        newBtn = (Button) findViewById(R.id.manage_tags_new_btn);

        closeBtn.setOnClickListener(onCloseBtnClickListener());
        newBtn.setOnClickListener(onNewBtnClickListener());

        populateTable();
    }

    /**
     * Clears existing rows first so that repeated calls after edits don't duplicate them; an empty
     * list shows a single message row instead.
     */
    private void populateTable() {
        table.removeAllViews();
        final DataBase db = new DataBase(ctx);
        final List<Tag> allTags = db.getAllTags();
        numberOfTags = allTags.size();
        db.close();
        if(allTags.isEmpty()) {
            table.addView(createNoTagsNotification());
        } else {
            for (Tag tag : allTags) {
                table.addView(createTableRow(tag));
            }
        }
    }

    /**
     * Builds one row: the tag's own view, then a delete icon with its own click listener. A tap on
     * the icon therefore deletes, while a tap elsewhere on the row edits.
     */
    private TableRow createTableRow(final Tag tag) {
        TableRow row = new TableRow(ctx);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, 12, 0, 0);
        row.addView(tag.createView(ctx));
        final ImageView deleteBtn = new ImageView(ctx);
        deleteBtn.setImageResource(android.R.drawable.ic_delete);
        deleteBtn.setContentDescription(getContext().getString(R.string.delete));
        deleteBtn.setOnClickListener(onDeleteBtnClicked(tag));
        deleteBtn.setPadding(15, 0, 0, 0);
        row.addView(deleteBtn);
        row.setOnClickListener(onEditClickListener(tag));
        return row;
    }

    private TableRow createNoTagsNotification() {
        TableRow row = new TableRow(ctx);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        TextView txt = new TextView(ctx);
        txt.setText(R.string.no_tags);
        row.addView(txt);
        return row;
    }

    private View.OnClickListener onDeleteBtnClicked(final Tag tag) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion waits for Yes; No does nothing and this dialog stays open.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
                alertDialogBuilder.setMessage(ctx.getString(R.string.delete_tag).replace("NAME", tag.getName()))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                DataBase db = new DataBase(ctx);
                                db.deleteTag(tag.getId());
                                db.close();
                                // FilterManager gets the deleted id, then the table is rebuilt,
                                // which also lowers numberOfTags.
                                FilterManager.updateFiltersAfterDeletedTag(ctx, tag.getId());
                                populateTable();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
            }
        };
    }

    private View.OnClickListener onEditClickListener(final Tag tag) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing refreshes only this table; the caller's listener is left to the Close
                // button.
                OnTagsUpdatedListener refreshTableListener = new OnTagsUpdatedListener() {
                    @Override
                    public void onUpdate(Set<Integer> selectedTags) {
                        populateTable();
                    }
                };
                ManageTagDialog dialog = new ManageTagDialog(ctx, refreshTableListener, tag);
                dialog.show();
            }
        };
    }

    private View.OnClickListener onCloseBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check is needed because this listener is optional here, while the other
                // dialogs in this package call theirs directly.
                if(onTagsUpdatedListener != null) {
                    onTagsUpdatedListener.onUpdate(null);
                }
                dismiss();
            }
        };
    }

    private View.OnClickListener onNewBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Free installs stop at five tags: with five stored, New shows the limitations
                // dialog, its NUMBER placeholder filled with 5, and no create dialog opens.
                if(AppType.isFree(ctx) && numberOfTags >= 5) {
                    AppType.showLimitationsDialog(ctx, ctx.getString(R.string.limitation_tags).replace("NUMBER", String.valueOf(5)));
                } else {
                    OnTagsUpdatedListener onTagsUpdatedListener = new OnTagsUpdatedListener() {
                        @Override
                        public void onUpdate(Set<Integer> selectedTags) {
                            populateTable();
                        }
                    };
                    ManageTagDialog dialog = new ManageTagDialog(ctx, onTagsUpdatedListener);
                    dialog.show();
                }
            }
        };
    }
}
