/*
 * Walks the Register tab's category and tag pickers by clicking through their dialogs, then checks
 * the database after each step. Each click that opens a dialog is followed by latestDialog(), so
 * steps must run in order: a dialog is read only after the click that shows it. The category test
 * builds, renames and deletes a category and a subcategory. Transactions saved straight through
 * TransactionManager show that deleting a category or subcategory moves its transactions to -1.
 * The tag test creates, edits, assigns and deletes tags, following them through tag_mapper; the
 * helpers find rows by their visible text.
 */
package com.raldavex.moneywise_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.categories.CategoryKey;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;

import org.junit.Test;

import java.util.Date;
import java.util.HashSet;

/** J18 categories and J19 tags, managed from the Register tab's pickers. */
public class CategoryTagJobsTest extends AppTest {

    @Test
    public void categoriesAreAddedRenamedAndDeletedMovingTheirTransactions() {
        start();
        // The spinner opens a picker whose manage button opens the manage dialog. `manage` is kept
        // while add and rename dialogs open over it, so later row() calls read its current list.
        RegisterFragment.instance.getView().findViewById(R.id.category_spinner).performClick();
        latestDialog().findViewById(R.id.manage_categories_btn).performClick();
        Dialog manage = latestDialog();

        // The same button id opens the add dialog here and, inside that dialog, saves the new
        // name.
        manage.findViewById(R.id.new_category_btn).performClick();
        Dialog add = latestDialog();
        ((EditText) add.findViewById(R.id.new_category)).setText("Hobby");
        add.findViewById(R.id.new_category_btn).performClick();

        manage.findViewById(R.id.new_subcategory_btn).performClick();
        add = latestDialog();
        Spinner parent = add.findViewById(R.id.category_spinner);
        // The parent spinner must point at Hobby so Chess is created under it; position() matches
        // the adapter item text exactly.
        parent.setSelection(position(parent.getAdapter(), "Hobby"));
        ((EditText) add.findViewById(R.id.new_subcategory)).setText("Chess");
        add.findViewById(R.id.new_subcategory_btn).performClick();

        // Tapping a category row, rather than its delete button, opens the rename dialog.
        row(manage, "Hobby").performClick();
        Dialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.new_category)).setText("Games");
        rename.findViewById(R.id.save_btn).performClick();
        // Both ids are read after the rename, and the Chess lookup is tied to the Games id, so it
        // only succeeds if the rename kept the id and the subcategory stayed under it.
        int games = (int) count("SELECT _id FROM categories WHERE name = 'Games'");
        int chess = (int) count("SELECT _id FROM sub_categories WHERE name = 'Chess' AND parent_category_id = " + games);

        // One transaction is in the subcategory and one in the bare category, so each delete can
        // be checked against its own row.
        long inChess = save(new CategoryKey(games, chess));
        long inGames = save(new CategoryKey(games));

        // The delete button asks for confirmation; only the positive button removes the
        // subcategory.
        row(manage, "Chess").findViewById(R.id.delete_btn).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM sub_categories WHERE name = 'Chess'"));
        // The transaction moves up to its parent category with sub_category -1: with games = 12
        // the query gives "12:-1".
        assertEquals(games + ":-1", query("SELECT category || ':' || sub_category FROM transactions WHERE _id = " + inChess));

        row(manage, "Games").findViewById(R.id.delete_btn).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM categories WHERE name = 'Games'"));
        // Deleting the category sends both transactions, including the one already moved up, to
        // -1/-1.
        assertEquals(2, count("SELECT COUNT(*) FROM transactions WHERE category = -1 AND sub_category = -1 AND _id IN ("
                + inChess + ", " + inGames + ")"));
    }

    @Test
    public void tagsAreCreatedEditedAndDeletedAndASavedTransactionKeepsThem() {
        start();
        View register = RegisterFragment.instance.getView();
        register.findViewById(R.id.tags).performClick();
        Dialog select = latestDialog();
        select.findViewById(R.id.manage_tags_btn).performClick();
        Dialog manage = latestDialog();
        manage.findViewById(R.id.manage_tags_new_btn).performClick();
        Dialog unnamed = latestDialog();
        unnamed.findViewById(R.id.save_btn).performClick();
        // Saving without a name must leave this dialog showing, so it is dismissed by hand before
        // the next tag is made.
        assertTrue(unnamed.isShowing()); // a tag needs a name: the dialog stays open with its error
        unnamed.dismiss();
        newTag(manage, "Work");
        newTag(manage, "Trip");

        tagRow(manage, "Trip").performClick();
        Dialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.tag_name)).setText("Holiday");
        ((Spinner) edit.findViewById(R.id.text_color_spinner)).setSelection(2);
        edit.findViewById(R.id.save_btn).performClick();
        // Both queries go into one string: a Trip count of 0 proves the edit renamed the row
        // instead of adding one, and Holiday keeps its red background with the new red text.
        assertEquals("0|" + Color.RED + "|" + Color.RED, query("SELECT COUNT(*) FROM tags WHERE name = 'Trip'")
                + "|" + query("SELECT bg_color || '|' || text_color FROM tags WHERE name = 'Holiday'"));

        // Closing the manage dialog goes back to the selection dialog, where a tap on a row
        // toggles that tag and OK applies the choice to the Register form.
        manage.findViewById(R.id.manage_tags_close_btn).performClick();
        tagRow(select, "Work").performClick();
        tagRow(select, "Holiday").performClick();
        select.findViewById(R.id.ok_btn).performClick();
        ((EditText) register.findViewById(R.id.edit_description)).setText("Flight");
        ((EditText) register.findViewById(R.id.edit_amount)).setText("250");
        register.findViewById(R.id.editSave).performClick();
        idle();
        // The inner ORDER BY makes group_concat list the names alphabetically, so the expected
        // string is stable.
        String flightTags = "SELECT group_concat(name) FROM (SELECT t.name FROM tags t, tag_mapper m, transactions x"
                + " WHERE t._id = m.tag_id AND m.expense_id = x._id AND x.expense = 'Flight' ORDER BY t.name)";
        assertEquals("Holiday,Work", query(flightTags));

        register.findViewById(R.id.tags).performClick();
        latestDialog().findViewById(R.id.manage_tags_btn).performClick();
        manage = latestDialog();
        ((TableRow) tagRow(manage, "Work")).getChildAt(1).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM tags WHERE name = 'Work'"));
        // Deleting Work also removes its mapping, so the Flight transaction keeps only Holiday.
        assertEquals("Holiday", query(flightTags));
    }

    /** Creates a tag from the manage-tags dialog with a red background and black text. */
    private static void newTag(Dialog manage, String name) {
        manage.findViewById(R.id.manage_tags_new_btn).performClick();
        Dialog create = latestDialog();
        ((EditText) create.findViewById(R.id.tag_name)).setText(name);
        View wheel = create.findViewById(R.id.color_picker_view);
        // measure(0, 0) passes UNSPECIFIED specs so the view gets a measured size; without it the
        // touch coordinates below would be zero.
        wheel.measure(0, 0);
        // A touch on the wheel's right edge picks its colour at angle 0: red.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getMeasuredWidth(), wheel.getMeasuredHeight() / 2f, 0));
        ((Spinner) create.findViewById(R.id.text_color_spinner)).setSelection(1);
        create.findViewById(R.id.save_btn).performClick();
    }

    /** The table row that shows the tag's name. */
    private static View tagRow(Dialog dialog, String name) {
        // Works on both dialogs: the manage table is used when present, otherwise the selection
        // table.
        TableLayout table = dialog.findViewById(dialog.findViewById(R.id.manage_tags_table) != null
                ? R.id.manage_tags_table : R.id.tag_selection_table);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Needs an exact match after trimming, unlike row(), which accepts any text containing
            // the name.
            if (((TextView) row.getChildAt(0)).getText().toString().trim().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no tag " + name);
    }

    private long save(CategoryKey category) {
        // The id query expects a single account and saves into it.
        int account = (int) count("SELECT _id FROM accounts");
        TransactionDO t = new TransactionDO(app, new Date(), category, "Board game", -20f, "USD", true, account, true,
                EntryTypeEnum.TRANSACTION, "");
        // Saves with an empty tag set and returns the new transaction's id, which the test uses in
        // its WHERE clauses.
        return TransactionManager.saveTransaction(app, t, new HashSet<Integer>());
    }

    /** The row of the manage-categories list whose text holds the name, as the list draws it. */
    private static View row(Dialog manage, String name) {
        ListView list = manage.findViewById(R.id.category_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView(i, null, list) builds a fresh row from the adapter, not a laid-out child, so
            // it works before layout. Clicks reach whatever listeners the adapter attaches.
            View row = list.getAdapter().getView(i, null, list);
            // contains() means the first row whose text includes the name wins.
            if (((TextView) row.findViewById(R.id.text)).getText().toString().contains(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Returns the first index whose item equals the string, or -1 when none does; items are
     * compared with equals, so they must be the plain names.
     */
    private static int position(Adapter adapter, String item) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(adapter.getItem(i))) {
                return i;
            }
        }
        return -1;
    }
}
