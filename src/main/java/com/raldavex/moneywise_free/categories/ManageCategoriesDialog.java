/*
 * Shows a dialog that lists every category and subcategory, with buttons to add a category, add a
 * subcategory or close, plus per-row listeners for deleting and renaming. Each change is written
 * to the database first, and CategoryManager.refresh then reloads the in-memory cache. Only after
 * that are this list and any open fragments rebuilt, because they all read from that cache. Two
 * listeners are kept: the caller's callback, and a wrapper that rebuilds this dialog's state
 * before forwarding to that callback.
 */
package com.raldavex.moneywise_free.categories;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.GraphFragment;
import com.raldavex.moneywise_free.ListFragment;
import com.raldavex.moneywise_free.R;
import com.raldavex.moneywise_free.RegisterFragment;
import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.filter.FilterManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a user interface for altering the categories and subcategories
 */

public class ManageCategoriesDialog extends AppCompatDialog implements android.view.View.OnClickListener {

    /**
     * Field initializers run after the superclass constructor returns, so this holds the dialog's
     * themed context. It is declared before categoryAccessor so that the accessor is built with a
     * non-null context.
     */
    private Context ctx = super.getContext();
    private Button newCategoryBtn;
    private Button newSubcategoryBtn;
    private Button closeBtn;
    private ListView categoryList;
    private OnCategoryChangedListener callback;
    private CategoryAccessor categoryAccessor = new CategoryAccessor(ctx);
    /**
     * This wrapper is handed to the rename dialog, so a rename refreshes this list and the open
     * fragments before the caller hears about it.
     */
    private OnCategoryChangedListener onCategoryChangedListener;

    public ManageCategoriesDialog(Context context, final OnCategoryChangedListener callback) {
        super(new ContextThemeWrapper(context, R.style.DialogTheme));
        this.callback = callback;
        this.onCategoryChangedListener = new OnCategoryChangedListener() {
            public void onCategoryChanged() {
                propagateCategoryChange();      // update internals
                callback.onCategoryChanged();   // propagate notification to caller
            }
        };
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);     // requestWindowFeature must be called before call to setContentView
        setContentView(R.layout.manage_categories);
        setTitle(R.string.manage_categories);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
        // The views must be looked up after setContentView, because populateTable needs
        // categoryList to be non-null.
        categoryList = findViewById(R.id.category_list);
        newCategoryBtn = findViewById(R.id.new_category_btn);
        newSubcategoryBtn = findViewById(R.id.new_subcategory_btn);
        closeBtn = findViewById(R.id.manage_categories_close_btn);
        newCategoryBtn.setOnClickListener(this);
        newSubcategoryBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        populateTable();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.new_category_btn:
                addCategoryBtnClicked();
                break;
            case R.id.new_subcategory_btn:
                addSubcategoryBtnClicked();
                break;
            case R.id.manage_categories_close_btn:
                // The caller is notified on close whether or not anything changed.
                callback.onCategoryChanged();
                dismiss();
                break;

        }
    }

    private void populateTable() {
        // A new adapter is built on each call, so the rows match whatever CategoryManager holds at
        // that moment through categoryAccessor.
        ManageCategoriesListAdapter adapter = new ManageCategoriesListAdapter(ctx, categoryAccessor, this);
        categoryList.setAdapter(adapter);
    }

    // TODO: maybe should just reload all if fields open to categories?
    private void propagateCategoryChange() {
        // Rebuilds this list and reloads the filters first. Each fragment's static instance is
        // then updated only when it reports an active instance.
        populateTable();
        FilterManager.refresh(ctx);
        if (RegisterFragment.hasActiveInstance()) {
            RegisterFragment.instance.updateCategorySpinner();
            RegisterFragment.instance.updateSplitCategorySpinners();
        }
        if (ListFragment.hasActiveInstance()) {
            ListFragment.instance.updateTransactionsList();
        }
        if (GraphFragment.hasActiveInstance()) {
            GraphFragment.instance.updateGraph();
        }
    }

    /**
     * Moves every transaction on this category to UNCATEGORIZED before deleting the category row,
     * so no transaction is left pointing at a removed id. The cache is refreshed before the
     * filters are fixed and listeners are told, so those later steps see the category as gone.
     */
    private void deleteCategory(CategoryKey categoryKey) {
        DataBase db = null;
        try {
            db = new DataBase(ctx);
            db.updateCategories(categoryKey, CategoryKey.UNCATEGORIZED);
            db.deleteCategory(categoryKey.getCategoryId());
            CategoryManager.refresh(ctx);

            // Fix up any filters that referred to the deleted category.
            FilterManager.updateFiltersAfterDeletedCategory(ctx, categoryKey);

            // Alert any listeners that we made a change to a category
            callback.onCategoryChanged();
        } finally {
            db.close();
        }
    }


    private void deleteSubcategory(CategoryKey categoryKey) {
        DataBase db = null;
        try {
            db = new DataBase(ctx);

            // Built with only the category id, so the subcategory id becomes -1. Transactions on
            // the deleted subcategory then fall back to their parent category.
            CategoryKey newKey = new CategoryKey(categoryKey.getCategoryId());

            // change the transactions associated with the subcategory to point to the category instead
            db.updateCategories(categoryKey, newKey);
            db.deleteSubcategory(categoryKey.getSubcategoryId());
            CategoryManager.refresh(ctx);

            // Fix up any filters that referred to the deleted subcategory.
            FilterManager.updateFiltersAfterDeletedCategory(ctx, categoryKey);

            // Alert any listeners that we made a change to a category
            callback.onCategoryChanged();
        } finally {
            db.close();
        }
    }

    /**
     * Inserts the category, reloads the cache, then rebuilds the list. Updating the register
     * spinners and notifying the callback are left to addCategoryBtnClicked.
     */
    private void saveNewCategory(String categoryName) {
        DataBase db = null;
        try {
            db = new DataBase(ctx);
            db.addCategory(categoryName);
            CategoryManager.refresh(ctx);
            populateTable();
        } finally {
            db.close();
        }
    }

    /**
     * Same order as saveNewCategory: insert, then refresh the cache, then rebuild the list.
     * parentId must be the id of an existing top-level category.
     */
    private void saveNewSubcategory(String subcategoryName, int parentId) {
        DataBase db = null;
        try {
            db = new DataBase(ctx);
            db.addSubcategory(subcategoryName, parentId);
            CategoryManager.refresh(ctx);
            populateTable();
        } finally {
            db.close();
        }
    }

    /**
     * Builds the delete handler for one row's key. The confirmation text replaces the literal NAME
     * in the string resource with the full name, such as "Food : Groceries" for a subcategory key.
     * The positive button picks subcategory or category deletion by whether a subcategory id is
     * set.
     */
    View.OnClickListener deleteBtnClickListener(final CategoryKey categoryKey) {
        return new View.OnClickListener() {
            public void onClick(View v) {

                // The uncategorized category can't be deleted
                if (categoryKey.isUncategorized()) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                String name = CategoryManager.getCategoryName(ctx, categoryKey);
                builder.setMessage(ctx.getString(R.string.delete_category_alert)
                        .replace("NAME", name));
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (categoryKey.isSubCategorySpecified()) {
                            deleteSubcategory(categoryKey);
                        } else {
                            deleteCategory(categoryKey);
                        }
                        // NOTE: propagateCategoryChange needs to be done after the CategoryManager has been
                        // refreshed with the updated info, otherwise will mess up the spinner
                        propagateCategoryChange();
                    }
                });
                builder.show();
            }
        };
    }

    /**
     * Like deletion, renaming is ignored for UNCATEGORIZED, so that entry cannot be changed from
     * this dialog.
     */
    View.OnClickListener onRenameClickListener(final CategoryKey key) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (key.isUncategorized()) {
                    return;
                }
                RenameCategoryDialog renameDialog = new RenameCategoryDialog(ctx, onCategoryChangedListener, key);
                renameDialog.show();
            }
        };
    }

    /**
     * Opens a small popup for a new category name. The name is trimmed, and an empty or all-space
     * name is ignored, leaving the popup open. On success, the category is saved, the register
     * spinners are rebuilt from the refreshed cache, the popup closes and the caller is notified.
     */
    private void addCategoryBtnClicked() {
        final AppCompatDialog dialog = new AppCompatDialog(ctx, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setContentView(R.layout.add_category_popup);
        dialog.setTitle(R.string.new_category);
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
        dialog.setCancelable(true);
        Button addBtn = dialog.findViewById(R.id.new_category_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText categoryInput = dialog.findViewById(R.id.new_category);
                String categoryName = categoryInput.getText().toString().trim();
                if (categoryName.length() > 0) {
                    saveNewCategory(categoryName);
                    if (RegisterFragment.hasActiveInstance()) {
                        RegisterFragment.instance.updateCategorySpinner();
                        RegisterFragment.instance.updateSplitCategorySpinners();
                    }
                    dialog.dismiss();
                    // Alert any listeners that we made a change to categories
                    callback.onCategoryChanged();
                }
            }
        });
        Button cancelBtn = dialog.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void addSubcategoryBtnClicked() {
        final AppCompatDialog dialog = new AppCompatDialog(ctx, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setContentView(R.layout.add_subcategory_popup);
        dialog.setTitle(R.string.new_subcategory);
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);
        dialog.setCancelable(true);
        final Spinner categorySpinner = dialog.findViewById(R.id.category_spinner);
        // Position 0 of this spinner is the "select main category" prompt added by
        // getParentCategories.
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, getParentCategories());
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        categorySpinner.setAdapter(categoryAdapter);
        Button addButton = dialog.findViewById(R.id.new_subcategory_btn);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText subcategoryNameInput = dialog.findViewById(R.id.new_subcategory);
                String subcategoryName = subcategoryNameInput.getText().toString().trim();
                if (subcategoryName.length() > 0) {
                    // Position 0 is the prompt, so nothing is saved until a real parent is chosen,
                    // and the popup stays open.
                    if (categorySpinner.getSelectedItemPosition() > 0) {
                        String categoryName = (String) categorySpinner.getSelectedItem();
                        // The parent id is looked up by name. If the name is not found, getId
                        // returns UNCATEGORIZED_ID.
                        int parentId = CategoryManager.getId(ctx, categoryName);
                        saveNewSubcategory(subcategoryName, parentId);
                        if (RegisterFragment.hasActiveInstance()) {
                            RegisterFragment.instance.updateCategorySpinner();
                            RegisterFragment.instance.updateSplitCategorySpinners();
                        }
                        dialog.dismiss();
                        // Alert any listeners that we made a change to categories
                        callback.onCategoryChanged();
                    }
                }
            }
        });
        Button cancelButton = dialog.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Returns the prompt followed by category names in CategoryManager's order (UNCATEGORIZED
     * first, then alphabetical), leaving out UNCATEGORIZED. For example, the categories
     * [Uncategorized, Food, Travel] give [prompt, Food, Travel], so spinner position 2 means
     * "Travel".
     */
    private final List<String> getParentCategories() {
        List<CategoryDO> catDOList = CategoryManager.getAllCategories(ctx);
        List<String> catStrList = new ArrayList<>();
        catStrList.add(ctx.getString(R.string.select_main_category));
        for (CategoryDO cat : catDOList) {
            if (cat.getId() != CategoryManager.UNCATEGORIZED_ID) {
                catStrList.add(cat.getName());
            }
        }
        return catStrList;
    }
}
