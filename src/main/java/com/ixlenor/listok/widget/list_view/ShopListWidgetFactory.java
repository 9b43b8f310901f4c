/*
 * Builds the rows of a home-screen shopping-list widget. The constructor takes the widget id and
 * list identity from the intent, onCreate restores saved rows and draws two placeholder images,
 * and onDataSetChanged decides on each call whether to start, stop or keep an ImageCacheSync
 * loader, posting its setup to the handler. The loader's callback groups unbought items by
 * category into widgetItems, saves them, writes alert and price lines to prefs, writes counts back
 * to the database and triggers a widget update. getViewAt then draws each row in the current
 * theme, with a circular image taken from imageCache or decoded from disk.
 */
package com.ixlenor.listok.widget.list_view;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.ui.activity_active_list.ActiveListSync;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.StorageDirs;
import com.ixlenor.listok.utils.comparator.CatPositionComparator;
import com.ixlenor.listok.utils.list_view_loader.BitmapLruCache;
import com.ixlenor.listok.utils.list_view_loader.cache.CacheEntry;
import com.ixlenor.listok.widget.MyWidgetProvider;
import com.ixlenor.listok.widget.a.ImageCacheSync;
import com.ixlenor.listok.widget.model.WidgetListItem;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * One instance serves one widget id; every preference key and saved-object key below is suffixed
 * with widgetId, so each widget keeps its own state.
 */
public final class ShopListWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Cache keys for the two placeholder bitmaps built in onCreate; getViewAt uses them for rows
     * with no entry in imageNames, so an item key equal to either string would share that entry.
     */
    protected String placeholderCheckedKey = "noImageCheck";
    protected String placeholderUncheckedKey = "noImageUnCheck";
    Context context;
    SharedPreferences prefs;
    int widgetId;

    String shopId;
    /**
     * Either shopId or the literal shareShop when the list belongs to another user; it becomes the
     * middle segment of the userLists path handed to the loader.
     */
    String shopKey;
    String listId;
    String listOwnerEmail;
    String userEmail;
    String lang;

    /**
     * Rows the widget shows: restored in onCreate, rebuilt by the loader callback, and read by
     * getCount, getViewAt and getItemId.
     */
    ArrayList<WidgetListItem> widgetItems;

    FirebaseDatabase database;
    DatabaseReference itemsReference;
    ImageCacheSync dataLoader;

    /**
     * Created while the factory is constructed, so posted runnables run later on that thread's
     * Looper, after onDataSetChanged has returned, not inside it.
     */
    Handler handler = new Handler();
    /**
     * Whether the live loader should run. It is reloaded from prefs on every onDataSetChanged with
     * a default of true, set true by the posted runnables, and passed along in each click intent.
     */
    boolean active = false;
    /**
     * Holds circular bitmaps keyed by item key, plus the two placeholders; each entry remembers
     * the bought state it was drawn for.
     */
    protected BitmapLruCache imageCache = new BitmapLruCache();
    /**
     * Largest side, in pixels, that an item image may be decoded at before it is sampled down; set
     * from 24 dp in the constructor.
     */
    float maxImageSize;

    /**
     * Maps an item key to an image file name. An item with an entry is drawn from that file; one
     * without gets a placeholder.
     */
    HashMap<String, String> imageNames;

    /**
     * Reads the first list identity from the launching intent. onDataSetChanged later compares
     * listId with the value in prefs to detect a list switch.
     */
    ShopListWidgetFactory(Context context, Intent intent) {

        this.context = context;
        String WIDGET_PREF = "widget_pref";
        prefs = context.getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE);
        // Falls back to INVALID_APPWIDGET_ID when the extra is absent, and that value would then
        // be used in every key suffix.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        listOwnerEmail = intent.getStringExtra("LIST_OWNER_EMAIL");
        shopId = intent.getStringExtra("SHOP_ID");
        // The current user's encoded email. Comparing it with the owner decides shopKey here, and
        // again when the list changes.
        userEmail = App.encodedEmail;

        if (!listOwnerEmail.equals(userEmail)) {
            shopKey = "shareShop";
        } else {
            shopKey = shopId;
        }
        listId = intent.getStringExtra("LIST_ID");
        lang = intent.getStringExtra("lang");

        // 24 dp converted to pixels: a density of 2.0 gives 48, and 3.0 gives 72.
        float px = 24;
        maxImageSize = context.getResources().getDisplayMetrics().density * px;

        imageNames = new HashMap<>();

        // clearItemReceiver is a field initializer, and those run before the constructor body, so
        // it is already set here; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(clearItemReceiver,
                new IntentFilter("clear-item-cache"));
    }

    @Override
    public void onCreate() {

        // Restores rows saved by an earlier callback, so the widget can draw the last known list
        // before any database data arrives; a missing object yields an empty list.
        widgetItems = (ArrayList<WidgetListItem>) App.loadObject(context, "widgetData" + widgetId);

        if (widgetItems == null) {
            widgetItems = new ArrayList<>();
        }

        // Replaces the empty map from the constructor with the image names already known for this
        // owner and language.
        imageNames = AppUtils.loadImageMap(context, listOwnerEmail, lang);

        // cache placeholders' images:

        // checked placeholder
        Drawable[] layers = new Drawable[2];
        layers[0] = ContextCompat.getDrawable(context, R.drawable.picture);
        layers[1] = ContextCompat.getDrawable(context, R.drawable.pic_check);
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // The bitmap takes the layered drawable's intrinsic size, so the check mark is drawn over
        // the picture at full size before the circle crop.
        Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        layerDrawable.draw(canvas);
        Bitmap circleBitmap = AppUtils.makeCircularBitmap(bitmap);

        // The third argument is stored as the entry's checked flag; placeholder entries are
        // fetched by key only, so that flag is never compared for them.
        imageCache.put(placeholderCheckedKey, circleBitmap, true);

        // unchecked placeholder
        Drawable placeholder = ContextCompat.getDrawable(context, R.drawable.picture);
        Bitmap placeholderBitmap = Bitmap.createBitmap(placeholder.getIntrinsicWidth(), placeholder.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas placeholderCanvas = new Canvas(placeholderBitmap);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // The white fill is drawn first, so transparent parts of the picture show white after the
        // circle crop.
        placeholderCanvas.drawRect(0, 0, placeholder.getIntrinsicWidth(), placeholder.getIntrinsicHeight(), paint);

        placeholder.setBounds(0, 0, placeholderCanvas.getWidth(), placeholderCanvas.getHeight());
        placeholder.draw(placeholderCanvas);
        Bitmap placeholderCircle = AppUtils.makeCircularBitmap(placeholderBitmap);

        imageCache.put(placeholderUncheckedKey, placeholderCircle, true);

    }

    /**
     * Picks one of four actions from prefs and current state: switch to a new list, start a loader
     * for the current list, stop the loader when inactive, or only reschedule a sync while active.
     * Loaders are built later on the handler, so this method returns before any data arrives.
     */
    @Override
    public void onDataSetChanged() {

        // A LIST_ID for this widget in prefs that differs from the one held means a list switch;
        // null means none was stored and never triggers a switch.
        String listIdNew = prefs.getString("LIST_ID" + widgetId, null);
        // Read before the branches, so the stop branch below sees the latest stored value.
        active = prefs.getBoolean("active" + widgetId, true);

        if (listIdNew != null && !listIdNew.equals(listId)) {

            // Old rows are cleared and the old loader released before the identity fields are
            // replaced from prefs.
            widgetItems.clear();
            if (dataLoader != null) {
                dataLoader.release();
            }

            shopId = prefs.getString("SHOP_ID" + widgetId, null);
            listId = prefs.getString("LIST_ID" + widgetId, null);
            listOwnerEmail = prefs.getString("LIST_OWNER_EMAIL" + widgetId, null);
            lang = prefs.getString("lang" + widgetId, null);
            if (!listOwnerEmail.equals(userEmail)) {
                shopKey = "shareShop";
            } else {
                shopKey = shopId;
            }

            // The runnable reads the fields when it runs, so it uses the values just loaded from
            // prefs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.scheduleWidgetSync(context, widgetId);

                    // A list switch reactivates the widget even when prefs said inactive.
                    active = true;

                    database = FirebaseDatabase.getInstance(App.database);
                    // Categories are ordered by their position child for this shop; the comparator
                    // in the callback is given the same shopId.
                    DatabaseReference categoriesRef = database.getReference("userCategories").child(listOwnerEmail).child(lang);
                    itemsReference = database.getReference("listItems").child(listOwnerEmail).child(shopId).child(listId);

                    Query itemsQuery = itemsReference.orderByChild("name");
                    Query catsPositionQuery = categoriesRef.orderByChild("position" + "/" + shopId);

                    DatabaseReference usersRef = database.getReference("users").child(listOwnerEmail);
                    DatabaseReference sharedWithRef = database.getReference("sharedWith").child(listOwnerEmail).child(shopId).child(listId);
                    // userLists is keyed by the viewing user, not the owner, and uses shopKey, so
                    // a shared list resolves under shareShop.
                    DatabaseReference userListsRef = database.getReference("userLists").child(userEmail).child(shopKey).child(listId);
                    DatabaseReference imagesRef = database.getReference("pImages").child(listOwnerEmail).child(lang);

                    // All six references, plus owner and language, go to one loader; the callback
                    // assigned next is how its data reaches the widget.
                    dataLoader = new ImageCacheSync(itemsQuery, catsPositionQuery, usersRef, sharedWithRef,
                            imagesRef, userListsRef, listOwnerEmail, lang, context);


                    // Runs each time the loader reports data. It rebuilds widgetItems, stores the
                    // derived state and then triggers a widget update.
                    dataLoader.callback = new ActiveListSync.Callback() {
                        @Override
                        public void onDataChanged() {
                            // Returns early when a callback arrives after the stop branch has set
                            // dataLoader to null.
                            if (dataLoader == null) {
                                return;
                            }
                            // A null list makes the callback broadcast removelist with this
                            // LIST_ID and stop. Rows, prefs and totals are left as they were.
                            if (dataLoader.list == null) {
                                Bundle args = new Bundle();
                                args.putString("LIST_ID", listId);
                                AppUtils.sendWidgetBroadcast(context, "com.ixlenor.listok.widget_dark.removelist", args);
                                return;
                            }
                            // delay is reset to 0 whenever a data update is handled here.
                            dataLoader.delay = 0;
                            // The map is cleared and refilled rather than replaced, so getViewAt
                            // keeps using the same map instance.
                            imageNames.clear();
                            imageNames.putAll(dataLoader.fileNames);

                            String currency = dataLoader.user.getCurrency();
                            ArrayList<Product> allProductsList = dataLoader.getItems();
                            // Taken before bought items are removed, so it counts every item in
                            // the list.
                            int allProductsCnt = allProductsList.size();
                            ArrayList<Product> boughtProducts = new ArrayList<>();
                            ArrayList<WidgetListItem> boughtList = new ArrayList<>();
                            ArrayList<WidgetListItem> unassignedList = new ArrayList<>();

                            BigDecimal listPrice = new BigDecimal(0);
                            BigDecimal boughtTotal = new BigDecimal(0);


                            // One pass sums every item's total into listPrice and the bought ones
                            // into boughtTotal. BigDecimal.valueOf uses the double's decimal
                            // string, so 1.1 plus 2.2 sums to exactly 3.3.
                            for (Product p : allProductsList) {
                                listPrice = listPrice.add(BigDecimal.valueOf(p.getTotalP()));
                                if (p.isBought()) {
                                    boughtProducts.add(p);

                                    boughtTotal = boughtTotal.add(BigDecimal.valueOf(p.getTotalP()));

                                    String catId = p.getCatId();
                                    // A bought row in an unknown category falls back to the
                                    // no_category colour.
                                    int catColor = ContextCompat.getColor(context, R.color.no_category);

                                    if (dataLoader.getCategory(catId) != null) {
                                        catColor = dataLoader.getCategory(catId).getCatColor();
                                    }

                                    // boughtList is only counted later, for the bought part of
                                    // goodsNumber; bought rows never enter widgetItems.
                                    boughtList.add(new WidgetListItem(p.key, p.getName(), p.getDescr(), p.getTotalP(),
                                            p.getCount(), p.getUnit(), p.isBought(), p.getBoughtBy(), catColor, currency));

                                }
                            }

                            // From here on allProductsList holds only unbought items; removeAll
                            // matches elements by equals.
                            allProductsList.removeAll(boughtProducts);

                            // Ordered by CatPositionComparator using the loader's categories and
                            // this shopId; the grouping loop keeps that order for rows in known
                            // categories.
                            Collections.sort(allProductsList, new CatPositionComparator(dataLoader.categoriesByKey, shopId));

                            widgetItems.clear();

                            // If there is no unbought item, or the first one has a null category,
                            // the whole block is skipped and widgetItems stays empty.
                            String currentCatId = null;
                            if (allProductsList.size() > 0) {
                                currentCatId = allProductsList.get(0).getCatId();
                            }
                            if (currentCatId != null) {

                                int currentCatColor = ContextCompat.getColor(context, R.color.no_category);
                                if (dataLoader.getCategory(currentCatId) != null) {
                                    currentCatColor = dataLoader.getCategory(currentCatId).getCatColor();
                                }

                                // Walks the sorted items and recomputes the colour whenever the
                                // category changes. Items in a known category are appended in
                                // order, items whose category the loader does not know go to
                                // unassignedList, and items with a null category are dropped.
                                // Sorted categories A, A, X (unknown), B give rows A, A, B, X.
                                for (Product p : allProductsList) {
                                    if (p.getCatId() != null) {
                                        if (currentCatId.equals(p.getCatId())) {
                                            if (dataLoader.getCategory(currentCatId) != null) {
                                                widgetItems.add(new WidgetListItem(p.key, p.getName(), p.getDescr(), p.getTotalP(),
                                                        p.getCount(), p.getUnit(), p.isBought(), p.getBoughtBy(), currentCatColor, currency));
                                            } else {
                                                unassignedList.add(new WidgetListItem(p.key, p.getName(), p.getDescr(), p.getTotalP(),
                                                        p.getCount(), p.getUnit(), p.isBought(), p.getBoughtBy(), currentCatColor, currency));
                                            }
                                        } else {
                                            currentCatId = p.getCatId();

                                            currentCatColor = ContextCompat.getColor(context, R.color.no_category);
                                            if (dataLoader.getCategory(currentCatId) != null) {
                                                currentCatColor = dataLoader.getCategory(currentCatId).getCatColor();

                                                widgetItems.add(new WidgetListItem(p.key, p.getName(), p.getDescr(), p.getTotalP(),
                                                        p.getCount(), p.getUnit(), p.isBought(), p.getBoughtBy(), currentCatColor, currency));
                                            } else {
                                                unassignedList.add(new WidgetListItem(p.key, p.getName(), p.getDescr(), p.getTotalP(),
                                                        p.getCount(), p.getUnit(), p.isBought(), p.getBoughtBy(), currentCatColor, currency));
                                            }
                                        }
                                    }
                                }
                                // Rows in unknown categories always come after all the others.
                                if (unassignedList.size() > 0) {
                                    widgetItems.addAll(unassignedList);
                                }
                            }
                            // alert is empty when the list has no items, finish when items exist
                            // but no row is shown (for example, all are bought), and otherwise an
                            // empty string.
                            if (allProductsCnt == 0) {
                                prefs.edit().putString("alert" + widgetId, "empty").apply();
                            } else if (widgetItems.size() == 0) {
                                prefs.edit().putString("alert" + widgetId, "finish").apply();
                            } else {
                                prefs.edit().putString("alert" + widgetId, "").apply();
                            }

                            // Saved under the same key that onCreate reads, so a recreated factory
                            // starts from these rows.
                            App.saveObject(context, widgetItems, "widgetData" + widgetId);

                            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

                            // For example, 2 bought out of 5 items gives 2/5.
                            String goodsNumb = boughtList.size() + "/" + allProductsCnt;
                            String listP = String.valueOf(listPrice);
                            String boughtP = String.valueOf(boughtTotal);

                            HashMap<String, Object> updates = new HashMap<>();
                            // Both entries go into one map built for the list members, which a
                            // single updateChildren call on the root then writes as one multi-path
                            // update.
                            AppUtils.putUserListEntries(dataLoader.members, shopId, listId, listOwnerEmail, updates,
                                    "goodsNumber", goodsNumb);
                            AppUtils.putUserListEntries(dataLoader.members, shopId, listId, listOwnerEmail, updates,
                                    "listP", listP);
                            database.getReference().updateChildren(updates);

                            // compareTo is used because equals would treat 0 and 0.0 as different:
                            // a sum of 0.0 totals still counts as zero and leaves the price line
                            // empty.
                            if (listPrice.compareTo(new BigDecimal("0")) == 0) {
                                prefs.edit().putString("priceLine" + widgetId, "").apply();
                            } else {
                                // For example, boughtTotal 3.5 and listPrice 10.0 give the bought
                                // label, then 3.5/10.0, then the currency.
                                String priceInfo = context.getString(R.string.slide_view_bought) +
                                        " " + boughtP + "/" + listP + " " + currency;
                                prefs.edit().putString("priceLine" + widgetId, priceInfo).apply();
                            }
                            // Called last, after the rows, the alert and the price line have been
                            // stored.
                            MyWidgetProvider.scheduleUpdate(context, widgetManager, prefs, widgetId);
                        }
                    };
                }
            });


        } else if (dataLoader == null && active) {

            // Covers a missing loader while active, such as after the stop branch ran and prefs
            // turned active again. It builds a loader for the identity already held, with the same
            // steps and callback as the list-switch branch.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.scheduleWidgetSync(context, widgetId);

                    active = true;

                    database = FirebaseDatabase.getInstance(App.database);
                    DatabaseReference categoriesRef = database.getReference("userCategories").child(listOwnerEmail).child(lang);
                    itemsReference = database.getReference("listItems").child(listOwnerEmail).child(shopId).child(listId);

                    Query itemsQuery = itemsReference.orderByChild("name");
                    Query catsPositionQuery = categoriesRef.orderByChild("position" + "/" + shopId);

                    DatabaseReference usersRef = database.getReference("users").child(listOwnerEmail);
                    DatabaseReference sharedWithRef = database.getReference("sharedWith").child(listOwnerEmail).child(shopId).child(listId);
                    DatabaseReference userListsRef = database.getReference("userLists").child(userEmail).child(shopKey).child(listId);
                    DatabaseReference imagesRef = database.getReference("pImages").child(listOwnerEmail).child(lang);

                    dataLoader = new ImageCacheSync(itemsQuery, catsPositionQuery, usersRef, sharedWithRef,
                            imagesRef, userListsRef, listOwnerEmail, lang, context);



                    dataLoader.callback = new ActiveListSync.Callback() {
                        @Override
                        public void onDataChanged() {
                            if (dataLoader == null) {
                                return;
                            }
                            // As in the first callback, a null list broadcasts removelist and
                            // leaves the stored rows and prefs untouched.
                            if (dataLoader.list == null) {
                                Bundle args = new Bundle();
                                args.putString("LIST_ID", listId);
                                AppUtils.sendWidgetBroadcast(context, "com.ixlenor.listok.widget_dark.removelist", args);
                                return;
                            }
                            dataLoader.delay = 0;
                            imageNames.clear();
                            imageNames.putAll(dataLoader.fileNames);

                            String currency = dataLoader.user.getCurrency();
                            ArrayList<Product> allProductsList = dataLoader.getItems();
                            int allProductsCnt = allProductsList.size();
                            ArrayList<Product> boughtProducts = new ArrayList<>();
                            ArrayList<WidgetListItem> boughtList = new ArrayList<>();
                            ArrayList<WidgetListItem> unassignedList = new ArrayList<>();

                            BigDecimal listPrice = new BigDecimal(0);
                            BigDecimal boughtTotal = new BigDecimal(0);


                            for (Product p : allProductsList) {
                                listPrice = listPrice.add(BigDecimal.valueOf(p.getTotalP()));
                                if (p.isBought()) {
                                    boughtProducts.add(p);

                                    boughtTotal = boughtTotal.add(BigDecimal.valueOf(p.getTotalP()));

                                    String catId = p.getCatId();
                                    int catColor = ContextCompat.getColor(context, R.color.no_category);

                                    if (dataLoader.getCategory(catId) != null) {
                                        catColor = dataLoader.getCategory(catId).getCatColor();
                                    }

                                    boughtList.add(new WidgetListItem(p.key, p.getName(), p.getDescr(), p.getTotalP(),
                                            p.getCount(), p.getUnit(), p.isBought(), p.getBoughtBy(), catColor, currency));

                                }
                            }

                            allProductsList.removeAll(boughtProducts);

                            Collections.sort(allProductsList, new CatPositionComparator(dataLoader.categoriesByKey, shopId));

                            widgetItems.clear();

                            String currentCatId = null;
                            if (allProductsList.size() > 0) {
                                currentCatId = allProductsList.get(0).getCatId();
                            }
                            if (currentCatId != null) {

                                int currentCatColor = ContextCompat.getColor(context, R.color.no_category);
                                if (dataLoader.getCategory(currentCatId) != null) {
                                    currentCatColor = dataLoader.getCategory(currentCatId).getCatColor();
                                }

                                // Same grouping as the first callback: known categories in sorted
                                // order, unknown ones appended afterwards, null categories
                                // dropped.
                                for (Product p : allProductsList) {
                                    if (p.getCatId() != null) {
                                        if (currentCatId.equals(p.getCatId())) {
                                            if (dataLoader.getCategory(currentCatId) != null) {
                                                widgetItems.add(new WidgetListItem(p.key, p.getName(), p.getDescr(), p.getTotalP(),
                                                        p.getCount(), p.getUnit(), p.isBought(), p.getBoughtBy(), currentCatColor, currency));
                                            } else {
                                                unassignedList.add(new WidgetListItem(p.key, p.getName(), p.getDescr(), p.getTotalP(),
                                                        p.getCount(), p.getUnit(), p.isBought(), p.getBoughtBy(), currentCatColor, currency));
                                            }
                                        } else {
                                            currentCatId = p.getCatId();

                                            currentCatColor = ContextCompat.getColor(context, R.color.no_category);
                                            if (dataLoader.getCategory(currentCatId) != null) {
                                                currentCatColor = dataLoader.getCategory(currentCatId).getCatColor();

                                                widgetItems.add(new WidgetListItem(p.key, p.getName(), p.getDescr(), p.getTotalP(),
                                                        p.getCount(), p.getUnit(), p.isBought(), p.getBoughtBy(), currentCatColor, currency));
                                            } else {
                                                unassignedList.add(new WidgetListItem(p.key, p.getName(), p.getDescr(), p.getTotalP(),
                                                        p.getCount(), p.getUnit(), p.isBought(), p.getBoughtBy(), currentCatColor, currency));
                                            }
                                        }
                                    }
                                }
                                if (unassignedList.size() > 0) {
                                    widgetItems.addAll(unassignedList);
                                }
                            }
                            if (allProductsCnt == 0) {
                                prefs.edit().putString("alert" + widgetId, "empty").apply();
                            } else if (widgetItems.size() == 0) {
                                prefs.edit().putString("alert" + widgetId, "finish").apply();
                            } else {
                                prefs.edit().putString("alert" + widgetId, "").apply();
                            }

                            App.saveObject(context, widgetItems, "widgetData" + widgetId);

                            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

                            String goodsNumb = boughtList.size() + "/" + allProductsCnt;
                            String listP = String.valueOf(listPrice);
                            String boughtP = String.valueOf(boughtTotal);

                            HashMap<String, Object> updates = new HashMap<>();
                            AppUtils.putUserListEntries(dataLoader.members, shopId, listId, listOwnerEmail, updates,
                                    "goodsNumber", goodsNumb);
                            AppUtils.putUserListEntries(dataLoader.members, shopId, listId, listOwnerEmail, updates,
                                    "listP", listP);
                            database.getReference().updateChildren(updates);

                            if (listPrice.compareTo(new BigDecimal("0")) == 0) {
                                prefs.edit().putString("priceLine" + widgetId, "").apply();
                            } else {
                                String priceInfo = context.getString(R.string.slide_view_bought) +
                                        " " + boughtP + "/" + listP + " " + currency;
                                prefs.edit().putString("priceLine" + widgetId, priceInfo).apply();
                            }
                            MyWidgetProvider.scheduleUpdate(context, widgetManager, prefs, widgetId);
                        }
                    };
                }
            });
            // No sync is scheduled directly here; the posted runnable does that when it runs.
            return;
        } else if (dataLoader != null && active == false) {
            // Inactive with a loader present: release it and null the field, so any later callback
            // returns at its first check.
            dataLoader.release();
            dataLoader = null;
            return;
        } else if (active) {
            AppUtils.scheduleWidgetSync(context, widgetId);

        }
    }

    @Override
    public void onDestroy() {
        // The receiver registered in the constructor goes with the factory.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(clearItemReceiver);
        // Fields are nulled and the cache emptied only when a loader existed; without one they are
        // left as they are.
        if (dataLoader != null) {

            dataLoader.release();

            widgetItems = null;
            handler = null;
            context = null;
            imageNames = null;
            try {
                // Entries and currentSize are reset together, so the cache's size counter matches
                // its empty map.
                imageCache.entries.clear();
                imageCache.currentSize = 0L;
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }


    }

    @Override
    public int getCount() {
        return widgetItems.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        // The dark layout is the default; the switch swaps in the layout for the theme in
        // App.appTheme, and any other value keeps dark.
        RemoteViews rView = new RemoteViews(context.getPackageName(),
                R.layout.item_product_widget_dark);

        String theme = App.appTheme;

        switch (theme) {
            case "coffee":
                rView = new RemoteViews(context.getPackageName(),
                        R.layout.item_product_widget_coffee);
                break;
            case "peach":
                rView = new RemoteViews(context.getPackageName(),
                        R.layout.item_product_widget_peach);
                break;
            case "mat_blue":
                rView = new RemoteViews(context.getPackageName(),
                        R.layout.item_product_widget_mat_blue);
                break;
            case "mat_cyan":
                rView = new RemoteViews(context.getPackageName(),
                        R.layout.item_product_widget_mat_cyan);
                break;
            default:
                break;
        }

        // A callback can rebuild the list between getCount and this call; an out-of-range position
        // gets an empty themed row.
        if (widgetItems.size() <= position) {
            return rView;
        }

        WidgetListItem item = widgetItems.get(position);

        rView.setTextViewText(R.id.itemText, item.name);

        rView.setInt(R.id.catColor, "setBackgroundColor", item.color);

        // setPaintFlags replaces all flags, so ANTI_ALIAS_FLAG is set in both branches; bought
        // rows are struck through and lose their category strip.
        if (item.bought) {
            rView.setInt(R.id.itemText, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            rView.setViewVisibility(R.id.catColor, View.INVISIBLE);
        } else {
            rView.setInt(R.id.itemText, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            rView.setViewVisibility(R.id.catColor, View.VISIBLE);
        }


        // Whole values drop the decimal part: price 3.0 shows 3 plus the currency, 2.5 stays 2.5,
        // and 0 or less leaves the field empty.
        rView.setTextViewText(R.id.itemPrice, item.price > 0 ? item.price % 1 != 0 ?
                item.price + " " + item.currency : (int) item.price + " " + item.currency : "");


        // Amount follows the same rule, with the unit instead of the currency: 2.0 shows 2, and
        // 0.5 shows 0.5.
        rView.setTextViewText(R.id.itemAmount, item.amount > 0 ? item.amount % 1 != 0 ?
                item.amount + " " + item.unit : (int) item.amount + " " + item.unit : "");

        String description = "";

        // The description view is collapsed with GONE when there is no text, so the row leaves no
        // blank line.
        if (item.descr != null && !item.descr.equals("")) {
            rView.setViewVisibility(R.id.itemDescr, View.VISIBLE);
            description += item.descr;
        } else {
            rView.setViewVisibility(R.id.itemDescr, View.GONE);
        }

        rView.setTextViewText(R.id.itemDescr, description);

        // Only items whose key has a file name use a real image; all others use the placeholders.
        if (imageNames.containsKey(item.key)) {

            CacheEntry cached = imageCache.get(item.key);

            // A cached bitmap is reused only when it was drawn for the same bought state, since
            // bought images carry the check-mark layer.
            if (cached == null || cached.checked != item.bought) {
                Bitmap bitmap = null;
                boolean bought = item.bought;

                // The path is the cache dir, then the owner and language folders, then the file
                // name from imageNames.
                File file = new File(StorageDirs.cacheDir + "/" + listOwnerEmail + "/" + lang, imageNames.get(item.key));

                BitmapFactory.Options options = new BitmapFactory.Options();

                // The first decode reads only the dimensions, with no pixels, so the size can be
                // checked before any allocation.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                // On density 2.0 the limit is 48 px: a 200 by 100 image is decoded with the
                // options from AppUtils.setSampleSize, while a 40 by 40 one is decoded as is.
                if (options.outWidth > maxImageSize || options.outHeight > maxImageSize) {
                    BitmapFactory.Options bo = AppUtils.setSampleSize(options, maxImageSize);
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bo);
                } else {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                }

                // A missing or unreadable file decodes to null; then the image view is not set and
                // nothing is cached, so the next call tries again.
                if (bitmap != null) {
                    if (bought) {
                        Drawable[] layers = new Drawable[2];
                        layers[0] = new BitmapDrawable(context.getResources(), bitmap);

                        layers[1] = ContextCompat.getDrawable(context, R.drawable.pic_check);
                        LayerDrawable layerDrawable = new LayerDrawable(layers);
                        // getConfig can return null for some bitmaps; ARGB_8888 is used then, so
                        // createBitmap gets a valid config.
                        Bitmap.Config config = bitmap.getConfig();
                        if (config == null) {
                            config = Bitmap.Config.ARGB_8888;
                        }

                        bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), config);
                        Canvas canvas = new Canvas(bitmap);
                        layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        layerDrawable.draw(canvas);

                    }
                }

                if (bitmap != null) {
                    // Stored after cropping and tagged with the bought state, so the check above
                    // can tell whether it must be redrawn.
                    bitmap = AppUtils.makeCircularBitmap(bitmap);
                    imageCache.put(item.key, bitmap, item.bought);
                    rView.setImageViewBitmap(R.id.pImageView, bitmap);
                }
            } else {
                rView.setImageViewBitmap(R.id.pImageView, cached.bitmap);
            }
        } else {
            if (item.bought) {
                // The placeholders were put in the cache by onCreate, which runs before the host
                // asks for rows.
                rView.setImageViewBitmap(R.id.pImageView, imageCache.get(placeholderCheckedKey).bitmap);
            } else {
                rView.setImageViewBitmap(R.id.pImageView, imageCache.get(placeholderUncheckedKey).bitmap);
            }
        }
        // Fill-in extras for the row click; the host merges them into the collection's
        // pending-intent template when the row is tapped.
        Intent clickIntent = new Intent();
        clickIntent.putExtra("ENCODED_EMAIL", listOwnerEmail);
        clickIntent.putExtra("SHOP_ID", shopId);
        clickIntent.putExtra("LIST_ID", listId);
        clickIntent.putExtra("ITEM_ID", item.key);
        clickIntent.putExtra("IS_BOUGHT", item.bought);
        if (!item.bought) {
            // BOUGHT_BY carries the current user's encoded email only for items that are not
            // bought yet.
            clickIntent.putExtra("BOUGHT_BY", App.encodedEmail);
        }
        // add service active state to intent

        clickIntent.putExtra("active", active);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The row position is sent along with the item key and the bought state.
        clickIntent.putExtra("item_position", position);

        rView.setOnClickFillInIntent(R.id.itemMainLayout, clickIntent);

        return rView;
    }

    @Override
    public RemoteViews getLoadingView() {

        // Same theme choice as getViewAt, with no content; this row is shown while a real row is
        // being built.
        RemoteViews rView = new RemoteViews(context.getPackageName(),
                R.layout.item_product_widget_dark);

        String theme = App.appTheme;

        switch (theme) {
            case "coffee":
                rView = new RemoteViews(context.getPackageName(),
                        R.layout.item_product_widget_coffee);
                break;
            case "peach":
                rView = new RemoteViews(context.getPackageName(),
                        R.layout.item_product_widget_peach);
                break;
            case "mat_blue":
                rView = new RemoteViews(context.getPackageName(),
                        R.layout.item_product_widget_mat_blue);
                break;
            case "mat_cyan":
                rView = new RemoteViews(context.getPackageName(),
                        R.layout.item_product_widget_mat_cyan);
                break;
            default:
                break;
        }

        return rView;

    }

    @Override
    public int getViewTypeCount() {
        // All rows at any one time use the single layout picked by App.appTheme, so one view type
        // is reported.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Mirrors the range guard in getViewAt and returns -1 for a position past the end.
        if (widgetItems.size() <= position) {
            return -1;
        }

        // The id comes from WidgetListItem.hashCode, so the stable ids promised below rest on that
        // method.
        return widgetItems.get(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Handles local clear-item-cache broadcasts by removing one item's bitmap, so the next
     * getViewAt for that key decodes the file again.
     */
    private BroadcastReceiver clearItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String itemId = intent.getStringExtra("ITEM_ID");

            imageCache.remove(itemId);

        }
    };
}
