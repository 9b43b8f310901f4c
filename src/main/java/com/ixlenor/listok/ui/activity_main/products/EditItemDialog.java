/*
 * A full-screen dialog for editing a saved product: its name, category, unit, description, price
 * and price type per shop, favorite flag and photo. onCreate copies the product's price maps and
 * photo state. onCreateDialog builds the views and wires their listeners. onStart loads units,
 * categories and shops from the Realtime Database and keeps a live listener on the favorite flag.
 * A photo comes from the camera, the gallery or an image search; camera and gallery images are
 * scaled, rotated, re-encoded and cropped, then uploadImage queues the file in App.uploadMap,
 * starts ImageUploadService and records the name under pImages. saveItem writes the product under
 * a key built from its name, and moves the item and its image entry when the name changes.
 */
package com.ixlenor.listok.ui.activity_main.products;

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
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Category;
import com.ixlenor.listok.model.ImageItem;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.model.Unit;
import com.ixlenor.listok.model.cache.CachedFileRef;
import com.ixlenor.listok.image_service.ImageUploadService;
import com.ixlenor.listok.ui.activity_active_list.dialogs.AddPictureDialog;
import com.ixlenor.listok.ui.activity_active_list.dialogs.CategorySpinnerAdapter;
import com.ixlenor.listok.ui.activity_active_list.dialogs.ImageDialog;
import com.ixlenor.listok.ui.activity_active_list.dialogs.ImageSearchDialog;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.ui.activity_main.shops2.ShopRepository;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.StorageDirs;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields are package-private, so UploadProgressListener and UploadSuccessListener can update
 * progressText, progressBar and imageView directly. The instance is retained across configuration
 * changes, so these fields outlive a single dialog view.
 */
public final class EditItemDialog extends DialogFragment {
    CoordinatorLayout coordinatorLayout;
    ImageView favoriteButton;
    Spinner unitSpinner, categorySpinner, shopSpinner, priceTypeSpinner;
    EditText itemNameEdit, priceEdit, descriptionEdit;

    /**
     * Backs unitAdapter. It starts empty, is filled from userUnits in onStart, and saveItem reads
     * the selected entry from it.
     */
    ArrayList<String> unitNames;
    ArrayAdapter<String> unitAdapter;

    /**
     * Parallel to categories: index i in one matches index i in the other. Index 0 is always the
     * "no category" entry, whose id is "0".
     */
    ArrayList<String> catIds;
    ArrayList<Category> categories;
    CategorySpinnerAdapter categoryAdapter;

    ArrayAdapter<String> priceTypeAdapter, shopAdapter;
    /**
     * Filled in onStart, while the spinner shows shopNames. A shop spinner position is used
     * directly as an index into this list, so both lists must stay the same length and order.
     */
    ArrayList<Shop> shopList;
    ArrayList<String> shopNames;
    ShopRepository shopLoader;
    SharedPreferences prefs;
    MainActivity mainActivity;

    /**
     * prices maps a shop key to a price, and priceTypes maps a shop key to a position in the
     * prise_type string array. The spinner and text listeners edit both maps in place, and
     * saveItem stores them.
     */
    HashMap<String, Double> prices;
    HashMap<String, Integer> priceTypes;
    Product product;
    /**
     * catId is the category id picked in the spinner. It stays null until the first selection
     * callback; itemId is the product's key from the arguments.
     */
    String catId, itemId;
    ImageView imageView;
    TextView progressText;
    ProgressBar progressBar;
    /**
     * Largest width or height, in pixels, that a camera or gallery image is decoded at before it
     * is re-encoded.
     */
    int maxImageSize;
    /**
     * Path of the image being prepared: first the camera target, then the re-encoded file that
     * Crop overwrites, or a path returned by image search. uploadImage records it in
     * App.uploadMap.
     */
    String photoPath;
    /**
     * Created once in onStart; onDestroy removes favoriteListener from it.
     */
    DatabaseReference favoriteRef;
    ValueEventListener favoriteListener;
    /**
     * hasPhoto is true when App.imageNames has an entry for product.key, and uploadImage sets it.
     * favorite mirrors the database value and is false until a value arrives.
     */
    boolean hasPhoto, favorite;
    /**
     * colorBrightness is the sum of the red, green and blue parts of catColor, from 0 to 765.
     */
    int catColor, colorBrightness;

    /**
     * Puts the product key, the serialized product and the category color in the arguments, which
     * onCreate reads back.
     */
    public static EditItemDialog newInstance(Product product, int catColor) {
        EditItemDialog f = new EditItemDialog();
        Bundle args = new Bundle();
        args.putString("ITEM_ID", product.key);
        args.putSerializable("PRODUCT", product);
        args.putInt("CAT_COLOR", catColor);
        f.setArguments(args);
        return f;
    }

    /**
     * Saves the same three values as the arguments, plus references to whichever of the three
     * child picture dialogs are open, so that onCreateDialog can find and close them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("ITEM_ID", itemId);
        outState.putSerializable("PRODUCT", product);
        outState.putInt("CAT_COLOR", catColor);

        ImageDialog showImage = (ImageDialog) getFragmentManager().findFragmentByTag("ShowImage_DialogFragment");
        if(showImage != null){
            getFragmentManager().putFragment(outState, "ShowImage_DialogFragment", showImage);
        }

        ImageSearchDialog imageSearchDialog = (ImageSearchDialog) getFragmentManager().findFragmentByTag("FindPicture_DialogFragment");
        if(imageSearchDialog != null){
            getFragmentManager().putFragment(outState, "FindPicture_DialogFragment", imageSearchDialog);
        }

        AddPictureDialog addPictureDialog = (AddPictureDialog) getFragmentManager().findFragmentByTag("AddPictureDialog");
        if(addPictureDialog != null){
            getFragmentManager().putFragment(outState, "AddPictureDialog", addPictureDialog);
        }

        // super runs last, after the child fragment references have been added to outState.
        super.onSaveInstanceState(outState);
    }

    /**
     * With the instance retained, this runs once per fragment, not on each rotation, so the maps
     * and the registered receiver survive re-creation of the view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        itemId = getArguments().getString("ITEM_ID");
        product = (Product) getArguments().getSerializable("PRODUCT");
        catColor = getArguments().getInt("CAT_COLOR");
        // Example: catColor (255, 200, 0) gives 455, a dark color, so it gets white icons and the
        // lighter label darkening.
        colorBrightness = Color.red(catColor) + Color.green(catColor) + Color.blue(catColor);

        mainActivity = (MainActivity) getActivity();
        prices = new HashMap<>();
        priceTypes = new HashMap<>();
        // putAll copies the entries into new maps, so the listeners below change these maps and
        // not the serialized product's own.
        if (product.getpMap() != null) {
            prices.putAll(product.getpMap());
        }
        if (product.getpTMap() != null) {
            priceTypes.putAll(product.getpTMap());
        }
        // The image-name map is shared across the app and loaded only once; later dialogs reuse
        // it.
        if(App.imageNames == null){
            App.imageNames = AppUtils.loadImageMap(getContext(), App.encodedEmail, App.language);
        }
        hasPhoto = App.imageNames.containsKey(product.key);
        // 360 dp is converted to pixels. On a screen with density 2.0, maxImageSize is 720.
        float photoSize = 360f;
        maxImageSize = (int) (photoSize * getActivity().getResources().getDisplayMetrics().density);
        // Receives the "clear-item-cache" broadcasts handled by imageReceiver. onDismiss
        // unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(imageReceiver, new IntentFilter("clear-item-cache"));
    }

    /**
     * After re-creation, the saved state refills the fields and closes any child picture dialog
     * left open. The view is then rebuilt and tinted from catColor.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mainActivity = (MainActivity) getActivity();
            itemId = savedInstanceState.getString("ITEM_ID");
            product = (Product) savedInstanceState.getSerializable("PRODUCT");
            catColor = savedInstanceState.getInt("CAT_COLOR");

            DialogFragment showImage = (ImageDialog) getFragmentManager().getFragment(savedInstanceState, "ShowImage_DialogFragment");
            if(showImage != null){
                showImage.dismiss();
            }

            DialogFragment imageSearchDialog = (ImageSearchDialog) getFragmentManager().getFragment(savedInstanceState, "FindPicture_DialogFragment");
            if(imageSearchDialog != null){
                imageSearchDialog.dismiss();
            }

            DialogFragment addPictureDialog = (AddPictureDialog) getFragmentManager().getFragment(savedInstanceState, "AddPictureDialog");
            if(addPictureDialog != null){
                addPictureDialog.dismiss();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomTheme_Dialog_FullScreen);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent, because AlertDialog.Builder.setView attaches the view
        // itself.
        View v = inflater.inflate(R.layout.dialog_edit_user_item, null);
        AppUtils.setHideKeyboardOnTouch(v.findViewById(R.id.containerLayout));

        // Thresholds on colorBrightness: above 700, labels use factor 0.5 instead of 0.9; above
        // 600, the check icon is black. White (765) gets both. (200, 200, 200) sums to exactly
        // 600, so it keeps 0.9 and a white icon.
        int darkenLabelColor = AppUtils.darkenColor(catColor, 0.9f);
        //Если цвет категории светлый затемняем текст сильнее
        if(colorBrightness > 700){
            darkenLabelColor = AppUtils.darkenColor(catColor, 0.5f);
        }

        final AppBarLayout appBar = (AppBarLayout) v.findViewById(R.id.app_bar);
        Drawable appBarBG = ResourcesCompat.getDrawable(getResources(), R.drawable.edit_item_ac_bar, null);
        // OVERLAY blends the darkened category color into the app bar drawable.
        appBarBG.setColorFilter(darkenLabelColor, PorterDuff.Mode.OVERLAY);
        appBar.setBackground(appBarBG);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        toolbar.setTitle(getString(R.string.title_edit_item));
        final FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
        fab.setBackgroundTintList(ColorStateList.valueOf(catColor));
        fab.setRippleColor(AppUtils.darkenColor(catColor, 0.8f));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveItem();
            }
        });
        if(colorBrightness > 600){
            fab.setImageResource(R.drawable.ic_check_black);
        } else {
            fab.setImageResource(R.drawable.ic_check_white);
        }

        final TextView label1 = (TextView) v.findViewById(R.id.label1);
        final TextView label2 = (TextView) v.findViewById(R.id.label2);
        final TextView label3 = (TextView) v.findViewById(R.id.label3);
        final TextView label4 = (TextView) v.findViewById(R.id.label4);
        final TextView label6 = (TextView) v.findViewById(R.id.label6);
        label1.setTextColor(darkenLabelColor);
        label2.setTextColor(darkenLabelColor);
        label3.setTextColor(darkenLabelColor);
        label4.setTextColor(darkenLabelColor);
        label6.setTextColor(darkenLabelColor);

        coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.dialogMainLayout);
        favoriteButton = (ImageView) v.findViewById(R.id.btn_favorite);
        itemNameEdit = (EditText) v.findViewById(R.id.edit_text_item_name);
        categorySpinner = (Spinner) v.findViewById(R.id.cat_selector);
        unitSpinner = (Spinner) v.findViewById(R.id.selector_unit);
        priceTypeSpinner = (Spinner) v.findViewById(R.id.selector_price);
        shopSpinner = (Spinner) v.findViewById(R.id.selector_shop);
        priceEdit = (EditText) v.findViewById(R.id.etPrice);
        descriptionEdit = (EditText) v.findViewById(R.id.etDescription);
        imageView = (ImageView) v.findViewById(R.id.image);
        progressText = (TextView) v.findViewById(R.id.tvProgress);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

//Индикатор спинера единиц измерения
        unitNames = new ArrayList<>();
        // The list starts empty; onStart fills it and notifies the adapter.
        unitAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_textview, unitNames);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);
//Индикатор спинера категорий
        catIds = new ArrayList<>();
        categories = new ArrayList<>();
        // CategorySpinnerAdapter shares the categories list object, so clearing and adding to it
        // in onStart changes what the spinner shows.
        categoryAdapter = new CategorySpinnerAdapter(getActivity(), categories);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);
//Индикатор спинера цен
        String[] priceLabels = getResources().getStringArray(R.array.prise_type);
        priceTypeAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_textview, priceLabels);
        priceTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
//Индикаторы спинера и названий магазинов
        shopList = new ArrayList<>();
        shopNames = new ArrayList<>();
        shopAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_spinner_textview, shopNames);
        shopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        itemNameEdit.setText(product.getName());
        descriptionEdit.setText(product.getDescr());

        // Writes the inverted value to the database. The icon and the favorite field change only
        // when favoriteListener reports the new value. The toast appears only when adding, not
        // when removing.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteRef.setValue(!favorite);
                if (!favorite) {
                    String itemName = itemNameEdit.getText().toString();
                    Toast.makeText(getActivity(),
                            String.format(getString(R.string.toast_add_to_favorite), itemName),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens the picture options. The listener is assigned after show(), and each option is
        // handled by its number.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The argument is 1 when a photo is already known for this product and 0
                // otherwise.
                AddPictureDialog addPictureDialog = AddPictureDialog.newInstance(hasPhoto ? 1 : 0);
                addPictureDialog.show(getActivity().getSupportFragmentManager(), "AddPictureDialog");
                addPictureDialog.listener = new AddPictureDialog.OptionListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        switch (option){
                            case 0:     //take photo with camera
                                // Without storage permission nothing is started here.
                                if(AppUtils.checkStoragePermission(EditItemDialog.this)){
                                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // Ensure that there's a camera activity to handle the intent
                                    boolean canTakePhoto = takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null;
                                    if (canTakePhoto) {
                                        // The path is kept both in the field and in preferences.
                                        // onActivityResult falls back to the preference when the
                                        // field was lost with the process.
                                        File photoFile = AppUtils.getPhotoCacheFile(App.encodedEmail, App.language, product.key);
                                        photoPath = photoFile.getAbsolutePath();
                                        //Помещаем путь к файлу во временный preferences, вдруг App и Activity умрут
                                        prefs.edit().putString("mCurrentPhotoPath", photoPath).apply();
                                        Uri photoUri = Uri.fromFile(photoFile);
                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                            String FILEPROVIDER = getActivity().getApplicationContext().getPackageName()+".fileprovider";
                                            photoUri = FileProvider.getUriForFile(getActivity(), FILEPROVIDER, photoFile);
                                        }
                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                        // Request codes 0 (camera) and 1 (gallery) are handled in
                                        // onActivityResult. The crop that follows returns under
                                        // Crop.REQUEST_CROP.
                                        startActivityForResult(takePictureIntent, 0);
                                    }
                                }
                                break;
                            case 1:     //take photo from gallery
                                if(AppUtils.checkStoragePermission(EditItemDialog.this)){
                                    // The gallery result comes back under request code 1.
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    startActivityForResult(Intent.createChooser(intent, getString(R.string.take_from_gallery)), 1);
                                }
                                break;
                            case 2:     //view photo
                                // Shows the stored photo by its saved image name.
                                ImageDialog.newInstance(App.imageNames.get(product.key), App.encodedEmail, App.language).show(getActivity().getSupportFragmentManager(), "ShowImage_DialogFragment");
                                break;
                            // Option 3 does nothing here.
                            case 3:
                                break;
                            case 4:     //find photo
                                // Searches by the product key and its current saved name, not by
                                // the text in the name field.
                                ImageSearchDialog imageSearchDialog = ImageSearchDialog.newInstance(product.key, product.getName(), App.encodedEmail, App.language);
                                imageSearchDialog.show(getActivity().getSupportFragmentManager(), "FindPicture_DialogFragment");
                                imageSearchDialog.listener = new ImageSearchDialog.ImageSelectionListener() {
                                    @Override
                                    public void onImageSelected(String imagePath) {
                                        // A searched image skips scaling and cropping. It is shown
                                        // and uploaded as it is, and a null path changes nothing.
                                        if (imagePath != null) {
                                            photoPath = imagePath;
                                            File imageFile = new File(photoPath);
                                            Glide.with(getActivity())
                                                    .load(imageFile)
                                                    .into(imageView);
                                            progressBar.setVisibility(View.GONE);
                                            progressText.setVisibility(View.GONE);
                                            uploadImage(imageFile);
                                        }
                                    }
                                };
                                break;
                        }
                    }
                };
            }
        });

        //image loader
        if(hasPhoto){
            // The photo cache lives in cacheDir/encodedEmail/language, and the file name comes
            // from App.imageNames.
            File dir = new File(StorageDirs.cacheDir+"/"+App.encodedEmail, App.language);
            if(!dir.exists()) dir.mkdirs();
            File cachedFile = new File(dir, App.imageNames.get(product.key));
            // A cached copy is shown at once. Otherwise the progress views are shown and the file
            // is downloaded into that same cache path.
            if(cachedFile.exists()){
                Glide.with(getActivity())
                        .load(cachedFile)
                        .into(imageView);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                //Скачиваем фотографию из Firebase Storage в кэш
                String imageName = App.imageNames.get(product.key);
                // getFile writes the Storage object into cachedFile. The success listener then
                // shows it, and the progress listener updates the percentage text.
                FirebaseStorage
                        .getInstance(App.database)
                        .getReferenceFromUrl(App.fbStoragePath)
                        .child(App.encodedEmail)
                        .child(App.language)
                        .child(imageName)
                        .getFile(cachedFile)
                        .addOnSuccessListener(new UploadSuccessListener(this, cachedFile))
                        .addOnProgressListener(new UploadProgressListener(this));
            }
        } else {
            // Without a known photo, a placeholder picture is shown.
            imageView.setImageResource(R.drawable.ic_picture_200dp);
        }

        //Listeners start
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes the parallel catIds and categories lists, so the chosen id
                // and color always belong together.
                catId = catIds.get(i);
                Category category = categories.get(i);
                // This local catColor hides the field. The field keeps the color passed in, and
                // onResume applies that one.
                int catColor = category.getCatColor();
                //обновляем цвет кнопки добавления и статусбара
                fab.setBackgroundTintList(ColorStateList.valueOf(catColor));
                fab.setRippleColor(AppUtils.darkenColor(catColor, 0.8f));
                int brightness = Color.red(catColor) + Color.green(catColor) + Color.blue(catColor);
                int darkenColor = AppUtils.darkenColor(catColor, 0.9f);
                //Если цвет категории светлый затемняем текст сильнее
                if(brightness > 700){
                    darkenColor = AppUtils.darkenColor(catColor, 0.5f);
                }
                if(brightness > 600){
                    fab.setImageResource(R.drawable.ic_check_black);
                } else {
                    fab.setImageResource(R.drawable.ic_check_white);
                }
                // Setting the status bar color needs API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AppUtils.setDialogStatusBarColor(getDialog(), catColor);
                }
                Drawable appBarBG = ResourcesCompat.getDrawable(mainActivity.getResources(), R.drawable.edit_item_ac_bar, null);
                appBarBG.setColorFilter(darkenColor, PorterDuff.Mode.OVERLAY);
                appBar.setBackground(appBarBG);
                label1.setTextColor(darkenColor);
                label2.setTextColor(darkenColor);
                label3.setTextColor(darkenColor);
                label4.setTextColor(darkenColor);
                label6.setTextColor(darkenColor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Saves on the keyboard Done action or on any key-down event, such as Enter on a hardware
        // keyboard. It returns true, so every editor action is consumed.
        itemNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    saveItem();
                }
                return true;
            }
        });

        //Каждый раз при изменении спинера магазина меняем спинер и цену
        shopSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is used directly as an index into shopList.
                String shopKey = shopList.get(i).key;
                // A shop with no stored price type leaves the spinner on its current selection.
                if (priceTypes.containsKey(shopKey)) {
                    int priceType = priceTypes.get(shopKey);
                    priceTypeSpinner.setSelection(priceType);
                }
                if (prices.containsKey(shopKey)) {
                    double price = prices.get(shopKey);
                    // The double is shown as Java formats it: 12.5 becomes "12.5", and 3 becomes
                    // "3.0".
                    priceEdit.setText(String.valueOf(price));
                } else {
                    // Clearing the field triggers priceTextWatcher, which then records 0 for this
                    // shop.
                    priceEdit.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //При изменении типа цены запоминаем его для выбранного магазина
        priceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                int shopPosition = shopSpinner.getSelectedItemPosition();
                // Skips the -1 "no selection" position and any position beyond the list.
                if (shopList.size() > shopPosition && shopPosition != -1) {
                    Shop shop = shopList.get(shopPosition);
                    priceTypes.put(shop.key, position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //При каждом изменении текста сразу запоминаем, главное чтобы был активный магазин
        TextWatcher priceTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With no shops loaded there is no shop to attach a price to, so the typed text is
                // not recorded.
                if (shopList.size() > 0) {
                    int shopPosition = shopSpinner.getSelectedItemPosition();
                    Shop shop = shopList.get(shopPosition);
                    // An empty field or a lone "." stores 0. Text such as "2." parses as 2.0.
                    if (!s.toString().equals("") && !s.toString().equals(".")) {
                        prices.put(shop.key, Double.valueOf(s.toString()));
                    } else {
                        prices.put(shop.key, 0d);
                    }
                }
            }
        };
        priceEdit.addTextChangedListener(priceTextWatcher);
        //Listeners end

        builder.setView(v);
        // The view is set on the builder, and the built dialog is returned.
        return builder.create();
    }

    /**
     * Runs each time the dialog becomes visible. Units and categories are read once per call, and
     * shops until their first delivery. The favorite listener is attached only the first time.
     */
    @Override
    public void onStart() {
        super.onStart();
        //Listener единиц измерения
        FirebaseDatabase.getInstance(App.database).getReference("userUnits").child(App.encodedEmail).child(App.language)
                .orderByChild("name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list is rebuilt on every delivery. The selection then follows the unit chosen
                // so far, at first the product's saved unit name.
                String chosenUnit = unitSpinner.getSelectedItem() != null ? unitSpinner.getSelectedItem().toString() : product.getUnit();
                // The selection is re-applied after each added unit. indexOf gives -1 until the
                // chosen name appears in the list.
                unitNames.clear();
                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                    Unit unit = snap.getValue(Unit.class);
                    unitNames.add(unit.getName());
                    unitAdapter.notifyDataSetChanged();
                    int unitPosition = unitNames.indexOf(chosenUnit);
                    unitSpinner.setSelection(unitPosition);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        //Listener категорий
        FirebaseDatabase.getInstance(App.database).getReference("userCategories").child(App.encodedEmail).child(App.language)
                .orderByChild("catName").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A callback can arrive after the fragment has left its activity, when getActivity
                // and getString can no longer be used.
                if (getActivity() == null) {
                    return;
                }
                catIds.clear();
                categories.clear();
                // The "no category" entry is added first with id "0", so a product whose category
                // id is "0" selects position 0.
                catIds.add("0");
                int nothingCatColor = ContextCompat.getColor(getActivity(), R.color.no_category);
                categories.add(new Category(getString(R.string.no_category_str), nothingCatColor, new HashMap<String, Object>()));
                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                    categories.add(snap.getValue(Category.class));
                    String catKey = snap.getRef().getKey();
                    catIds.add(catKey);
                    categoryAdapter.notifyDataSetChanged();
                }
                // The category chosen so far, at first the product's own.
                int catPosition = catIds.indexOf(catId != null ? catId : product.getCatId());
                categorySpinner.setSelection(catPosition);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        //Listener магазинов
        Query shopRef = FirebaseDatabase.getInstance(App.database)
                .getReference("userShops").child(App.encodedEmail).child(App.language).orderByChild("shopName");
        // ShopRepository reads the shops query and reports through listener.
        shopLoader = new ShopRepository(shopRef);
        shopLoader.listener = new ShopRepository.OnShopsChangedListener() {
            @Override
            public void onDataChanged() {
                shopList.clear();
                shopNames.clear();
                // The names drop the entry at indexOfShop("shareShop"). The spinner shows these
                // names, and its positions are used to index shopList.
                shopList.addAll(shopLoader.getShopsWithoutShared());
                //Названия магазинов без общего магазина
                ArrayList<String> names = new ArrayList<>();
                names.addAll(shopLoader.shopNames);
                int sharedIndex = shopLoader.indexOfShop("shareShop");
                if (sharedIndex != -1) {
                    names.remove(sharedIndex);
                }
                shopNames.addAll(names);
                // Attaching both adapters only now fills the shop and price-type spinners once
                // their data is ready.
                shopSpinner.setAdapter(shopAdapter);
                priceTypeSpinner.setAdapter(priceTypeAdapter);
                // Detaching after the first delivery means later changes to the shops do not reach
                // this dialog.
                shopLoader.detach();
            }
        };

        // onStart can run again on the same retained instance, and this guard keeps a second
        // favorite listener from being added.
        if(favoriteRef == null) {
            //Listener для избранного
            favoriteRef = FirebaseDatabase.getInstance(App.database).getReference("userItems")
                    .child(App.encodedEmail).child(App.language).child(itemId).child("favorite");
            favoriteListener = favoriteRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing node leaves favorite and the icon unchanged.
                    if (dataSnapshot.exists()) {
                        favorite = (Boolean) dataSnapshot.getValue();
                        if (favorite) {
                            favoriteButton.setImageResource(R.drawable.ic_fav_white_24dp);
                        } else {
                            favoriteButton.setImageResource(R.drawable.ic_fav_border_white_24dp);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Keeps the screen on while the dialog shows if App.keepAwake is set, and colors the status
     * bar with the color the dialog was opened with.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(App.keepAwake){
            Window dialogWindow = getDialog().getWindow();
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.setDialogStatusBarColor(getDialog(), catColor);
        }
    }

    /**
     * Validates the name, builds the product from the current inputs, checks for a name clash in
     * the database, and then writes it with one multi-path update.
     */
    public void saveItem() {
        String itemName = itemNameEdit.getText().toString().trim();
        // A name that is empty after trimming saves nothing and leaves the dialog open.
        if (!itemName.equals("")) {
            final String capitalizedName = AppUtils.capitalizeFirst(itemName);
            // Before the units have loaded, or without any, the product gets no unit.
            String unitName = unitSpinner.getSelectedItem() != null ? unitSpinner.getSelectedItem().toString() : "";
            String description = descriptionEdit.getText().toString();

            // The database key comes from the capitalized name, so renaming the product moves it
            // to a different key.
            String itemKey = AppUtils.encodeKey(capitalizedName);
            final DatabaseReference dbRef = FirebaseDatabase.getInstance(App.database).getReference();

            final HashMap<String, Object> updateMap = new HashMap<>();
            // This local product hides the field. EditItemDialog.this.product is still the
            // original being edited.
            Product product = new Product(capitalizedName, catId, unitName);
            product.setDescr(description);
            // prices is stored only when it has entries, while priceTypes is always stored.
            if (prices.size() != 0) {
                product.setpMap(prices);
            }
            product.setpTMap(priceTypes);
            product.setFavorite(favorite);
            final Map userMap = product.toUserItemsMap();

            dbRef.child("userItems").child(App.encodedEmail).child(App.language).child(itemKey)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // An existing key is a clash only when its name differs from the
                            // original's. Example: renaming "Milk" to "Bread" while "Bread" exists
                            // shows the snackbar; saving "Milk" again just overwrites the item.
                            if (dataSnapshot.exists() && !capitalizedName.equals(EditItemDialog.this.product.getName())) {
                                Snackbar snackbar = Snackbar.make(itemNameEdit, getString(R.string.error_item_already_exists), Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                View sbView = snackbar.getView();
                                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(Color.WHITE);
                                snackbar.show();
                            } else {
                                updateMap.put("userItems/" + App.encodedEmail + "/" + App.language + "/" + itemKey, userMap);
                                if (!capitalizedName.equals(EditItemDialog.this.product.getName())) {
                                    // Putting null at the old key deletes it in the same update
                                    // that writes the new key.
                                    updateMap.put("userItems/" + App.encodedEmail + "/" + App.language + "/" + itemId, null);

                                    // The image entry is looked up by the original key. If found,
                                    // it is copied under the new key and the itemId entry is
                                    // cleared in the same update.
                                    dbRef.child("pImages").child(App.encodedEmail).child(App.language)
                                            .child(itemId).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()) {
                                                ImageItem image = dataSnapshot.getValue(ImageItem.class);
                                                Map pImageMap = image.toMap();
                                                updateMap.put("pImages/" + App.encodedEmail + "/" + App.language + "/" + itemKey, pImageMap);
                                                updateMap.put("pImages/" + App.encodedEmail + "/" + App.language + "/" + itemId, null);
                                            }
                                            // On a rename, the update is sent only after the
                                            // pImages lookup returns, so the item move and the
                                            // image move go out together.
                                            dbRef.updateChildren(updateMap);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });

                                } else {
                                    dbRef.updateChildren(updateMap);
                                }
                                // On a rename, this runs as soon as the pImages lookup starts,
                                // before its result arrives.
                                itemNameEdit.setText("");
                                dismiss();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        }
    }

    /**
     * Request codes 0 (camera) and 1 (gallery) write a scaled, upright JPEG and start Crop. The
     * crop result then shows and uploads the file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0: {   //ACTION_IMAGE_CAPTURE
                // photoPath is null when the process was recreated during capture. The preference
                // saved before launching the camera restores it, and it is then removed.
                if (photoPath == null) {
                    photoPath = prefs.getString("mCurrentPhotoPath", null);
                    prefs.edit().remove("mCurrentPhotoPath").apply();
                }

                Activity activity = getActivity();
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap bitmap;
                    //уменьшаем размер Bitmap сразу при чтении
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode reads the width and height without loading any pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(photoPath, options);
                    // Only images wider or taller than maxImageSize are decoded with a sample size
                    // from AppUtils.setSampleSize.
                    if (options.outWidth > maxImageSize || options.outHeight > maxImageSize) {
                        options = AppUtils.setSampleSize(options, maxImageSize);
                        bitmap = BitmapFactory.decodeFile(photoPath, options);
                    } else {
                        bitmap = BitmapFactory.decodeFile(photoPath);
                    }
                    // If the EXIF data cannot be read, ei stays null and the bitmap is left
                    // unrotated.
                    ExifInterface ei = null;
                    try {
                        ei = new ExifInterface(photoPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (ei != null) {
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);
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
                        // The full-size camera file is deleted, and the scaled copy is written to
                        // the product's photo file.
                        File noChangeFile = new File(photoPath);
                        noChangeFile.delete();
                        File file = AppUtils.getPhotoFile(App.encodedEmail, App.language, product.key);
                        if (file != null) {
                            photoPath = file.getAbsolutePath();
                            FileOutputStream fOut = new FileOutputStream(file.getAbsolutePath());
                            // The bitmap is re-encoded as a JPEG at quality 60.
                            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
                            fOut.close();
                            // If compression fails, the partial file is removed and no crop is
                            // started.
                            if (!compressed) {
                                file.delete();
                                return;
                            }
                            Uri outputUri = Uri.fromFile(file);
                            Context context = getActivity().getApplicationContext();
                            // Input and output are the same URI, so the crop replaces the file at
                            // photoPath. It is square and at most 720 by 720, and it returns under
                            // Crop.REQUEST_CROP.
                            Crop.of(outputUri, outputUri).asSquare().withMaxSize(720, 720).start(context, this);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The capture was cancelled, so the reserved target file is removed and the
                    // path forgotten.
                    File toDeleteFile = new File(photoPath);
                    toDeleteFile.delete();
                    photoPath = null;
                }
                break;
            }

            // Same processing as the camera case, except that the picked source file is only read
            // and never deleted.
            case 1: {   //Take photo from gallery. ACTION_PICK.
                Activity activity = getActivity();
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap bitmap;
                    Uri selectedImage = data.getData();
                    // The content URI is converted to a file path, because
                    // BitmapFactory.decodeFile and ExifInterface both read from a path here.
                    String selectedPath = AppUtils.getFilePathFromUri(getActivity(), selectedImage);
                    //уменьшаем размер Bitmap сразу при чтении
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(selectedPath, options);
                    if (options.outWidth > maxImageSize || options.outHeight > maxImageSize) {
                        options = AppUtils.setSampleSize(options, maxImageSize);
                        bitmap = BitmapFactory.decodeFile(selectedPath, options);
                    } else {
                        bitmap = BitmapFactory.decodeFile(selectedPath);
                    }
                    ExifInterface ei = null;
                    try {
                        ei = new ExifInterface(selectedPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (ei != null) {
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);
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
                        File file = AppUtils.getPhotoFile(App.encodedEmail, App.language, product.key);
                        if (file != null) {
                            photoPath = file.getAbsolutePath();
                            FileOutputStream fOut = new FileOutputStream(file.getAbsolutePath());
                            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
                            fOut.close();
                            if (!compressed) {
                                file.delete();
                                return;
                            }
                            Uri outputUri = Uri.fromFile(file);
                            Context context = getActivity().getApplicationContext();
                            Crop.of(outputUri, outputUri).asSquare().withMaxSize(720, 720).start(context, this);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // The crop overwrote the file at photoPath. On success it is shown and uploaded; on
            // cancel the file is deleted.
            case Crop.REQUEST_CROP: { //После кропа показываем фотографию и загружаем её
                Activity activity = getActivity();
                if (resultCode == Activity.RESULT_OK) {
                    final File imageFile = new File(photoPath);
                    Glide.with(getActivity())
                            .load(imageFile)
                            .into(imageView);
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    uploadImage(imageFile);
                } else {
                    File toDeleteFile = new File(photoPath);
                    toDeleteFile.delete();
                    photoPath = null;
                }
            }
        }
    }

    /**
     * Saves the shared image-name map, clears the image and cursors, and unregisters the receiver
     * added in onCreate.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        AppUtils.saveImageMap(getActivity(), App.encodedEmail, App.language, App.imageNames);

        itemNameEdit.setCursorVisible(false);
        priceEdit.setCursorVisible(false);
        descriptionEdit.setCursorVisible(false);
        mainActivity = null;
        imageView.setImageDrawable(null);
        imageView.setBackground(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(imageReceiver);
    }

    @Override
    public void onDestroy() {
        // Detaches the favorite listener added in onStart, so it stops updating this fragment.
        favoriteRef.removeEventListener(favoriteListener);
        super.onDestroy();
    }

    // Retained dialog must not send its dismiss message when the view is destroyed
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Queues imageFile for upload under the product key. Any running upload for the same key is
     * replaced, the image name is recorded in pImages, and the old cached copy is dropped.
     */
    private void uploadImage(File imageFile) {
        DatabaseReference pImageRef = FirebaseDatabase.getInstance(App.database).getReference("pImages")
                .child(App.encodedEmail).child(App.language).child(product.key);
        StorageReference storageRef = FirebaseStorage.getInstance(App.database)
                .getReferenceFromUrl(App.fbStoragePath).child(App.encodedEmail)
                .child(App.language).child(imageFile.getName());

        // App.uploadMap is keyed by the string form of this product's pImages reference, so each
        // product has at most one pending upload entry.
        CachedFileRef stringRef = App.uploadMap.get(pImageRef.toString());
        if (stringRef != null) {
            // If an earlier upload for this product is still running, its first task is cancelled
            // and its Storage object deleted before the new entry replaces it.
            StorageReference oldImageRef = FirebaseStorage.getInstance(App.database).getReferenceFromUrl(stringRef.getStrgRefStr());
            List<UploadTask> runningTasks = oldImageRef.getActiveUploadTasks();
            if (runningTasks.size() > 0) {
                runningTasks.get(0).cancel();
                //Удаляем старую фотографию, если существует string на старую фотографию
                oldImageRef.delete();
            }
        }
        //Добавляем ссылку на загрузочный файл и его Firebase Storage ссылку в коллекцию
        App.uploadMap.put(pImageRef.toString(), new CachedFileRef(photoPath, storageRef));

        //Запускаем iService для загрузки фотографии.
        Intent intent = new Intent(getActivity(), ImageUploadService.class);
        // The service is started after the map entry is written.
        getActivity().startService(intent);

        //Создаем string на фотографию и сохраняем в базу.
        ImageItem image = new ImageItem(imageFile.getName());
        Map imageMap = image.toMap();
        // Writes the new image name to pImages for this product key.
        pImageRef.updateChildren(imageMap);
        hasPhoto = true;
        //удаляем кэшированную фотографию при загрузке новой
        if(App.imageNames.containsKey(product.key)) {
            File cacheDir = new File(StorageDirs.cacheDir + "/" + App.encodedEmail, App.language);
            File deleteFile = new File(cacheDir, App.imageNames.get(product.key));
            deleteFile.delete();
        }
        // Broadcasts the product key so that listeners can clear this item's cache.
        AppUtils.broadcastItemCacheClear(getActivity(), product.key);
    }

    /**
     * Reloads the photo from the cache when a "clear-item-cache" broadcast names this dialog's
     * product and an image name is known for it.
     */
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageKey = intent.getStringExtra("ITEM_ID");
            if (App.imageNames.containsKey(messageKey) && product.key.equals(messageKey)) {
                File file = new File(StorageDirs.cacheDir+"/"+App.encodedEmail+"/"+App.language, App.imageNames.get(product.key));
                // A missing cache file leaves the current image and progress views as they are.
                if (file.exists()) {
                    Glide.with(getActivity())
                            .load(file)
                            .dontAnimate()
                            .into(imageView);
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * For request code 2, if the permission is denied or the request is cancelled (empty result
     * arrays), shows a snackbar whose action opens the app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, "", Snackbar.LENGTH_LONG);
                    Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
                    layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
                    snackbar.setText(R.string.allow_ext_storage_message);
                    snackbar.setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.openAppSettings(getActivity());
                        }
                    });
                    snackbar.show();
                }
                break;
            }
        }
    }
}
