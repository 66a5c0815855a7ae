/*
 * Lets the user choose tags by checking a box next to each stored tag, either to tag something or
 * to build a filter that includes or excludes tags. The caller's selectedTags set is read to
 * pre-check boxes, then rewritten in place from the boxes before being passed back through the
 * listener. Rows toggle on tap and open ManageTagDialog on long press, and Manage Tags opens
 * ManageTagsDialog; both rebuild the table when those dialogs report changes. Checkbox view ids
 * equal tag ids, which is how selections are matched to tags.
 */
package com.raldavex.moneywise_free.tags;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.util.Util;

import java.util.List;
import java.util.Set;

public class TagSelectionDialog extends AppCompatDialog {
    /**
     * Read after the superclass constructor has run, giving the dialog's themed context.
     */
    private Context ctx = super.getContext();
    private OnTagsUpdatedListener onTagsUpdatedListener;
    /**
     * Owned by the caller and cleared and refilled here, so the caller sees the changes through
     * the same object.
     */
    private Set<Integer> selectedTags;
    private TableLayout table;
    private Button okBtn, manageTagsBtn, clearBtn;
    /**
     * filterTagsMode picks a filter title instead of the plain one, and exclude then chooses
     * between the include and exclude wording.
     */
    private boolean filterTagsMode, exclude;
    private int padding;

    public TagSelectionDialog(Context ctx, Set<Integer> selectedTags, OnTagsUpdatedListener onTagsUpdatedListener, boolean filterTagsMode, boolean exclude) {
        super(new ContextThemeWrapper(ctx, R.style.DialogTheme));
        this.selectedTags = selectedTags;
        this.onTagsUpdatedListener = onTagsUpdatedListener;
        this.filterTagsMode = filterTagsMode;
        this.exclude = exclude;
        padding = Util.dpToPx(getContext(), 10);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.select_tags);
        int title = exclude ? R.string.select_tags_to_exclude : R.string.select_tags_to_filter;
        setTitle(!filterTagsMode ? R.string.select_tags : title);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);

        table = (TableLayout) findViewById(R.id.tag_selection_table);
        okBtn = (Button) findViewById(R.id.ok_btn);
        manageTagsBtn = (Button) findViewById(R.id.manage_tags_btn);
        clearBtn = (Button) findViewById(R.id.clear_btn);

        okBtn.setOnClickListener(onOkBtnClickListener());
        manageTagsBtn.setOnClickListener(onManageTagsBtnClickListener());
        clearBtn.setOnClickListener(onClearBtnClickListener());

        populateTable();
    }

    private void populateTable() {
        table.removeAllViews();
        final DataBase db = new DataBase(ctx);
        final List<Tag> allTags = db.getAllTags();
        db.close();

        if(allTags.isEmpty()) {
            table.addView(createNoTagsNotification());
        } else {
            for (Tag tag : allTags) {
                table.addView(createTableRow(tag));
            }

            // A second pass restores checks from selectedTags; in each tag row the checkbox is
            // child 1, after the tag label.
            for(int i = 0; i < table.getChildCount(); i++) {
                TableRow tr = (TableRow)table.getChildAt(i);
                if(isCheckbox(tr.getChildAt(1))) {
                    CheckBox chkbox = (CheckBox)tr.getChildAt(1);
                    chkbox.setChecked(selectedTags.contains(chkbox.getId()));
                }
            }
        }
    }

    private boolean isCheckbox(Object o) {
        return o != null && o instanceof CheckBox;
    }

    private TableRow createTableRow(final Tag tag) {
        TableRow row = new TableRow(ctx);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        row.setPadding(0, padding, 0, padding);
        row.addView(tag.createView(ctx));
        final CheckBox chkBox = new CheckBox(ctx);
        // The checkbox id carries the tag id, which populateTable and storeCheckedTags read back.
        chkBox.setId(tag.getId());
        chkBox.setPadding(padding, 0, 0, 0);
        row.addView(chkBox);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the row flips the box.
                chkBox.setChecked(!chkBox.isChecked());
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long press edits the tag; once that dialog reports a change, the table is
                // rebuilt from the database and selectedTags.
                OnTagsUpdatedListener refreshTableListener = new OnTagsUpdatedListener() {
                    @Override
                    public void onUpdate(Set<Integer> selectedTags) {
                        populateTable();
                    }
                };
                ManageTagDialog dialog = new ManageTagDialog(ctx, refreshTableListener, tag);
                dialog.show();
                return true;
            }
        });
        return row;
    }

    private TableRow createNoTagsNotification() {
        TableRow row = new TableRow(ctx);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        TextView txt = new TextView(ctx);
        txt.setText(R.string.no_tags);
        txt.setPadding(padding, padding, padding, padding);
        row.addView(txt);
        return row;
    }

    private View.OnClickListener onManageTagsBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked boxes are saved into selectedTags first, because the rebuild after
                // ManageTagsDialog closes re-checks boxes only from that set.
                storeCheckedTags();
                OnTagsUpdatedListener onTagsUpdatedListener = new OnTagsUpdatedListener() {
                    @Override
                    public void onUpdate(Set<Integer> selectedTags) {
                        populateTable();
                    }
                };
                ManageTagsDialog dialog = new ManageTagsDialog(ctx, onTagsUpdatedListener);
                dialog.show();
            }
        };
    }

    private View.OnClickListener onClearBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear passes an empty set and closes without reading the boxes.
                selectedTags.clear();
                onTagsUpdatedListener.onUpdate(selectedTags);
                dismiss();
            }
        };
    }

    private View.OnClickListener onOkBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK rebuilds the set from the visible boxes, so ids of tags deleted in the
                // meantime drop out before the listener receives it.
                storeCheckedTags();
                onTagsUpdatedListener.onUpdate(selectedTags);
                dismiss();
            }
        };
    }

    private void storeCheckedTags() {
        // Empties the set, then adds the id of each checked box. The no-tags message row has only
        // one child, so getChildAt(1) returns null and fails the instanceof test.
        selectedTags.clear();
        for(int i = 0; i < table.getChildCount(); i++) {
            TableRow tr = (TableRow)table.getChildAt(i);
            if(tr.getChildAt(1) instanceof CheckBox) {
                CheckBox chkBox = (CheckBox)tr.getChildAt(1);
                if(chkBox.isChecked()) {
                    selectedTags.add(chkBox.getId());
                }
            }
        }
    }
}
