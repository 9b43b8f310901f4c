/*
 * Adds products to one shopping list in the Firebase Realtime Database, and the dialog stays open
 * for the next entry. The arguments carry the list id, the list and the user profile, and onCreate
 * also looks up the pager's list page by its fragment tag. onCreateDialog builds the form, with
 * name suggestions taken from the all-items page, and picking a suggestion fills in the other
 * fields. onStart loads the owner's units and categories for the list language into the spinners.
 * addProduct writes the product to the list and to the user's items and then resets the form,
 * while speech input either fills the name or passes several items to VoiceInput_Activity.
 */
package com.ixlenor.listok.ui.activity_active_list.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Category;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.Unit;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.ListActiveActivity;
import com.ixlenor.listok.ui.activity_active_list.ActiveListFragment;
import com.ixlenor.listok.ui.activity_active_list.AllItemsFragment;
import com.ixlenor.listok.ui.activity_active_list.items2.ListRow;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;
import com.ixlenor.listok.ui.activity_voice_input.VoiceInput_Activity;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.my_edit_text.CustomEditText;
import com.ixlenor.listok.utils.my_edit_text.DrawableClickListener;
import com.ixlenor.listok.utils.my_edit_text.ProductSuggestAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class AddProductDialog extends DialogFragment {

    LinearLayout rootLayout;
    public ProductSuggestAdapter suggestAdapter;
    CustomEditText nameInput;
    EditText priceInput, amountInput, commentInput;
    ArrayAdapter<String> unitAdapter, priceTypeAdapter;
    ListActiveActivity activity;
    Spinner categorySpinner, unitSpinner, priceTypeSpinner;
    /**
     * Key of the chosen category, set by the category spinner listener; "0" means the no-category
     * entry at position 0, and it stays null until the spinner first reports a selection.
     */
    String selectedCategory;
    ArrayList<Category> categories;
    CategorySpinnerAdapter categoryAdapter;
    /**
     * Kept parallel to categories: categoryKeys.get(i) is the database key of categories.get(i).
     */
    ArrayList<String> categoryKeys;
    ArrayList<String> units;
    String listId;
    UserList shoppingList;
    double taxRate;
    UserProfile user;
    /**
     * favorite comes from the last picked suggestion and is copied onto each product that
     * addProduct builds.
     */
    boolean taxEnabled, favorite;
    ActiveListFragment listFragment;
    /**
     * Taken from the "product_count" preference (default "0") and used to prefill the amount field
     * on open, after a suggestion pick and after each add.
     */
    String defaultAmount;
    /**
     * Created in onCreate on the main thread, so executor tasks in onActivityResult post their UI
     * work through it.
     */
    Handler handler;

    /**
     * Shop to price. Because the field is static, every instance of this dialog shares it. A
     * suggestion pick fills it, addProduct adds the current shop's price and then sets it to null.
     */
    static HashMap<String, Double> priceMap;
    /**
     * Shop to price-type spinner position, filled and cleared together with priceMap.
     */
    static HashMap<String, Integer> priceTypeMap;

    public AddProductDialog(){
        // Required empty public constructor
    }

    // --- Fragment methods
    public static AddProductDialog newInstance(String listId, UserList shoppingList, UserProfile user) {
        AddProductDialog fragment = new AddProductDialog();
        Bundle args = new Bundle();
        args.putString("LIST_ID", listId);
        args.putParcelable("SHOPPING_LIST", shoppingList);
        args.putParcelable("USER", user);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as newInstance, so onCreateDialog can restore from either source.
        outState.putString("LIST_ID", this.listId);
        outState.putParcelable("SHOPPING_LIST", this.shoppingList);
        outState.putParcelable("USER", this.user);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        this.listId = getArguments().getString("LIST_ID");
        this.shoppingList = getArguments().getParcelable("SHOPPING_LIST");
        this.user = getArguments().getParcelable("USER");

        // The user profile must be present in the arguments, because its tax settings are read
        // here at once.
        this.taxRate = user.getTaxRate();
        this.taxEnabled = user.isTaxEnable();

        activity = (ListActiveActivity) getActivity();
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the page at
        // position 0. The lookup can return null if that page is not attached yet, so onResume
        // tries again.
        listFragment = (ActiveListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        defaultAmount = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("product_count", "0");

        handler = new Handler();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opens the soft keyboard together with the dialog so the name can be typed right away.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listFragment == null) {
            listFragment = (ActiveListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // After recreation the activity may be a new instance, so it is fetched again and the
        // saved values replace the argument values.
        if (savedInstanceState != null) {
            activity = (ListActiveActivity) getActivity();
            this.listId = savedInstanceState.getString("LIST_ID");
            this.shoppingList = savedInstanceState.getParcelable("SHOPPING_LIST");
            this.user = savedInstanceState.getParcelable("USER");
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.dialog_add_list_product, null);

        // Get the layout views
        Button buttonCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        Button buttonAdd = (Button) dialogView.findViewById(R.id.btn_add);
        nameInput = (CustomEditText) dialogView.findViewById(R.id.edit_text_item_name);
        categorySpinner = (Spinner) dialogView.findViewById(R.id.cat_selector);
        unitSpinner = (Spinner) dialogView.findViewById(R.id.selector_unit);
        priceTypeSpinner = (Spinner) dialogView.findViewById(R.id.selector_price);
        amountInput = (EditText) dialogView.findViewById(R.id.etAmount);
        amountInput.setText(defaultAmount);
        priceInput = (EditText) dialogView.findViewById(R.id.etPrice);
        commentInput = (EditText) dialogView.findViewById(R.id.etComment);
        rootLayout = (LinearLayout) dialogView.findViewById(R.id.layoutRoot);

        // Set onItemClickListener to complete editing TextView
        AllItemsFragment itemsFragment = (AllItemsFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        suggestAdapter = new ProductSuggestAdapter(getActivity(), itemsFragment.getItems());
        nameInput.setAdapter(suggestAdapter);
        nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ParcelableProductRow item = (ParcelableProductRow) ((ProductSuggestAdapter) nameInput.getAdapter()).getItem(position);
                // indexOf returns -1 when the suggestion's category or unit is not among the
                // loaded entries, and the spinner then keeps its current choice. For example, a
                // catId that is second in the database sits at position 2, because position 0 is
                // the no-category entry.
                int intCategoryPos = categoryKeys.indexOf(item.product.getCatId());
                if (intCategoryPos != -1) categorySpinner.setSelection(intCategoryPos);

                int intUnitPos = units.indexOf(item.product.getUnit());
                if (intUnitPos != -1) unitSpinner.setSelection(intUnitPos);

                amountInput.setText(defaultAmount);
                commentInput.setText(item.product.getDescr());

                // The suggestion's maps are kept so that addProduct only adds or overwrites the
                // current shop and leaves the prices of other shops unchanged.
                priceMap = item.product.getpMap();
                priceTypeMap = item.product.getpTMap();
                favorite = item.product.isFavorite();

                if (priceMap != null && priceMap.get(shoppingList.getShop()) != null) {
                    priceInput.setText(String.valueOf(priceMap.get(shoppingList.getShop())));
                }

                if (priceTypeMap != null && priceTypeMap.get(shoppingList.getShop()) != null) {
                    // The stored value is used directly as the price-type spinner position.
                    priceTypeSpinner.setSelection(priceTypeMap.get(shoppingList.getShop()));
                }
            }
        });

        // Tapping the right drawable starts speech recognition for the default locale with a
        // single result and request code 4. If the recognizer cannot be started, a toast is shown
        // instead.
        nameInput.setDrawableClickListener(target -> {
            switch (target) {
                case DrawableClickListener.DrawablePosition.RIGHT:
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_extra_prompt));
                        try {
                            startActivityForResult(intent, 4);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(),"Error initializing speech to text engine.", Toast.LENGTH_LONG).show();
                        }
                    break;

            }
        });

        // Set Units spinner adapters
        units = new ArrayList<>();
        // The adapter wraps the units list itself, so clearing and refilling that list and then
        // calling notifyDataSetChanged in onStart refreshes the spinner.
        unitAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_textview, units);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);

        // Set Categories (adapters)
        categoryKeys = new ArrayList<>();
        categories = new ArrayList<>();
        categoryAdapter = new CategorySpinnerAdapter(getActivity(), categories);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);

        // The selected position of this spinner is the price type that is stored on the product.
        String[] priceTypes = getResources().getStringArray(R.array.prise_type);
        priceTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_textview, priceTypes);
        priceTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        priceTypeSpinner.setAdapter(priceTypeAdapter);

        // Sets the item's category from categorySpinner
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedCategory = categoryKeys.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Either the Done action or any key-down event adds the product, and returning true marks
        // the action as handled in every case.
        nameInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getAction() == KeyEvent.ACTION_DOWN)
                addProduct();
            return true;
        });

        // Set onClickListeners fro buttons Add and Cancel
        buttonAdd.setOnClickListener(v -> addProduct());

        buttonCancel.setOnClickListener(v -> dismiss());

        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads userUnits/<owner>/<lang> ordered by name. The listener removes itself on its first
        // delivery, so it works as a one-time read that repeats on each onStart.
        Query unitsQuery = FirebaseDatabase.getInstance(App.database).getReference("userUnits").child(shoppingList.getOwner()).child(shoppingList.getLang()).orderByChild("name");
        unitsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                unitsQuery.removeEventListener(this);
                units.clear();
                for (com.google.firebase.database.DataSnapshot unitSnapshot : dataSnapshot.getChildren()) {
                    Unit unit = unitSnapshot.getValue(Unit.class);
                    units.add(unit.getName());
                }
                unitAdapter.notifyDataSetChanged();
            }
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
            }
        });

        Query categoryQuery = FirebaseDatabase.getInstance(App.database).getReference("userCategories").child(shoppingList.getOwner()).child(shoppingList.getLang()).orderByChild("catName");
        categoryQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                // If the activity is gone or finishing, the dialog is closed before getColor or
                // getString can need an attached context.
                if (getActivity() == null || getActivity().isFinishing()){
                    dismiss();
                    return;
                }

                categoryKeys.clear();
                categories.clear();
                // Position 0 is the no-category entry with key "0". Each category from the
                // database therefore lands one index later, and categories and categoryKeys stay
                // aligned.
                categoryKeys.add("0");
                int color = android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.no_category);
                categories.add(new Category(getString(R.string.no_category_str), color, new HashMap<String, Object>()));
                for (com.google.firebase.database.DataSnapshot categorySnapshot : dataSnapshot.getChildren()) {
                    categories.add(categorySnapshot.getValue(Category.class));
                    categoryKeys.add(categorySnapshot.getRef().getKey());
                    categoryAdapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
            }
        });
    }


    /**
     * Does nothing when the trimmed name is empty. Price and amount are parsed only when they
     * contain a digit and are otherwise 0; for example " 2.5 " gives 2.5 and "abc" gives 0.
     */
    public void addProduct() {
        String nameStr = nameInput.getText().toString().trim();

        if (!TextUtils.isEmpty(nameStr)) {
            nameStr = AppUtils.capitalizeFirst(nameStr);
            double price;
            String priceStr = priceInput.getText().toString().trim();
            if (!TextUtils.isEmpty(priceStr) && AppUtils.containsDigit(priceStr))
                price = Double.parseDouble(priceStr);
            else
                price = 0;

            if (priceMap == null) priceMap = new HashMap<>();
            // Records the price for this list's shop, while entries for other shops from a picked
            // suggestion are kept.
            priceMap.put(shoppingList.getShop(), price);

            if (priceTypeMap == null) priceTypeMap = new HashMap<>();
            priceTypeMap.put(shoppingList.getShop(), priceTypeSpinner.getSelectedItemPosition());

            int priceType = priceTypeMap.get(shoppingList.getShop());

            // Before the units have loaded, or without any, the item gets no unit.
            String unit = unitSpinner.getSelectedItem() != null ? unitSpinner.getSelectedItem().toString() : "";
            String comment = commentInput.getText().toString().trim();
            double amount;
            String amountStr = amountInput.getText().toString().trim();
            if (!TextUtils.isEmpty(amountStr) && AppUtils.containsDigit(amountStr))
                amount = Double.parseDouble(amountStr);
            else
                amount = 0;
            double taxPrice;
            // With tax turned off, -1 is passed in place of the tax rate.
            if (taxEnabled)
                taxPrice = AppUtils.calculateItemPrice(amount, price, priceType, taxRate);
            else
                taxPrice = AppUtils.calculateItemPrice(amount, price, priceType, -1);
            Product newProduct = new Product(nameStr, comment, price, taxPrice, selectedCategory, priceType, amount, unit, false, activity.userName, null);
            newProduct.setpMap(priceMap);
            newProduct.setpTMap(priceTypeMap);
            newProduct.setFavorite(favorite);

            // The key is derived from the name. The same name therefore gives the same key, and
            // adding it again overwrites the same entries under both paths.
            String key = AppUtils.encodeKey(nameStr);
            com.google.firebase.database.DatabaseReference dbRef = FirebaseDatabase.getInstance(App.database).getReference();
            newProduct.key = key;
            activity.listChanged = true;

            // Both writes go into one updateChildren call, so the list entry
            // (listItems/<owner>/<shop>/<listId>/<key>) and the user item
            // (userItems/<owner>/<lang>/<key>) are written together.
            HashMap<String, Object> values = new HashMap<>();
            Map<String, Object> postValues = newProduct.toMap();
            values.put("listItems/" +shoppingList.getOwner()+"/"+shoppingList.getShop()+"/"+listId+"/"+key, postValues);

            Map<String, Object> postItemValues = newProduct.toUserItemsMap();
            values.put("userItems/" +shoppingList.getOwner()+"/"+shoppingList.getLang()+"/"+key, postItemValues);

            dbRef.updateChildren(values);

            // listFragment must have been found by now, either in onCreate or in onResume.
            listFragment.dataController.delay = 0;

            // Resets the form for the next product. Nulling the static maps keeps the next product
            // from inheriting the prices of this one.
            nameInput.setText("");
            amountInput.setText(defaultAmount);
            priceInput.setText("");
            commentInput.setText("");
            categorySpinner.setSelection(0);
            unitSpinner.setSelection(0);
            priceTypeSpinner.setSelection(0);
            nameInput.requestFocus();
            priceMap = null;
            priceTypeMap = null;

            // --- Show SnackBar
            Snackbar
                    .make(rootLayout, getString(R.string.product_was_added), Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 4 is the speech recognizer. Its first result is split on the separator word
        // with a space on each side, so a phrase with the separator between two items gives two
        // entries.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK && null != data) {
            final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // This runs on the activity's executor; the name update and the dismiss are posted
            // through handler so they run on the main thread.
            activity.executor.execute(() -> {
                String separator = getString(R.string.voice_separator);
                String[] voiceItems = results.get(0).split(" " + separator + " ");
                if (voiceItems.length == 1) {
                    // For a single item, the first letter is upper-cased and the text goes into
                    // the name field for the user to confirm.
                    final String text = (results.get(0).substring(0, 1).toUpperCase() + results.get(0).substring(1)).trim();

                    handler.post(() -> {
                        nameInput.setText(text);
                    });

                } else {
                    activity.listChanged = true;
                    AllItemsFragment itemsFragment = (AllItemsFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
                    ArrayList<ListRow> items = itemsFragment.getItems();
                    ArrayList<ParcelableProductRow> itemsCopy = new ArrayList<>(items.size());
                    // Every row from the all-items page is treated as a ParcelableProductRow here
                    // so that the list can be sent as a parcelable extra.
                    for (ParcelableProductRow productRow : (ArrayList<ParcelableProductRow>) (ArrayList) items) {
                        itemsCopy.add(productRow);
                    }
                    Intent intent = new Intent(getActivity().getApplicationContext(), VoiceInput_Activity.class);
                    intent.putExtra("LIST_ID", listId);
                    intent.putExtra("SHOPPING_LIST", shoppingList);
                    intent.putExtra("VOICE_ADD_ITEMS", voiceItems);
                    intent.putParcelableArrayListExtra("USER_ITEMS", itemsCopy);
                    intent.putExtra("USER", (Parcelable) user);
                    // Before the units query has delivered, or without units, no unit is given.
                    intent.putExtra("UNIT", units.isEmpty() ? "" : units.get(0));
                    // Request code 5 marks the voice-input activity; when it returns, the branch
                    // below closes this dialog.
                    startActivityForResult(intent, 5);
                }
            });

        } else if (requestCode == 5) {
            // Any result from the voice-input activity, whether confirmed or cancelled, closes the
            // dialog.
            handler.post(() -> {
                dismiss();
            });
        }
    }

    @Override
    public void onDestroyView() {
        // On a retained instance, clearing the dismiss message keeps the dialog alive when its
        // view is destroyed during a configuration change.
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

}
