/*
 * Full-screen editor for one list item, built from arguments holding the list, the user, the list
 * id, the Product and its category colour, and retained across configuration changes. The form is
 * filled from the Product, units and categories are loaded from the realtime database in onStart,
 * and the item's favorite flag is watched from onResume until onDestroy. Amount, price, price type
 * and the tax-free box all feed the same total computation. saveItem writes the list entry and the
 * user-item entry in one multi-path update, and on a rename it also deletes the old keys and moves
 * the image record. Camera and gallery pictures are scaled, turned upright, re-encoded, cropped
 * square and passed to uploadImage, as are files picked in the image search, and a
 * clear-item-cache broadcast refreshes the preview.
 */
package com.ixlenor.listok.ui.activity_active_list.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Category;
import com.ixlenor.listok.model.ImageItem;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.Unit;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.model.cache.CachedFileRef;
import com.ixlenor.listok.image_service.ImageUploadService;
import com.ixlenor.listok.ui.activity_active_list.ActiveListFragment;
import com.ixlenor.listok.ui.activity_active_list.AllItemsFragment;
import com.ixlenor.listok.ui.activity_active_list.ListActiveActivity;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.StorageDirs;
import com.soundcloud.android.crop.Crop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EditItemDialog extends DialogFragment{
    /**
     * Page 0 of the activity's pager, looked up once in onCreate. It may be null, and it is only
     * used after a save to set its data controller's delay to 0.
     */
    ActiveListFragment activeListFragment;
    UserProfile user;
    /**
     * Copied from the user in onCreate. It decides whether the tax row is shown and whether totals
     * use the user's tax rate or -1.
     */
    boolean taxEnabled;
    /**
     * Mirrors the favorite flag at favoriteRef and stays false until a snapshot with a value
     * arrives. The favorite button writes its negation, and saveItem copies it into the saved
     * Product.
     */
    boolean isFavorite;
    /**
     * Default preferences, used to keep the camera photo path under mCurrentPhotoPath while the
     * camera app is in front.
     */
    SharedPreferences prefs;
    UserList shoppingList;
    /**
     * Set only by the category spinner's selection listener, so it stays null until the category
     * list has loaded and a position is reported. saveItem writes it into the new Product.
     */
    String listId, categoryId, itemId;
    Product item;
    CoordinatorLayout coordinatorLayout;
    ImageView favoriteButton;
    AppBarLayout appBar;
    TextView label1, label2, label3, label4, label5, label6;
    EditText nameInput, amountInput, priceInput, descriptionInput;
    CheckBox taxFreeCheckBox;
    TextView addedByText, taxRateText, totalText, progressText;
    Spinner unitSpinner, priceTypeSpinner, categorySpinner;
    /**
     * Points at userItems/<owner>/<lang>/<original key>/favorite. The listener is attached once in
     * onResume and removed in onDestroy.
     */
    DatabaseReference favoriteRef;
    ValueEventListener favoriteListener;

    /**
     * The image view, the progress bar and the progress text are package-visible because
     * UploadCompleteListener and UploadProgressListener update them directly.
     */
    CircleImageView imageView;
    ProgressBar progressBar;
    /**
     * Path of the current picture file. It holds the camera's temporary file, then the re-encoded
     * photo file, or the file chosen in the image search. It is reset to null when the camera or
     * the crop is cancelled.
     */
    String imagePath;
    /**
     * 360 dp in pixels, the largest width or height decoded without sampling. At density 3.0 it is
     * 1080.
     */
    int maxImageSize;

    /**
     * catColor is the colour passed in by the caller. colorSum is its red + green + blue, from 0
     * to 765, and is compared with 700 and 600 to pick the widget shade and the check icon.
     */
    int catColor, colorSum;
    /**
     * True when App.imageNames has an entry for this item's key. It selects the AddPictureDialog
     * mode and is set to true once an upload starts.
     */
    boolean hasImage;

    ArrayAdapter<String> unitAdapter, priceTypeAdapter;
    CategorySpinnerAdapter categoryAdapter;
    /**
     * categoryIds and categories are parallel lists, so index i of one matches index i of the
     * other. Once onStart has loaded them, index 0 is the "0" id with the no-category entry.
     */
    ArrayList<String> unitNames, categoryIds;
    ArrayList<Category> categories;

    ListActiveActivity activity;

    /**
     * Packs everything the dialog needs into its arguments. item.key is also stored as ITEM_ID, so
     * the key the item had before any rename is kept apart from the Product.
     */
    public static EditItemDialog newInstance(String listId, Product item, int catColor, UserList shoppingList, UserProfile user){
        EditItemDialog editItemDialog = new EditItemDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("SHOPPING_LIST", shoppingList);
        bundle.putParcelable("USER", user);
        bundle.putString("LIST_ID", listId);
        bundle.putString("ITEM_ID", item.key);
        bundle.putSerializable("PRODUCT", item);
        bundle.putInt("CAT_COLOR", catColor);
        editItemDialog.setArguments(bundle);
        return editItemDialog;
    }

    /**
     * Writes the same keys as newInstance so onCreateDialog can read them back after re-creation.
     * Any open child dialog, found by the tag it was shown with, is stored as a fragment reference
     * in the same bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        outState.putParcelable("SHOPPING_LIST", shoppingList);
        outState.putParcelable("USER", user);
        outState.putString("LIST_ID", listId);
        outState.putString("ITEM_ID", item.key);
        outState.putSerializable("PRODUCT", item);
        outState.putInt("CAT_COLOR", catColor);

        // These are the same tags the picture menu uses when it shows each child dialog.
        ImageDialog imageDialog = (ImageDialog) getFragmentManager().findFragmentByTag("ShowImage_DialogFragment");
        if(imageDialog!=null){
            getFragmentManager().putFragment(outState, "ShowImage_DialogFragment", imageDialog);
        }

        ImageSearchDialog imageSearchDialog = (ImageSearchDialog) getFragmentManager().findFragmentByTag("FindPicture_DialogFragment");
        if(imageSearchDialog!=null){
            getFragmentManager().putFragment(outState, "FindPicture_DialogFragment", imageSearchDialog);
        }

        AddPictureDialog addPictureDialog = (AddPictureDialog) getFragmentManager().findFragmentByTag("AddPictureDialog");
        if(addPictureDialog!=null){
            getFragmentManager().putFragment(outState, "AddPictureDialog", addPictureDialog);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as imagePath, the adapters and the favorite
        // listener across configuration changes. onDestroyView checks this flag to keep the dialog
        // from reporting a dismissal.
        setRetainInstance(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        shoppingList = getArguments().getParcelable("SHOPPING_LIST");
        user = getArguments().getParcelable("USER");
        listId = getArguments().getString("LIST_ID");
        itemId = getArguments().getString("ITEM_ID");
        item = (Product)getArguments().getSerializable("PRODUCT");
        catColor = getArguments().getInt("CAT_COLOR");

        taxEnabled = user.isTaxEnable();

        // Example: channels 238, 221 and 204 give 663. That sum takes the 0.9 darkening, yet it
        // gets the black check icon.
        colorSum = Color.red(catColor) + Color.green(catColor) + Color.blue(catColor);

        activity = (ListActiveActivity) getActivity();

        // App.imageNames maps item keys to image file names and is shared by the whole process. It
        // is loaded from storage only while still null, and onDismiss writes it back.
        if(App.imageNames==null){
            App.imageNames = AppUtils.loadImageMap(getContext(), shoppingList.getOwner(), shoppingList.getLang());
        }

        hasImage = App.imageNames.containsKey(item.key);

        maxImageSize = (int) (360 * getActivity().getResources().getDisplayMetrics().density);

        // Registered here and unregistered in onDismiss, so the preview can reload when a
        // clear-item-cache broadcast names this item.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(imageReceiver, new IntentFilter("clear-item-cache"));

        // The tag follows the FragmentPagerAdapter naming for page 0 of R.id.pager. It is null
        // if that page has not been created yet.
        activeListFragment = (ActiveListFragment)activity.getSupportFragmentManager().findFragmentByTag("android:switcher:"+R.id.pager+":0");

        // Built from the original item id, so after a rename this reference still points at the
        // old key.
        favoriteRef = FirebaseDatabase.getInstance(App.database).getReference("userItems").child(shoppingList.getOwner()).child(shoppingList.getLang()).child(itemId).child("favorite");
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A non-null state means the dialog is being re-created. The values saved in
        // onSaveInstanceState then replace those read from the arguments in onCreate.
        if(savedInstanceState!=null){
            activity = (ListActiveActivity) getActivity();

            shoppingList = savedInstanceState.getParcelable("SHOPPING_LIST");
            user = savedInstanceState.getParcelable("USER");
            listId = savedInstanceState.getString("LIST_ID");
            itemId = savedInstanceState.getString("ITEM_ID");
            item = (Product)savedInstanceState.getSerializable("PRODUCT");
            catColor = savedInstanceState.getInt("CAT_COLOR");

            // Child dialogs saved in onSaveInstanceState are fetched back by the same tags and
            // dismissed.
            ImageDialog imageDialog = (ImageDialog) getFragmentManager().getFragment(savedInstanceState, "ShowImage_DialogFragment");
            if(imageDialog!=null){
                imageDialog.dismiss();
            }

            ImageSearchDialog imageSearchDialog = (ImageSearchDialog) getFragmentManager().getFragment(savedInstanceState, "FindPicture_DialogFragment");
            if(imageSearchDialog!=null){
                imageSearchDialog.dismiss();
            }

            AddPictureDialog addPictureDialog = (AddPictureDialog) getFragmentManager().getFragment(savedInstanceState, "AddPictureDialog");
            if(addPictureDialog!=null){
                addPictureDialog.dismiss();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomTheme_Dialog_FullScreen);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_edit_item, null);

        AppUtils.setHideKeyboardOnTouch(view.findViewById(R.id.containerLayout));

        // Bright category colours, with a channel sum above 700, get darkenColor factor 0.5 for
        // the labels and the app bar, and all others get 0.9. The category listener applies the
        // same rule again whenever a category is picked.
        int colorForWidgets;
        if(colorSum > 700){
            colorForWidgets = AppUtils.darkenColor(catColor,0.5f);
        } else {
            colorForWidgets = AppUtils.darkenColor(catColor,0.9f);
        }

        coordinatorLayout = (CoordinatorLayout)view.findViewById(R.id.dialogMainLayout);

        appBar = (AppBarLayout)view.findViewById(R.id.app_bar);
        Drawable appBarDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.edit_item_ac_bar, null);
        appBarDrawable.setColorFilter(colorForWidgets, PorterDuff.Mode.OVERLAY);
        appBar.setBackground(appBarDrawable);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        toolbar.setTitle(getString(R.string.title_edit_item));

        // The save button takes the plain category colour, with a ripple darkened by factor 0.8.
        final FloatingActionButton fab = (FloatingActionButton)view.findViewById(R.id.fab);
        fab.setBackgroundTintList(ColorStateList.valueOf(catColor));
        fab.setRippleColor(AppUtils.darkenColor(catColor,0.8f));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveItem();
            }
        });

        // The icon threshold is 600, lower than the 700 used for the widget colour. Sums from 601
        // to 700 therefore get a black icon with the 0.9 darkening.
        if(colorSum > 600){
            fab.setImageResource(R.drawable.ic_check_black);
        } else {
            fab.setImageResource(R.drawable.ic_check_white);
        }

        label1 = (TextView)view.findViewById(R.id.label1);
        label2 = (TextView)view.findViewById(R.id.label2);
        label3 = (TextView)view.findViewById(R.id.label3);
        label4 = (TextView)view.findViewById(R.id.label4);
        label5 = (TextView)view.findViewById(R.id.label5);
        label6 = (TextView)view.findViewById(R.id.label6);

        label1.setTextColor(colorForWidgets);
        label2.setTextColor(colorForWidgets);
        label3.setTextColor(colorForWidgets);
        label4.setTextColor(colorForWidgets);
        label5.setTextColor(colorForWidgets);
        label6.setTextColor(colorForWidgets);

        favoriteButton = (ImageView) view.findViewById(R.id.btn_favorite);
        addedByText = (TextView)view.findViewById(R.id.tvAddedBy);
        nameInput = (EditText) view.findViewById(R.id.edit_text_item_name);
        categorySpinner = (Spinner) view.findViewById(R.id.cat_selector);
        unitSpinner = (Spinner) view.findViewById(R.id.selector_unit);
        priceTypeSpinner = (Spinner) view.findViewById(R.id.selector_price);
        amountInput = (EditText) view.findViewById(R.id.etAmount);
        priceInput = (EditText) view.findViewById(R.id.etPrice);
        taxRateText = (TextView) view.findViewById(R.id.tvTaxRate);
        descriptionInput = (EditText) view.findViewById(R.id.etDescription);
        totalText = (TextView) view.findViewById(R.id.tvTotal);
        taxLayout = (LinearLayout)view.findViewById(R.id.layoutTax);
        taxFreeCheckBox = (CheckBox) view.findViewById(R.id.taxFree);
        imageView = (CircleImageView)view.findViewById(R.id.image);
        progressText = (TextView) view.findViewById(R.id.tvProgress);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

        // Writes the opposite of the last known value. The icon changes only when favoriteListener
        // receives the new value back from the database, and a toast appears only when adding.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteRef.setValue(!isFavorite);
                if(!isFavorite){
                    // The name is read from the input, so an unsaved edit appears in the toast.
                    String itemName = nameInput.getText().toString();
                    Toast.makeText(getActivity(), String.format(getString(R.string.toast_add_to_favorite), itemName), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens AddPictureDialog in mode 1 when a picture exists, otherwise in mode 0. The option
        // listener is set after show. Options 0, 1, 2 and 4 are handled, and any other number does
        // nothing.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Mode 0 - no picture
                //Mode 1 - has picture
                int dialogMode = 0;
                if(hasImage){
                    dialogMode = 1;
                }
                final AddPictureDialog addPictureDialog = AddPictureDialog.newInstance(dialogMode);
                addPictureDialog.show(getActivity().getSupportFragmentManager(), "AddPictureDialog");
                addPictureDialog.listener = new AddPictureDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int optionNumber) {
                        switch (optionNumber){
                            case 0:
                                // Option 0 is the camera. It runs only when
                                // AppUtils.checkStoragePermission returns true and an app can
                                // handle the capture intent.
                                if(AppUtils.checkStoragePermission(EditItemDialog.this)){
                                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                        // The temporary file is chosen from the user's email, the
                                        // language and the item key.
                                        File photoFile = AppUtils.getPhotoCacheFile(user.getEmail(), user.getLang(), item.key);

                                        imagePath = photoFile.getAbsolutePath();

                                        // Preferences outlive the process, so the path saved here
                                        // can still be read in onActivityResult after the fragment
                                        // has lost its field.
                                        prefs.edit().putString("mCurrentPhotoPath", imagePath).apply();

                                        Uri photoURI = Uri.fromFile(photoFile);

                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                            photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", photoFile);
                                        }

                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                        // Request code 0 is handled by case 0 of onActivityResult.
                                        startActivityForResult(takePictureIntent, 0);
                                    }
                                }
                                break;
                            case 1:
                                //Pick a picture from the gallery
                                if (AppUtils.checkStoragePermission(EditItemDialog.this)) {
                                    // Request code 1 is handled by case 1 of onActivityResult,
                                    // which reads the chosen picture in place.
                                    startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), getString(R.string.take_from_gallery)), 1);
                                }
                                break;
                            case 2:
                                //Show picture
                                final ImageDialog imageDialog = ImageDialog.newInstance(App.imageNames.get(item.key), shoppingList.getOwner(), shoppingList.getLang());
                                imageDialog.show(getActivity().getSupportFragmentManager(), "ShowImage_DialogFragment");
                                break;
                            case 4:
                                //Open the image search dialog
                                final ImageSearchDialog imageSearchDialog = ImageSearchDialog.newInstance(item.key, item.getName(), shoppingList.getOwner(), shoppingList.getLang());
                                imageSearchDialog.show(getActivity().getSupportFragmentManager(), "FindPicture_DialogFragment");
                                // A null URL means nothing was chosen and is ignored. Otherwise
                                // the value is used as a local file path: it is shown at once, the
                                // progress is hidden, and it is uploaded without cropping.
                                imageSearchDialog.listener = new ImageSearchDialog.ImageSelectionListener() {
                                    @Override
                                    public void onImageSelected(final String imageUrl) {
                                        if(imageUrl!=null){
                                            imagePath = imageUrl;

                                            File file = new File(imageUrl);

                                            Glide.with(getActivity()).load(file).dontAnimate().into(imageView);
                                            progressBar.setVisibility(View.GONE);
                                            progressText.setVisibility(View.GONE);

                                            uploadImage(file);
                                        }
                                    }
                                };
                                break;
                        }
                    }
                };
            }
        });

        if(hasImage){
            File file = new File(StorageDirs.cacheDir+"/"+user.getEmail(), user.getLang());
            if(!file.exists()){
                file.mkdirs();
            }

            File image = new File(file, App.imageNames.get(item.key));
            if(image.exists()){
                Glide.with(getActivity()).load(image).dontAnimate().into(imageView);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);

                // This local holds only the file name and leaves the imagePath field untouched.
                String imagePath = App.imageNames.get(item.key);

                FirebaseStorage storage = FirebaseStorage.getInstance(App.database);
                StorageReference storageRef = storage.getReferenceFromUrl(App.fbStoragePath).child(shoppingList.getOwner()).child(shoppingList.getLang()).child(imagePath);

                storageRef.getFile(image).addOnSuccessListener(new UploadCompleteListener(EditItemDialog.this, image)).addOnProgressListener(new UploadProgressListener(EditItemDialog.this));
            }
        } else {
            imageView.setImageResource(R.drawable.ic_picture_200dp);
        }

        if(taxEnabled){
            taxLayout.setVisibility(View.VISIBLE);
        } else {
            taxLayout.setVisibility(View.GONE);
        }

        // Units and categories start empty and are filled in onStart. The adapters hold these same
        // list objects, so clearing, adding and calling notifyDataSetChanged refreshes the
        // spinners.
        unitNames = new ArrayList<>();

        unitAdapter = new ArrayAdapter<String>(getActivity() ,R.layout.item_spinner_textview ,unitNames);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);

        categoryIds = new ArrayList<>();
        categories = new ArrayList<>();
        categoryAdapter = new CategorySpinnerAdapter(getActivity(), categories);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);

        // The position in this array is the price type stored in Product.pType and passed to
        // calculateItemPrice.
        String[] priceTypes = getResources().getStringArray(R.array.prise_type);
        priceTypeAdapter = new ArrayAdapter<String>(getActivity() ,R.layout.item_spinner_textview ,priceTypes);
        priceTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        priceTypeSpinner.setAdapter(priceTypeAdapter);

        addedByText.setText(getString(R.string.added_by)+" "+item.getAddedBy());

        nameInput.setText(item.getName());
        amountInput.setText(String.valueOf(item.getCount()));
        priceInput.setText(String.valueOf(item.getPrice()));
        taxRateText.setText(String.valueOf(user.getTaxRate())+" %");
        descriptionInput.setText(item.getDescr());
        // The first total is the stored value. It is recomputed only when an input, the tax-free
        // box or the price type changes.
        updateTotal(item.getTotalP());
        priceTypeSpinner.setSelection(item.getpType());

        // Position i indexes both categoryIds and categories. The save button, check icon, status
        // bar, app bar and labels are recoloured with the same 700 and 600 thresholds used at
        // creation, and the status bar only from Lollipop on.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                categoryId = categoryIds.get(i);
                // This local shadows the field, so the field keeps the caller's colour, which
                // onResume still uses for the status bar.
                int catColor = categories.get(i).getCatColor();
                fab.setBackgroundTintList(ColorStateList.valueOf(catColor));
                fab.setRippleColor(AppUtils.darkenColor(catColor,0.8f));
                int sumColors = Color.red(catColor) + Color.green(catColor) + Color.blue(catColor);

                int widgetColor;
                if(sumColors > 700){
                    widgetColor = AppUtils.darkenColor(catColor,0.5f);
                } else {
                    widgetColor = AppUtils.darkenColor(catColor,0.9f);
                }

                if(sumColors > 600){
                    fab.setImageResource(R.drawable.ic_check_black);
                } else {
                    fab.setImageResource(R.drawable.ic_check_white);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AppUtils.setDialogStatusBarColor(EditItemDialog.this.getDialog(), catColor);
                }

                Drawable appBarDrawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.edit_item_ac_bar, null);
                appBarDrawable.setColorFilter(widgetColor, PorterDuff.Mode.OVERLAY);
                appBar.setBackground(appBarDrawable);

                label1.setTextColor(widgetColor);
                label2.setTextColor(widgetColor);
                label3.setTextColor(widgetColor);
                label4.setTextColor(widgetColor);
                label5.setTextColor(widgetColor);
                label6.setTextColor(widgetColor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Saves on the Done action or on any key-down event. Returning true marks the
                // action as handled in every case.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    saveItem();
                }
                return true;
            }
        });

        // Shared by the amount, price and tax-rate fields. Parsing is skipped while either input
        // is empty or just ".", so the total shows 0 then. The user's rate is passed only when tax
        // is on and the item is not tax-free, and -1 otherwise; for example, amount "2", price
        // "3.5" and tax off give calculateItemPrice(2.0, 3.5, type, -1).
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                double totalPrice = 0;
                String amountInputData = amountInput.getText().toString();
                String priceInputData = priceInput.getText().toString();
                int pTypePos = priceTypeSpinner.getSelectedItemPosition();
                double vat = user.getTaxRate();
                if(!amountInputData.equals("")&&!priceInputData.equals("")&&!amountInputData.equals(".")&&!priceInputData.equals(".")){
                    double cntValue = Double.parseDouble(amountInputData);
                    double priceValue = Double.parseDouble(priceInputData);
                    if(taxEnabled&&!taxFreeCheckBox.isChecked()){
                        totalPrice = AppUtils.calculateItemPrice(cntValue, priceValue, pTypePos, vat);
                    } else {
                        totalPrice = AppUtils.calculateItemPrice(cntValue, priceValue, pTypePos, -1);
                    }
                }
                updateTotal(totalPrice);
            }
        };

        amountInput.addTextChangedListener(textWatcher);

        priceInput.addTextChangedListener(textWatcher);

        taxRateText.addTextChangedListener(textWatcher);

        // Disables the tax-rate text while the item is tax-free, then recomputes the total with
        // the same rules as the text watcher.
        taxFreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    taxRateText.setEnabled(false);
                } else {
                    taxRateText.setEnabled(true);
                }
                double totalPrice = 0;
                String cntInput = amountInput.getText().toString();
                String priceInputData = priceInput.getText().toString();
                int pTypePos = priceTypeSpinner.getSelectedItemPosition();
                double vat = user.getTaxRate();
                if(!cntInput.equals("")&&!priceInputData.equals("")&&!cntInput.equals(".")&&!priceInputData.equals(".")){
                    double cntValue = Double.parseDouble(cntInput);
                    double priceValue = Double.parseDouble(priceInputData);
                    if(taxEnabled&&!taxFreeCheckBox.isChecked()){
                        totalPrice = AppUtils.calculateItemPrice(cntValue, priceValue, pTypePos, vat);
                    } else {
                        totalPrice = AppUtils.calculateItemPrice(cntValue, priceValue, pTypePos, -1);
                    }
                }
                updateTotal(totalPrice);
            }
        });
        // Set after the listener is attached. For a tax-free item, the change from unchecked fires
        // the listener and replaces the stored total shown above with a recomputed one.
        taxFreeCheckBox.setChecked(item.isTaxFree());

        // Changing the price type recomputes the total with the same rules as the text watcher.
        priceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                double totalPrice = 0;
                String cntInput = amountInput.getText().toString();
                String priceInputData = priceInput.getText().toString();
                int pTypePos = priceTypeSpinner.getSelectedItemPosition();
                double vat = user.getTaxRate();
                if(!cntInput.equals("")&&!priceInputData.equals("")&&!cntInput.equals(".")&&!priceInputData.equals(".")){
                    double cntValue = Double.parseDouble(cntInput);
                    double priceValue = Double.parseDouble(priceInputData);
                    if(taxEnabled&&!taxFreeCheckBox.isChecked()){
                        totalPrice = AppUtils.calculateItemPrice(cntValue, priceValue, pTypePos, vat);
                    } else {
                        totalPrice = AppUtils.calculateItemPrice(cntValue, priceValue, pTypePos, -1);
                    }
                }
                updateTotal(totalPrice);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        builder.setView(view);
        return builder.create();
    }

    /**
     * Both lists are read once per start through single-value listeners, so starting the dialog
     * again reloads them. A cancelled read is ignored and the spinner keeps what it had.
     */
    @Override
    public void onStart() {
        super.onStart();
        FirebaseDatabase.getInstance(App.database).getReference("userUnits").child(shoppingList.getOwner()).child(shoppingList.getLang()).orderByChild("name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The selection is set after each added name, so the last pass selects the item's
                // unit within the full list. indexOf gives -1 when the unit is not among the
                // names.
                unitNames.clear();
                for(DataSnapshot unitSnapshot: dataSnapshot.getChildren()){
                    Unit unit = unitSnapshot.getValue(Unit.class);
                    String name = unit.getName();
                    unitNames.add(name);
                    unitAdapter.notifyDataSetChanged();
                    int unitPosition = unitNames.indexOf(item.getUnit());
                    unitSpinner.setSelection(unitPosition);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        FirebaseDatabase.getInstance(App.database).getReference("userCategories").child(shoppingList.getOwner()).child(shoppingList.getLang()).orderByChild("catName").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Skipped when the fragment is detached, because getString and getColor need a
                // context.
                if(getActivity()==null) {
                    return;
                }

                categoryIds.clear();
                categories.clear();

                // The no-category entry is added first with id "0", so a Product whose category id
                // is "0" maps to position 0.
                categoryIds.add("0");
                categories.add(new Category(getString(R.string.no_category_str), ContextCompat.getColor(getActivity(), R.color.no_category), new HashMap<String, Object>()));

                for(DataSnapshot categorySnapshot: dataSnapshot.getChildren()){
                    Category cat = categorySnapshot.getValue(Category.class);
                    // The snapshot key becomes the category id and is kept at the same index as
                    // its category.
                    String catId = categorySnapshot.getRef().getKey();
                    categories.add(cat);
                    categoryIds.add(catId);
                    categoryAdapter.notifyDataSetChanged();
                }

                // categoryId and the dialog colours change only when the spinner reports this
                // selection to its listener.
                int categoryPosition = categoryIds.indexOf(item.getCatId());
                categorySpinner.setSelection(categoryPosition);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the screen on while the dialog shows, but only when the app-wide keepAwake flag is
        // set.
        if (App.keepAwake) {
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.setDialogStatusBarColor(EditItemDialog.this.getDialog(), catColor);
        }

        // The null check stops repeated resumes from adding a second listener. The single listener
        // is removed in onDestroy.
        if(favoriteListener==null){
            favoriteListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing node leaves isFavorite and the icon unchanged. An existing node is
                    // read as a Boolean.
                    if(dataSnapshot.exists()){
                        isFavorite = (Boolean) dataSnapshot.getValue();
                    } else {
                        return;
                    }

                    if(isFavorite){
                        favoriteButton.setImageResource(R.drawable.ic_fav_white_24dp);
                    } else {
                        favoriteButton.setImageResource(R.drawable.ic_fav_border_white_24dp);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            favoriteRef.addValueEventListener(favoriteListener);
        }
    }

    @Override
    public void onDestroy() {
        //Удаляем обработчик избранного, если он был назначен
        if(favoriteRef!=null && favoriteListener!=null){
            favoriteRef.removeEventListener(favoriteListener);
        }

        super.onDestroy();
    }

    /**
     * Does nothing when the trimmed name is empty. Otherwise it builds a new Product from the form
     * and checks whether its key is already used in userItems. It then either shows an error or
     * writes the list and user entries together and dismisses.
     */
    public void saveItem(){
        final String newNameFromInput = nameInput.getText().toString().trim();

        if(!newNameFromInput.equals("")){
            // Page 1 of the pager supplies the item's current per-shop price and price-type maps,
            // so values stored for other shops are kept.
            final AllItemsFragment allItemsFragment = (AllItemsFragment)activity.getSupportFragmentManager().findFragmentByTag("android:switcher:"+R.id.pager+":1");

            final String newName = AppUtils.capitalizeFirst(newNameFromInput);
            // The rate comes from the user profile, not from the tax-rate text on screen.
            double vat = user.getTaxRate();
            boolean isTaxFree = taxFreeCheckBox.isChecked();

            int pTypePos = priceTypeSpinner.getSelectedItemPosition();
            HashMap<String, Double> pMap = new HashMap<>();
            HashMap<String, Integer> pTMap = new HashMap<>();

            ParcelableProductRow productRow = allItemsFragment.findItemById(item.key);
            if(productRow!=null){
                // The existing maps are reused only when the row is found and the map is non-null.
                // Otherwise fresh maps hold just the current shop.
                if (productRow.product.getpMap() != null) pMap = productRow.product.getpMap();
                if (productRow.product.getpTMap() != null) pTMap = productRow.product.getpTMap();
            }

            // The current shop is always given an entry: price 0 and the selected type. The price
            // is replaced below when the field holds a digit.
            double priceInPer = 0;
            pMap.put(shoppingList.getShop(), priceInPer);
            pTMap.put(shoppingList.getShop(), pTypePos);

            //Proceed with updating values
            String unit = unitSpinner.getSelectedItem().toString();
            String comments = descriptionInput.getText().toString();

            double amount = 0;

            String amountVal = amountInput.getText().toString().trim();
            // The digit check keeps input such as "." away from parseDouble, and such input counts
            // as 0.
            if(!TextUtils.isEmpty(amountVal)&&AppUtils.containsDigit(amountVal)){
                amount = Double.parseDouble(amountVal);
            }

            String priceVal = priceInput.getText().toString().trim();
            if(!TextUtils.isEmpty(priceVal)&&AppUtils.containsDigit(priceVal)){
                priceInPer = Double.parseDouble(priceVal);
                pMap.put(shoppingList.getShop(), priceInPer);
            }

            // The total is recomputed from the parsed values rather than read from the total text,
            // with the same tax rule as the form.
            double totalPrice = 0;
            if(taxEnabled&&!taxFreeCheckBox.isChecked()){
                totalPrice = AppUtils.calculateItemPrice(amount, priceInPer, pTypePos, vat);
            } else {
                totalPrice = AppUtils.calculateItemPrice(amount, priceInPer, pTypePos, -1);
            }

            // The database key comes from the capitalised name, while itemId keeps the key the
            // dialog was opened with.
            String itemKey = AppUtils.encodeKey(newName);

            final DatabaseReference rootRef = FirebaseDatabase.getInstance(App.database).getReference();
            //Если название позиции изменилось, то удаляем существующий объект в списке и покупках, затем создаем новый
            //Если не удалить объект, то он останется в списке, а на сервер добавится новый
            final HashMap<String, Object> itemUpdate = new HashMap<>();

            // Bought state, adder and buyer are carried over from the original item. Everything
            // else comes from the form.
            Product newItem = new Product(newName, comments, priceInPer, totalPrice, categoryId, pTypePos, amount, unit, item.isBought(), item.getAddedBy(), item.getBoughtBy());

            newItem.setpMap(pMap);
            newItem.setpTMap(pTMap);
            // taxFree is set only when true; otherwise the Product keeps its default.
            if (isTaxFree) {
                newItem.setTaxFree(isTaxFree);
            }

            newItem.setFavorite(isFavorite);

            final Map<String, Object> newItemVal = newItem.toMap();
            final Map<String, Object> userItemVal = newItem.toUserItemsMap();

            // The new key is looked up first. If it already exists and the name changed, the save
            // is refused with a snackbar and the dialog stays open.
            rootRef.child("userItems").child(shoppingList.getOwner()).child(shoppingList.getLang()).child(itemKey).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()&&!newName.equals(item.getName())) {
                        Snackbar snackbar = Snackbar
                                .make(nameInput, getString(R.string.error_item_already_exists), Snackbar.LENGTH_LONG)
                                .setAction("Action", null);

                        // Changing message text color
                        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);

                        snackbar.show();
                    } else {
                        // Both entries go into one map, so a single updateChildren call writes the
                        // list and the user's items together.
                        itemUpdate.put("listItems/"+shoppingList.getOwner()+"/"+shoppingList.getShop()+"/"+listId+"/"+itemKey, newItemVal);
                        itemUpdate.put("userItems/"+shoppingList.getOwner()+"/"+shoppingList.getLang()+"/"+itemKey, userItemVal);

                        // On a rename the old listItems and userItems entries are set to null in
                        // the same update map. Any pImages record stored under the old key is
                        // copied to the new key and its old-id entry is set to null.
                        if(!newName.equals(item.getName())){
                            itemUpdate.put("listItems/"+shoppingList.getOwner()+"/"+shoppingList.getShop()+"/"+listId+"/"+itemId, null);
                            itemUpdate.put("userItems/"+shoppingList.getOwner()+"/"+shoppingList.getLang()+"/"+itemId, null);

                            //check and update images
                            rootRef.child("pImages").child(shoppingList.getOwner()).child(shoppingList.getLang()).child(itemId).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if(dataSnapshot.exists()) {
                                        ImageItem imageItem = dataSnapshot.getValue(ImageItem.class);
                                        itemUpdate.put("pImages/" + shoppingList.getOwner() + "/" + shoppingList.getLang() + "/" + itemKey, imageItem.toMap());
                                        itemUpdate.put("pImages/" + shoppingList.getOwner() + "/" + shoppingList.getLang() + "/" + itemId, null);
                                    }
                                    // Sent whether or not an image record existed, and it always
                                    // carries the rename deletions in the same map.
                                    rootRef.updateChildren(itemUpdate);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        } else {
                            rootRef.updateChildren(itemUpdate);
                        }

                        // Runs as soon as the write has been sent, without waiting for it to
                        // finish, and only when the list page exists.
                        if (activeListFragment != null) activeListFragment.dataController.delay = 0;

                        //Reset the input fields
                        nameInput.setText("");
                        amountInput.setText("");
                        priceInput.setText("");
                        descriptionInput.setText("");
                        priceTypeSpinner.setSelection(0);

                        EditItemDialog.this.dismiss();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Prints the value with String.valueOf and no rounding, followed by the user's currency. For
     * example, 0.1 + 0.2 shows as 0.30000000000000004 and 7 shows as 7.0.
     */
    private void updateTotal(double price){
        totalText.setText(getString(R.string.total_price)+" "+String.valueOf(price)+" "+user.getCurrency());
    }

    /**
     * Request code 0 is the camera, 1 the gallery, and Crop.REQUEST_CROP the crop step that both
     * of them start. Only a successful crop shows and uploads the picture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                //Restore the photo path if the fragment lost it while the camera was open
                if(imagePath==null){
                    imagePath = prefs.getString("mCurrentPhotoPath", null);
                    prefs.edit().remove("mCurrentPhotoPath").apply();
                }

                if (resultCode == Activity.RESULT_OK) {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // A bounds-only decode reads the width and height without loading pixels.
                    bitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, bitmapOptions);

                    int photoW = bitmapOptions.outWidth;
                    int photoH = bitmapOptions.outHeight;

                    Bitmap bitmap;
                    // Pictures that fit within maxImageSize on both sides are decoded as they are,
                    // and larger ones get a sample size from AppUtils.setSampleSize. With
                    // maxImageSize 1080, a 4000 by 3000 photo is sampled and a 1000 by 800 one is
                    // not.
                    if(photoW <= maxImageSize && photoH <= maxImageSize){
                        bitmap = BitmapFactory.decodeFile(imagePath);
                    } else {
                        bitmapOptions = AppUtils.setSampleSize(bitmapOptions, maxImageSize);

                        bitmap = BitmapFactory.decodeFile(imagePath, bitmapOptions);
                    }

                    ExifInterface exif = null;

                    try {
                        exif = new ExifInterface(imagePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if(exif!=null){
                        // Only the 90, 180 and 270 degree orientations are turned. A missing tag
                        // reads as 0, and any other value leaves the bitmap as decoded.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                bitmap = AppUtils.rotateBitmap(bitmap, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                bitmap = AppUtils.rotateBitmap(bitmap, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                bitmap = AppUtils.rotateBitmap(bitmap, 270);
                                break;
                        }
                    }

                    try {
                        // The camera's temporary file is removed, and the upright bitmap is
                        // written as JPEG at quality 60 to the item's photo file, which becomes
                        // imagePath. A failed compress deletes that file. On success the file is
                        // cropped in place to a square of at most 720 by 720, and the result comes
                        // back to this fragment.
                        new File(imagePath).delete();

                        File photoFile = AppUtils.getPhotoFile(user.getEmail(), user.getLang(), item.key);
                        if(photoFile!=null){
                            imagePath = photoFile.getAbsolutePath();

                            FileOutputStream fileOutputStream = new FileOutputStream(photoFile.getAbsolutePath());
                            if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream)){
                                photoFile.delete();
                            } else {
                                Uri uri = Uri.fromFile(photoFile);

                                final Context context = getActivity().getApplicationContext();
                                Crop.of(uri, uri).asSquare().withMaxSize(720, 720).start(context, this);
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A cancelled camera leaves only the temporary file, which is removed here.
                    new File(imagePath).delete();
                    imagePath = null;
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // The gallery file is read through a path resolved from the URI and is not
                    // deleted. Only the copy written below is cropped and uploaded.
                    Uri selectedImage = data.getData();

                    String picturePath = AppUtils.getFilePathFromUri(getActivity(), selectedImage);

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(picturePath, bitmapOptions);

                    int photoW = bitmapOptions.outWidth;
                    int photoH = bitmapOptions.outHeight;

                    Bitmap bitmap;
                    if(photoW <= maxImageSize && photoH <= maxImageSize){
                        bitmap = BitmapFactory.decodeFile(picturePath);
                    } else {
                        bitmapOptions = AppUtils.setSampleSize(bitmapOptions, maxImageSize);

                        bitmap = BitmapFactory.decodeFile(picturePath, bitmapOptions);
                    }

                    ExifInterface exif = null;

                    try {
                        exif = new ExifInterface(picturePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if(exif!=null){
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                bitmap = AppUtils.rotateBitmap(bitmap, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                bitmap = AppUtils.rotateBitmap(bitmap, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                bitmap = AppUtils.rotateBitmap(bitmap, 270);
                                break;
                        }
                    }

                    try {
                        File photoFile = AppUtils.getPhotoFile(user.getEmail(), user.getLang(), item.key);
                        if(photoFile!=null){
                            imagePath = photoFile.getAbsolutePath();

                            FileOutputStream fileOutputStream = new FileOutputStream(photoFile.getAbsolutePath());
                            if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream)){
                                photoFile.delete();
                            } else {
                                Uri uri = Uri.fromFile(photoFile);

                                final Context context = getActivity().getApplicationContext();
                                Crop.of(uri, uri).asSquare().withMaxSize(720, 720).start(context, this);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case Crop.REQUEST_CROP:
                switch (resultCode){
                    case Activity.RESULT_OK:
                        // imagePath here is the photo file written before cropping, which the crop
                        // replaced in place.
                        File imageFile = new File(imagePath);

                        Glide.with(getActivity()).load(imageFile).dontAnimate().into(imageView);
                        progressBar.setVisibility(View.GONE);
                        progressText.setVisibility(View.GONE);

                        // The path is recorded for crash reports only outside debug builds.
                        if(!App.isDebug){
                            com.crashlytics.android.Crashlytics.setString("mCurrentPhotoPath", imagePath);
                        }

                        uploadImage(imageFile);
                        break;
                    // A cancelled or failed crop deletes the photo file and forgets its path.
                    default:
                        new File(imagePath).delete();
                        imagePath = null;
                        break;
                }
                break;
        }
    }

    /**
     * Saves App.imageNames, releases the preview and the activity reference, and unregisters the
     * receiver added in onCreate.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        AppUtils.saveImageMap(getActivity(), shoppingList.getOwner(), shoppingList.getLang(), App.imageNames);
        nameInput.setCursorVisible(false);
        amountInput.setCursorVisible(false);
        priceInput.setCursorVisible(false);
        descriptionInput.setCursorVisible(false);
        activity = null;
        imageView.setImageDrawable(null);
        imageView.setBackground(null);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(imageReceiver);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = EditItemDialog.this.getDialog();
        // With a retained instance, clearing the dismiss message means tearing the dialog down on
        // a configuration change does not report a dismissal. onDismiss and its cleanup then run
        // only when the dialog is really closed.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Cancels an upload still running for the same item and records the new one in App.uploadMap.
     * It then starts ImageUploadService, points the item's image record at the new file name and
     * removes the old cached file.
     */
    private void uploadImage(File image){
        final DatabaseReference imagesRef = FirebaseDatabase.getInstance(App.database).getReference("pImages").child(user.getEmail()).child(shoppingList.getLang());
        final DatabaseReference itemImageRef = imagesRef.child(item.key);

        if(!App.isDebug){
            com.crashlytics.android.Crashlytics.setString("fbApp", App.database.getName());
            com.crashlytics.android.Crashlytics.setString("storagePath", App.fbStoragePath);
            com.crashlytics.android.Crashlytics.setString("ownerEmail", shoppingList.getOwner());
            com.crashlytics.android.Crashlytics.setString("lang", shoppingList.getLang());
            com.crashlytics.android.Crashlytics.setString("fileName", image.getName());
        }

        FirebaseStorage storage = FirebaseStorage.getInstance(App.database);
        final StorageReference storageRef = storage.getReferenceFromUrl(App.fbStoragePath).child(shoppingList.getOwner()).child(shoppingList.getLang()).child(image.getName());

        // App.uploadMap is keyed by the image record's URL. When the previous entry still has
        // active uploads, the first one is cancelled and its stored file is deleted before the new
        // entry replaces it.
        CachedFileRef cachedFileRef = App.uploadMap.get(itemImageRef.toString());
        if(cachedFileRef!=null){
            StorageReference oldStorageRef = FirebaseStorage.getInstance(App.database).getReferenceFromUrl(cachedFileRef.getStrgRefStr());

            List<com.google.firebase.storage.UploadTask> tasks = oldStorageRef.getActiveUploadTasks();
            if(tasks.size()>0){
                com.google.firebase.storage.UploadTask prevTask = tasks.get(0);
                prevTask.cancel();
                oldStorageRef.delete();
            }
        }

        // The entry pairs the local imagePath with the storage target and is in place before the
        // service starts.
        App.uploadMap.put(itemImageRef.toString(), new CachedFileRef(imagePath, storageRef));

        //Call a service to handle image uploading
        getActivity().startService(new Intent(getActivity(), ImageUploadService.class));

        // Only the file name is written, and updateChildren leaves the record's other fields as
        // they are.
        ImageItem newImage = new ImageItem(image.getName());
        itemImageRef.updateChildren(newImage.toMap());

        // Set here so the next tap on the picture opens the menu in the has-picture mode.
        hasImage = true;

        // The file named by the current map entry is removed from cacheDir/<owner>/<lang>.
        // App.imageNames itself is not changed here.
        if(App.imageNames.containsKey(item.key)){
            File folder = new File(StorageDirs.cacheDir+"/"+shoppingList.getOwner(), shoppingList.getLang());

            File oldImage = new File(folder, App.imageNames.get(item.key));

            oldImage.delete();
        }

        AppUtils.broadcastItemCacheClear(getActivity(), item.key);
    }

    /**
     * The tax row, which is visible only when tax is enabled for the user.
     */
    LinearLayout taxLayout;

    /**
     * Handles clear-item-cache broadcasts. When the ITEM_ID extra is this item and a cached file
     * for it exists under cacheDir/<user email>/<lang>, the preview reloads and the progress is
     * hidden.
     */
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String itemKey = intent.getStringExtra("ITEM_ID");
            if(App.imageNames.containsKey(itemKey)&&item.key.equals(itemKey)){
                File folder = new File(StorageDirs.cacheDir+"/"+user.getEmail(), user.getLang());
                File oldImage = new File(folder, App.imageNames.get(item.key));
                if(oldImage.exists()){
                    Glide.with(getActivity()).load(oldImage).dontAnimate().into(imageView);
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2 is handled. On a denial or an empty result, a black snackbar offers
        // the app settings. A grant does nothing here, so the picture option must be chosen again.
        switch (requestCode) {
            case 2: {
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission denied
                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, "", Snackbar.LENGTH_LONG);
                    Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
                    snackbarLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));

                    snackbar.setText(R.string.allow_ext_storage_message);

                    snackbar.setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.openAppSettings(getActivity());
                        }
                    });

                    // Show the bar
                    snackbar.show();
                }
                return;
            }
        }
    }
}
