/*
 * Shows every product the list owner has stored for the list's language, and a tap adds that
 * product to the shopping list or removes it. In onStart an ActiveListSync loader is attached to
 * the userItems, userCategories and users nodes. On each data change the rows are rebuilt, sorted
 * by name or by category position for the list's shop, and filtered by favourites or by the active
 * search. The adapter, the side index and the empty-state panels are then refreshed. Taps are
 * handled on a background thread that sends one multi-path update to listItems and userItems.
 * onCreate, onCreateView and onStart must run in that order, since each uses state the one before
 * sets.
 */
package com.ixlenor.listok.ui.activity_active_list;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.h6ah4i.android.materialshadowninepatch.MaterialShadowContainerView;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.dialogs.AddProductDialog;
import com.ixlenor.listok.ui.activity_active_list.items.ActiveItemsAdapter;
import com.ixlenor.listok.ui.activity_active_list.items2.ListRow;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.comparator.CatPositionComparator;
import com.ixlenor.listok.utils.comparator.NameComparator;
import com.ixlenor.listok.utils.h.BaseListActivity;
import com.ixlenor.listok.utils.h.FastScroller;
import com.ixlenor.listok.utils.thread.SerialHandlerThread;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AllItemsFragment extends BaseListActivity {

  /**
   * Host activity, reached through get() everywhere in the fragment; onCreateView re-points it
   * after re-creation and onDestroy clears it.
   */
  SoftReference<ListActiveActivity> activityRef;

  /**
   * Rows currently shown; each rebuild clears and refills this same list instead of replacing it,
   * and the adapter is built over it.
   */
  private ArrayList<ListRow> items;
  public ActiveItemsAdapter adapter;
  public ActiveListSync itemLoader;

  private String listId;
  UserList shoppingList;
  /**
   * Quantity preference kept as a string: "0" means a tapped product is added without setting
   * count or price, and any other value is parsed as a double.
   */
  String productCount;
  /**
   * 0 sorts by name and builds an alphabet index; any other value sorts by category position and
   * builds a category index.
   */
  int sortType;

  public LinearLayout sideIndex;
  private FastScroller touchListener;
  public ListView listView;

  /**
   * Started in onCreate and quit in onDestroy; the database writes for taps are posted to it.
   */
  private SerialHandlerThread itemThread;

  //no items found to show in private list
  MaterialShadowContainerView ownFavInfoLayout;

  //no items found to show in favorites list
  MaterialShadowContainerView favInfoLayout;

  /**
   * The framework needs an empty public constructor to re-create the fragment, so arguments go
   * through newInstance instead.
   */
  public AllItemsFragment(){}

  /**
   * Stores the id and the list under the same keys that onCreate reads back.
   */
  public static AllItemsFragment newInstance(String listId, UserList shoppingList) {
    AllItemsFragment fragment = new AllItemsFragment();
    Bundle args = new Bundle();
    args.putString("LIST_ID", listId);
    args.putParcelable("SHOPPING_LIST", shoppingList);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putString("LIST_ID", listId);
    savedInstanceState.putParcelable("SHOPPING_LIST", shoppingList);
    savedInstanceState.putString("product_count", productCount);
    savedInstanceState.putInt("sortType", sortType);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    // The instance and its fields (adapter, itemLoader, itemThread) survive configuration changes,
    // and onCreate does not run again. This is why onCreateView fetches the activity again and may
    // find an existing adapter.
    setRetainInstance(true);
    activityRef = new SoftReference<>((ListActiveActivity) getActivity());

    // The thread must be started before onItemClick can post to it.
    itemThread = new SerialHandlerThread("thread-all-items-fragment");
    itemThread.start();

    items = new ArrayList<>();
    listId = getArguments().getString("LIST_ID");
    shoppingList = getArguments().getParcelable("SHOPPING_LIST");
    // Falls back to "0" when the preference has never been set.
    productCount = PreferenceManager.getDefaultSharedPreferences(activityRef.get()).getString("product_count", "0");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Non-null only after re-creation; the fields are restored from the bundle written in
    // onSaveInstanceState.
    if(savedInstanceState != null){
      activityRef = new SoftReference<>((ListActiveActivity)getActivity());
      listId = savedInstanceState.getString("LIST_ID");
      shoppingList = savedInstanceState.getParcelable("SHOPPING_LIST");
      productCount = savedInstanceState.getString("product_count");
      sortType = savedInstanceState.getInt("sortType");
    }
    View rootView = inflater.inflate(R.layout.fragment_all_items, container, false);

    ownFavInfoLayout = (MaterialShadowContainerView)rootView.findViewById(R.id.favInfoLayoutOwn);
    favInfoLayout = (MaterialShadowContainerView)rootView.findViewById(R.id.favInfoLayout);

    listView = (ListView) rootView.findViewById(R.id.list);
    sideIndex = (LinearLayout) rootView.findViewById(R.id.sideIndex);
    // The scroller handles touches on the whole root view and gets a back-reference to this
    // fragment.
    touchListener = new FastScroller(this, activityRef.get());
    rootView.setOnTouchListener(touchListener);
    // The side index has no height until it has been laid out. The listener removes itself on the
    // first layout, so scrollRange is set once, for example to 600 for an index 600 pixels high.
    sideIndex.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        sideIndex.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        touchListener.scrollRange = sideIndex.getHeight();
      }
    });

    // The sort preference is kept per user, in a preferences file named after App.encodedEmail; it
    // defaults to 0, by name.
    sortType = activityRef.get().getSharedPreferences(App.encodedEmail, Context.MODE_PRIVATE)
      .getInt("sortType", 0);

    // A retained fragment keeps its adapter, so only the adapter's activity is updated to the new
    // host.
    if(adapter == null){
      adapter = new ActiveItemsAdapter(
        activityRef.get(), items, shoppingList.getOwner(), shoppingList.getLang(), listId, shoppingList.getShop());
    }else{
      adapter.activity = activityRef.get();
    }

    listView.setAdapter(adapter);
    // Long-press to toggle a favourite is registered only when the current user owns the list.
    if(shoppingList.getOwner().equals(App.encodedEmail)){
      listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
          // Writes the negated favorite flag under userItems/owner/lang/key; the loader's listener
          // then delivers the change and the rows are rebuilt.
          Product prod = ((ParcelableProductRow)adapter.getEntry(position)).product;
          FirebaseDatabase.getInstance(App.database)
            .getReference("userItems")
            .child(shoppingList.getOwner())
            .child(shoppingList.getLang())
            .child(prod.key)
            .child("favorite")
            .setValue(!prod.isFavorite());
          // Returning true consumes the long press, so no click follows it.
          return true;
        }
      });
    }

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      @Override
      public void onItemClick(AdapterView<?> parent, View view,
                              final int position, long id) {
        // Marks the list as changed on the activity.
        activityRef.get().listChanged = true;
        // The row is looked up when the tap happens, on the main thread that changes the rows.
        final ParcelableProductRow row = (ParcelableProductRow)adapter.getEntry(position);
        itemThread.post(new Runnable(){
          @Override
          public void run(){
            DatabaseReference databaseReference = FirebaseDatabase.getInstance(App.database).getReference();
            Map<String, Object> childUpdates = new HashMap<>();

            Product item = row.product;
            // Records the current user's name as the person who added the item.
            item.setAddedBy(activityRef.get().userName);

            // pMap and pTMap hold a price and a price type for each shop; they are created when
            // missing so that the lookups below work.
            if(item.pMap == null)
              item.pMap = new HashMap<>();

            if(item.pTMap == null)
              item.pTMap = new HashMap<>();

            // A shop with no stored price gets 0, and the map is saved back to userItems below.
            // For example, pMap {} with shop "s1" becomes {s1: 0.0}. Otherwise the stored price is
            // copied onto the item.
            if(item.pMap.get(shoppingList.getShop()) == null){
              item.pMap.put(shoppingList.getShop(), 0D);
            }else{
              item.setPrice(item.pMap.get(shoppingList.getShop()));
            }
            if(item.pTMap.get(shoppingList.getShop()) == null){
              item.pTMap.put(shoppingList.getShop(), 0);
            }else{
              item.setpType(item.pTMap.get(shoppingList.getShop()));
            }

            // An unselected row is added to the list. A selected row is already in it and is
            // removed by writing null to its listItems path.
            if(!row.selected) {
              // Count, price and total are set only when a quantity preference exists. For
              // example, "2" gives count 2.0, and the total comes from calculateItemPrice, with
              // the user's tax rate or -1 when tax is off.
              if(!productCount.equals("0")){
                double count = Double.parseDouble(productCount);
                double price = item.pMap.get(shoppingList.getShop());
                //calculate prices
                double totalPrice = 0.0d;
                UserProfile user = itemLoader.user;
                if(user.isTaxEnable()){
                  totalPrice = AppUtils
                    .calculateItemPrice(count, price, item.getpType(), user.getTaxRate());
                }else{
                  totalPrice = AppUtils
                    .calculateItemPrice(count, price, item.getpType(), -1);
                }
                item.setCount(count);
                item.setPrice(price);
                item.setTotalP(totalPrice);
              }

              // One update covers three paths: the list entry under
              // listItems/owner/shop/listId/key, and pMap and pTMap under
              // userItems/owner/lang/key, so that any defaults added above are saved.
              childUpdates.put(
                "listItems" + "/"
                  + shoppingList.getOwner() + "/"
                  + shoppingList.getShop() + "/"
                  + listId + "/" + adapter.getEntry(position).getKey(),
                item.toMap());
              childUpdates.put(
                "userItems" + "/"
                  + shoppingList.getOwner()
                  + "/" + shoppingList.getLang()
                  + "/"
                  + adapter.getEntry(position).getKey() + "/"
                  + "pMap",
                item.pMap);
              childUpdates.put(
                "userItems" + "/"
                  + shoppingList.getOwner()
                  + "/" + shoppingList.getLang()
                  + "/"
                  + adapter.getEntry(position).getKey() + "/"
                  + "pTMap",
                item.pTMap);
            }else{
              // In updateChildren a null value deletes the node at that path.
              childUpdates.put("listItems" + "/"
                + shoppingList.getOwner() + "/"
                + shoppingList.getShop() + "/"
                + listId + "/" + adapter.getEntry(position).getKey(), null);
            }
            // the loaders of both pager pages reload without delay
            itemLoader.delay = 0;
            // Finds pager page 0 by the tag "android:switcher:<pager id>:0" that
            // FragmentPagerAdapter gives to its fragments.
            ActiveListFragment listPage =
              (ActiveListFragment)activityRef.get()
                .getSupportFragmentManager()
                .findFragmentByTag("android:switcher:"
                  + R.id.pager + ":" + 0);
            listPage.dataController.delay = 0;
            // updateChildren applies every path in the map as a single atomic write.
            databaseReference.updateChildren(childUpdates);
          }
        });
      }
    });
    return rootView;
  }

  @Override
  public void onStart(){
    super.onStart();
    // The index is built from the current rows before any new data arrives.
    if(sortType == 0){
      touchListener.buildAlphabetSections();
    }else{
      touchListener.buildCategorySections();
    }

    FirebaseDatabase database = FirebaseDatabase.getInstance(App.database);
    DatabaseReference categoryReference = database
      .getReference("userCategories")
      .child(shoppingList.getOwner())
      .child(shoppingList.getLang());
    Query itemsQuery = database
      .getReference("userItems")
      .child(shoppingList.getOwner())
      .child(shoppingList.getLang())
      .orderByChild("name");

    Query categoryQuery = categoryReference
      .orderByChild("position/" + shoppingList.getShop());

    DatabaseReference userReference = database
      .getReference("users")
      .child(shoppingList.getOwner());
    // The loader is created once and reused across start/stop cycles. Its callback is replaced on
    // each start, so it always points at the current state.
    if(itemLoader == null)
      itemLoader =
        new ActiveListSync(itemsQuery, categoryQuery, userReference);

    itemLoader.callback = new ActiveListSync.Callback() {

      @Override
      public void onDataChanged(){
        // If we don't have a search active show active sorted items
        if((activityRef.get().searchView == null || activityRef.get().searchView.isIconified())){
          // The loader's items are sorted in place with the same comparators that filterItems
          // uses.
          ArrayList<Product> prods =
            itemLoader.getItems();
          items.clear();
          if(sortType == 0){
            Collections.sort(prods, new NameComparator());
          }else{
            Collections.sort(prods, new CatPositionComparator(
              itemLoader.categoriesByKey,
              shoppingList.getShop()));
          }
          int size = prods.size();
          // This colour is used for a product whose category the loader does not know.
          int defaultColor = ContextCompat.getColor(activityRef.get(), R.color.no_category);
          for(int i = 0;i < size;i++){
            String catId = prods.get(i).getCatId();
            Product prod = prods.get(i);
            int color = defaultColor;
            // In favourites mode every product that is not a favourite is skipped.
            if(activityRef.get().showFavorites && !prod.isFavorite())
              continue;
            if(itemLoader.getCategory(catId) != null){
              color =
                itemLoader.getCategory(catId).getCatColor();
            }
            items.add(new ParcelableProductRow(prod, color));
          }
          adapter.notifyDataSetChanged();
          if(sortType == 0){
            touchListener.buildAlphabetSections();
          }else{
            touchListener.buildCategorySections();
          }
          // If the add-product dialog is open, its suggestions get a copy of the new rows. The
          // dialog is found by tag through the activity's non-support FragmentManager.
          AddProductDialog dialog =
            (AddProductDialog)activityRef.get()
              .getFragmentManager().findFragmentByTag("AddItem_DialogFragment");
          if(dialog != null)
            dialog.suggestAdapter.items =
              (ArrayList<ListRow>)getItems().clone();
          // false: outside a search an empty favourites view shows the info panel.
          updateEmptyState(false);
        }else{
          // While a search is open, the current query decides the rows instead.
          filterItems(activityRef.get().searchView.getQuery().toString());
        }
      }
    };
  }

  /**
   * Rebuilds the rows in the same way as onDataChanged, but keeps only products whose name words
   * match the query words as prefixes. For example, "Green Apple" with "app" gives
   * ["green","apple"] against ["app"].
   */
  public void filterItems(String modifiedPattern){
    ArrayList<Product> prods =
      itemLoader.getItems();
    items.clear();
    if(sortType == 0){
      Collections.sort(prods, new NameComparator());
    }else{
      Collections.sort(prods, new CatPositionComparator(
        itemLoader.categoriesByKey, shoppingList.getShop()));
    }
    int size = prods.size();
    int defaultColor = ContextCompat.getColor(activityRef.get(), R.color.no_category);
    for(int i = 0;i < size;i++){
      String catId = prods.get(i).getCatId();
      Product prod = prods.get(i);
      int color = defaultColor;
      String name = prod.getName().toLowerCase();
      String[] nameWords = name.split(" ");
      String[] patternWords = modifiedPattern.toLowerCase().split(" ");
      // In favourites mode a product must also be a favourite; otherwise every name that matches
      // is kept.
      if(AppUtils.matchesPrefixes(nameWords, patternWords) &&
        ((activityRef.get().showFavorites && prod.isFavorite()) ||
          !activityRef.get().showFavorites)){
        if(itemLoader.getCategory(catId) != null){
          color = itemLoader.getCategory(catId).getCatColor();
        }
        items.add(new ParcelableProductRow(prod, color));
      }
    }
    adapter.notifyDataSetChanged();
    if(sortType == 0){
      touchListener.buildAlphabetSections();
    }else{
      touchListener.buildCategorySections();
    }
    // true: during a search the info panels stay hidden even when no rows match.
    updateEmptyState(true);
  }

  /**
   * The info panel appears only in favourites mode, with no rows and no search: the owner sees
   * their own panel and anyone else sees the general one, and the list and index are hidden. In
   * every other case the list is shown.
   */
  public void updateEmptyState(boolean searchMode){
    if(activityRef.get().showFavorites && items.size() == 0 && !searchMode){
      if(shoppingList.getOwner().equals(App.encodedEmail)){
        ownFavInfoLayout.setVisibility(View.VISIBLE);
        favInfoLayout.setVisibility(View.GONE);
      }else{
        ownFavInfoLayout.setVisibility(View.GONE);
        favInfoLayout.setVisibility(View.VISIBLE);
      }
      listView.setVisibility(View.GONE);
      sideIndex.setVisibility(View.GONE);
    }else{
      ownFavInfoLayout.setVisibility(View.GONE);
      favInfoLayout.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
      sideIndex.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onPause() {
    // The adapter's saveChanges runs on every pause, before the superclass call.
    adapter.saveChanges();
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    // A retained fragment outlives its views, so every view reference and the scroller are dropped
    // here and rebuilt in the next onCreateView.
    super.onDestroyView();
    sideIndex = null;
    listView = null;
    touchListener.release();
    touchListener = null;
    ownFavInfoLayout = null;
    favInfoLayout = null;
  }

  @Override
  public void onDestroy(){
    // The loader's listeners are released first, so no data callback reaches the adapter once it
    // has been torn down. The adapter's executor, receiver and image loader are then stopped, and
    // the background thread is quit.
    itemLoader.release();
    adapter.clear();
    adapter.executor.quit();
    adapter.fragment = null;
    adapter.activity = null;
    adapter.inflater = null;
    adapter.ownerId = null;
    adapter.listId = null;
    adapter.pendingValues = null;
    adapter.itemCounts = null;
    android.support.v4.content.LocalBroadcastManager.getInstance(adapter.getContext()).unregisterReceiver(adapter.itemRemovedReceiver);
    adapter.imageLoader.shutdown();
    itemThread.quit();
    touchListener = null;
    shoppingList = null;
    listId = null;
    itemLoader = null;
    items = null;
    adapter = null;
    activityRef.clear();
    if(getArguments() != null)
      getArguments().clear();
    super.onDestroy();
  }

  @Override
  public ArrayList<ListRow> getItems(){
    ArrayList<ListRow> rows = new ArrayList<>();
    rows.addAll(items);
    return rows;
  }

  /**
   * Scans the adapter's entries in order and returns the first one whose key equals id, or null
   * when none matches.
   */
  public ParcelableProductRow findItemById(String id){
    int count =
      adapter.getCount();
    ListRow result = null;
    for (int i = 0; i < count; i++) {
      if (adapter.getEntry(i) != null &&
        adapter.getEntry(i).getKey().equals(id)) {
        result = adapter.getEntry(i);
        break;
      }
    }
    return (ParcelableProductRow)result;
  }

  @Override
  public ActiveListSync getCategoryStore() {
    return itemLoader;
  }

  @Override
  public int getMode(){
    return sortType;
  }

  @Override
  public LinearLayout getIndexContainer(){
    return sideIndex;
  }

  @Override
  public ListView getListView(){
    return listView;
  }
}
