/*
 * Shows a dialog that adds a product to the signed-in user's product list in the Firebase
 * database. onCreateDialog builds the form and gives the name field suggestions taken from the
 * ProductsFragment's rows. onStart fills the unit and category spinners with one-time reads, and
 * addItem writes the product unless an equal row already exists. Categories are held in two
 * parallel lists, categories for the spinner and categoryIds for the database keys, so a spinner
 * position maps directly to a key. The instance is retained across activity recreation, and the
 * dialog stays open after each add so several products can be entered in a row.
 */
package com.ixlenor.listok.ui.activity_main.products;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Category;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.Unit;
import com.ixlenor.listok.ui.activity_active_list.dialogs.CategorySpinnerAdapter;
import com.ixlenor.listok.ui.activity_active_list.items2.ListRow;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.my_edit_text.CustomEditText;
import com.ixlenor.listok.utils.my_edit_text.ProductSuggestAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class AddProductDialog extends DialogFragment {

    /**
     * Database key of the chosen category; it stays null until the category spinner reports a
     * selection, and "0" means no category.
     */
    String categoryId;
    CustomEditText nameInput;
    Spinner unitSpinner;
    Spinner categorySpinner;
    EditText amountInput;
    ArrayAdapter<String> unitAdapter;
    ArrayList<Category> categories;
    /**
     * Backs unitAdapter directly, so clearing and refilling this list and then notifying the
     * adapter updates the unit spinner.
     */
    ArrayList<String> units;
    /**
     * Parallel to categories: entry i is the database key of category i, with the placeholder "0"
     * at index 0 once loaded.
     */
    ArrayList<String> categoryIds;
    MainActivity activity;
    CategorySpinnerAdapter categoryAdapter;
    /**
     * Looked up in the activity's container; its rows feed both the suggestions and the duplicate
     * check, so the dialog expects that fragment to be the one showing.
     */
    ProductsFragment productsFragment;

    public static AddProductDialog newInstance() {
        return new AddProductDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object, and with it all field values, when the activity is
        // recreated; onDestroyView works together with this.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the keyboard to be shown as soon as the dialog window appears, so the name can
        // be typed at once.
        getDialog().getWindow().
                setSoftInputMode(WindowManager.LayoutParams.
                        SOFT_INPUT_STATE_VISIBLE);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        activity = ((MainActivity) getActivity());

        productsFragment = ((ProductsFragment) activity.getSupportFragmentManager().
                findFragmentById(R.id.container));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_product, null);

        Button cancelBtn = (Button) dialog.findViewById(R.id.btn_cancel);
        Button addBtn = (Button) dialog.findViewById(R.id.btn_add);

        nameInput = (CustomEditText) dialog.findViewById(R.id.edit_text_item_name);
        categorySpinner = (Spinner) dialog.findViewById(R.id.cat_selector);
        unitSpinner = (Spinner) dialog.findViewById(R.id.selector_unit);
        amountInput = (EditText) dialog.findViewById(R.id.etAmount);
        TextView amountLabel = (TextView) dialog.findViewById(R.id.labelAmount);
        // The amount field is hidden and its label is reused for the unit spinner; addItem never
        // reads the amount.
        amountInput.setVisibility(View.GONE);
        amountLabel.setText(getString(R.string.label_unit));
        nameInput.setCompoundDrawables(null, null, null, null);

        // (1) : Create the suggest adapter
        ProductSuggestAdapter suggestAdapter = new ProductSuggestAdapter(getActivity(), productsFragment.getItems());
        // (2) : set Suggest Adapter to CustomEditText
        nameInput.setAdapter(suggestAdapter);
        // (3) : set item selected listener
        nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A picked suggestion copies its product's category and unit into the spinners
                // only when those values exist in the loaded lists; indexOf gives -1 otherwise and
                // that spinner is left alone. For example, a suggestion whose unit is not among
                // the user's units changes only the category.
                ParcelableProductRow item = (ParcelableProductRow) ((ProductSuggestAdapter) nameInput.getAdapter()).getItem(position);
                int catIndex = categoryIds.indexOf(item.product.getCatId());
                if (catIndex != -1) categorySpinner.setSelection(catIndex);
                int unitIndex = units.indexOf(item.product.getUnit());
                if (unitIndex != -1) unitSpinner.setSelection(unitIndex);
                amountInput.setText(String.valueOf(item.product.getCount()));
            }
        });

        units = new ArrayList<>();
        unitAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_textview, units);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);

        categoryIds = new ArrayList<>();
        categories = new ArrayList<>();

        categoryAdapter = new CategorySpinnerAdapter(getActivity(), categories);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        categorySpinner.setAdapter(categoryAdapter);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes categoryIds because that list is filled in step with categories, so
                // position 0 yields "0".
                categoryId = categoryIds.get(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Adds on the Done action or on any key-down event that comes with the action;
                // returning true consumes every editor action, including those that add nothing.
                if (i == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    addItem();
                }
                return true;
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                addItem();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AddProductDialog.this.dismiss();
            }
        });

        builder.setView(dialog);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds units from scratch when data arrives, keeping the order of the name-sorted
        // query.
        ValueEventListener unitsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                units.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    units.add(child.getValue(Unit.class).getName());
                    unitAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        DatabaseReference refUnits = FirebaseDatabase.getInstance(App.database).getReference("userUnits")
                .child(App.encodedEmail).child(App.language);
        Query queryUnits = refUnits.orderByChild("name");
        // A single-value listener reads once and then detaches, so changes made elsewhere while
        // the dialog is open are not seen until onStart runs again.
        queryUnits.addListenerForSingleValueEvent(unitsListener);

        ValueEventListener catsListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                categoryIds.clear();
                categories.clear();
                // Entry "0" stands for products without a category
                categoryIds.add("0");
                int color = ContextCompat.getColor(AddProductDialog.this.getActivity(), R.color.no_category);
                // The placeholder Category sits at index 0 of both lists, keeping spinner
                // positions aligned with keys.
                categories.add(new Category(getString(R.string.no_category_str), color, new HashMap<String, Object>()));
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Category c = child.getValue(Category.class);
                    categories.add(c);
                    // The child's database key, not a field of Category, is what later becomes
                    // categoryId.
                    categoryIds.add(child.getRef().getKey());
                    categoryAdapter.notifyDataSetChanged();
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        DatabaseReference refCats = FirebaseDatabase.getInstance(App.database).getReference("userCategories").child(App.encodedEmail).child(App.language);
        Query queryCats = refCats.orderByChild("catName");
        queryCats.addListenerForSingleValueEvent(catsListener);
    }

    /**
     * Adds the entered product to the user's items unless it already exists
     */
    public void addItem() {
        // A name that is empty after trimming is ignored without any message.
        String name = nameInput.getText().toString().trim();
        if (!name.equals("")) {
            name = AppUtils.capitalizeFirst(name);
            // Before the units have loaded, or without any, the product gets no unit.
            String unit = unitSpinner.getSelectedItem() != null ? unitSpinner.getSelectedItem().toString() : "";
            // categoryId can still be null here if the category spinner has not yet reported a
            // selection.
            Product child = new Product(name, categoryId, unit);

            // The encoded name serves as both the database key and the product's key, so two names
            // that encode the same way target the same record.
            String key = AppUtils.encodeKey(name);
            DatabaseReference dbRef = FirebaseDatabase.getInstance(App.database).getReference();

            ArrayList<ListRow> items = productsFragment.getItems();

            child.key = AppUtils.encodeKey(name);
            // Duplicate check: indexOf depends on how ParcelableProductRow compares rows; the
            // probe row is built from the new product with 0 as its second argument.
            if (items.indexOf(new ParcelableProductRow(child, 0)) == -1) {
                Map<String, Object> productMap = new HashMap<>();
                Map<String, Object> childUpdates = child.toUserItemsMap();
                // One multi-path update writes the product's map under userItems, then email,
                // language and key.
                productMap.put("userItems/" + App.encodedEmail + "/" + App.language + "/" + key, childUpdates);
                dbRef.updateChildren(productMap);
                productsFragment.itemsLoader.delay = 0;

                // The fields are cleared but the dialog stays open for the next product, and the
                // category choice is kept.
                nameInput.setText("");
                amountInput.setText("");
                unitSpinner.setSelection(0);
            } else {
                Snackbar.make(nameInput, getString(R.string.error_item_already_exists),
                        Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
                // Returns early so the success message below is not shown for a duplicate.
                return;
            }

            Snackbar.make(nameInput, getString(R.string.product_was_added),
                    Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hides the text cursors after dismissal; activity is cleared so the retained fragment no
        // longer refers to that activity.
        nameInput.setCursorVisible(false);
        amountInput.setCursorVisible(false);
        activity = null;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // With a retained instance, the dialog's view is torn down on a configuration change;
        // clearing the dismiss message keeps that teardown from dismissing the dialog.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
}
