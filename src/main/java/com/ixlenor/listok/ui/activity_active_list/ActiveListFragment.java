/*
 * Shows one shopping list's products from the Firebase Realtime Database, grouped into category
 * sections with an "in cart" section at the end, and lets the user tick items as bought.
 * onCreateView wires the views, the adapter and a FirebaseItemsLoader whose callback splits
 * products into to-buy and bought ones, then calls fillRows and updateCheckSum in that order. The
 * `rows` list and the adapter's headerPositions and footerPositions maps are shared state:
 * fillRows rebuilds them, and a tap edits them in place before the tapped row is removed and the
 * rest slide into place. Taps are written back in 200 ms batches, a left panel is dragged or flung
 * open, and a bottom layout shows subtotal, tax and total.
 */
package com.ixlenor.listok.ui.activity_active_list;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.h6ah4i.android.materialshadowninepatch.MaterialShadowContainerView;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.a.ActiveListAdapter;
import com.ixlenor.listok.ui.activity_active_list.dialogs.AddProductDialog;
import com.ixlenor.listok.ui.activity_active_list.items2.ListRow;
import com.ixlenor.listok.ui.activity_active_list.items2.PlaceholderRow;
import com.ixlenor.listok.ui.activity_active_list.items2.ProductRow;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.ui_elements.FabListHelper;
import com.ixlenor.listok.utils.ui_elements.my_bottom_layout.MyBottomLayout;
import com.ixlenor.listok.utils.ui_elements.my_fab.CustomFloatingActionButton;

import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Kept across configuration changes by setRetainInstance, so the adapter, loader and rows outlive
 * each view hierarchy, while view fields are rebuilt in onCreateView and nulled in onDestroyView.
 */
public final class ActiveListFragment extends Fragment {

    /**
     * The first two keys are shared by the arguments bundle and the saved state; the remaining
     * keys are used only by onSaveInstanceState and the restore in onCreateView.
     */
    private static final String KEY_LISTID = "LIST_ID";
    private static final String KEY_SHOPLIST = "SHOPPING_LIST";
    private static final String KEY_LEFT_POS = "leftViewDefTranslation";
    private static final String KEY_COLD_START = "coldStart";
    private static final String KEY_LIST_FINISHED = "listIsFinished";
    private static final String KEY_CHECKSUM_ALLOWED = "checkSumAllowed";
    private static final String KEY_ADD_PADDING = "addPadding";
    private static final String KEY_SLIDE_VIEW_POS = "leftSlideViewPos";
    private static final String KEY_SLIDE_VIEW_VIS = "leftSlideViewVisibility";
    private static final String KEY_FAB_POS = "fabPos";
    private static final String KEY_CHECKSUM_POS = "myBottomLayout";
    /**
     * View references belong to the current view hierarchy only; onDestroyView nulls them, which
     * is why the delayed callbacks and the loader callback check listView before touching the
     * list.
     */
    ListView listView;
    FrameLayout subtotalContainer;
    FrameLayout taxContainer;
    TextView subtotalView;
    TextView taxView;
    TextView totalView;
    MyBottomLayout bottomLayout;
    FrameLayout leftSlideView;
    TextView boughtLabel;
    TextView restLabel;
    TextView totalLabel;
    MaterialShadowContainerView emptyInfoView;
    /**
     * Created once in onCreateView while null and then reused by later views of the retained
     * instance; released in onDestroy.
     */
    public FirebaseItemsLoader dataController;
    /**
     * Replaced in onCreateView when there is saved state, so the listeners reach the current
     * activity.
     */
    SoftReference<ListActiveActivity> activityRef;
    /**
     * Item id to pixel top of each visible row, captured just before a tapped row is removed and
     * consumed by the pre-draw slide animation.
     */
    HashMap<Long, Integer> savedItemTops = new HashMap<>();
    /**
     * The same list object is handed to the adapter, so fillRows and the delayed row removal
     * change what the adapter shows directly.
     */
    ArrayList<ListRow> rows;
    /**
     * Products tapped within the current batching window; the batch runnable copies and then
     * empties it.
     */
    ArrayList<Product> pendingItems = new ArrayList<Product>();
    /**
     * Set true on the first data callback; updateCheckSum hides the totals until it is true.
     */
    boolean listIsFinished;
    /**
     * Used only for the tap batch, so clearing all of its callbacks restarts the window without
     * affecting other work.
     */
    Handler handler = new Handler();
    protected ActiveListAdapter adapter;
    FabListHelper slideHelper;
    public CustomFloatingActionButton fab;
    String listId;
    UserList shoppingList;
    GestureDetector gestureDetector;
    /**
     * True until the first updateCheckSum that has a user profile, so the first show of the totals
     * happens without animation.
     */
    boolean coldStart;
    /**
     * Drag state for the left panel: translation at touch down, adjusted touch x at down, and the
     * last delta from that x.
     */
    private int startTranslation;
    private int touchStartX;
    private int swipeDelta;
    /**
     * Closed position of the left panel, -193 dp in pixels; at density 2.0 it is -386 px.
     */
    private int defaultLeftTranslation;
    boolean checkSumAllowed;
    /**
     * 10 dp in pixels, the amount the closed panel peeks out when touched.
     */
    private int addPadding;

    /**
     * Fragments are recreated through a public no-argument constructor, so state travels in
     * arguments rather than constructor parameters.
     */
    public ActiveListFragment() {
    }

    /**
     * The list id and list are read back from these arguments in onCreate.
     */
    public static ActiveListFragment newInstance(String listId, UserList list) {
        ActiveListFragment fragment = new ActiveListFragment();
        Bundle args = new Bundle();
        args.putString(KEY_LISTID, listId);
        args.putParcelable(KEY_SHOPLIST, list);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Besides ids and flags, saves the live translations of the panel, fab and bottom layout so a
     * recreated view starts where the old one stopped.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_LISTID, listId);
        outState.putParcelable(KEY_SHOPLIST, shoppingList);

        outState.putInt(KEY_LEFT_POS, defaultLeftTranslation);
        outState.putBoolean(KEY_COLD_START, coldStart);
        outState.putBoolean(KEY_LIST_FINISHED, listIsFinished);
        outState.putBoolean(KEY_CHECKSUM_ALLOWED, checkSumAllowed);
        outState.putInt(KEY_ADD_PADDING, addPadding);
        outState.putFloat(KEY_SLIDE_VIEW_POS, leftSlideView.getTranslationX());
        outState.putInt(KEY_SLIDE_VIEW_VIS, leftSlideView.getVisibility());
        outState.putFloat(KEY_FAB_POS, fab.getTranslationX());
        outState.putFloat(KEY_CHECKSUM_POS, bottomLayout.getTranslationY());

        super.onSaveInstanceState(outState);
    }

    /**
     * Because the instance is retained, this runs once per fragment, not once per view; fields set
     * here carry over view recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        activityRef = new SoftReference<ListActiveActivity>((ListActiveActivity) getActivity());
        listId = getArguments().getString(KEY_LISTID);
        shoppingList = getArguments().getParcelable(KEY_SHOPLIST);
        rows = new ArrayList<>();
        coldStart = true;
        float scale = getResources().getDisplayMetrics().density;
        // With density 2.0 this gives -386 px for the panel and 20 px for the peek.
        defaultLeftTranslation = (int) (scale * 193 * -1);
        addPadding = (int) (scale * 10);
        // A rightward fling opens the panel fully and a leftward one closes it; because this
        // detector sees ACTION_UP after the touch listener's own snap animation, a fling overrides
        // that snap on the same view.
        gestureDetector = new GestureDetector(activityRef.get(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    if (e2.getRawX() - e1.getRawX() > 0) {
                        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
                        leftSlideView.animate()
                                .setInterpolator(decelerateInterpolator)
                                .setDuration(200)
                                .translationX(0);
                    } else {
                        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
                        leftSlideView.animate()
                                .setInterpolator(decelerateInterpolator)
                                .setDuration(200)
                                .translationX(defaultLeftTranslation);
                    }
                } catch (Exception e) {
                    // Any failure while animating is only printed, and the pager is still made
                    // swipeable again below.
                    e.printStackTrace();
                }
                // Hands horizontal swipes back to the pager after the drag locked them.
                activityRef.get().pager.setSwipeable(true);
                return true;
            }

            // Returning true marks the down event as handled, so the touch listener keeps
            // receiving the rest of the gesture and onFling can be reported.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
    }

    /**
     * The loader is released before its field is cleared; rows and adapter are then dropped, so
     * the loader callback's rows check and the delayed removal's adapter check return early if
     * they fire later.
     */
    @Override
    public void onDestroy() {
        dataController.release();
        listId = null;
        shoppingList = null;
        dataController = null;
        rows = null;
        adapter.clear();
        adapter.onDestroyed();
        adapter = null;
        activityRef.clear();
        if (getArguments() != null) getArguments().clear();
        super.onDestroy();
    }

    /**
     * Also sets up listeners and, only the first time, the data loader; the adapter and loader are
     * reused on later calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_active_list, container, false);

        // Later code reads App.user directly, so the stored profile is loaded first if it is
        // missing.
        if (App.user == null) {
            App.user = (UserProfile) App.loadObject(getContext(), "prefUser");
        }

        emptyInfoView = rootView.findViewById(R.id.infoEmpty);
        boughtLabel = rootView.findViewById(R.id.slideBought);
        restLabel = rootView.findViewById(R.id.slideRest);
        totalLabel = rootView.findViewById(R.id.slideTotal);

        leftSlideView = rootView.findViewById(R.id.leftSlideView);
        subtotalContainer = rootView.findViewById(R.id.containerSubtotal);
        taxContainer = rootView.findViewById(R.id.containerTax);
        subtotalView = rootView.findViewById(R.id.tvSubtotal);
        taxView = rootView.findViewById(R.id.tvTax);
        totalView = rootView.findViewById(R.id.tvTotal);
        listView = rootView.findViewById(R.id.list);
        fab = rootView.findViewById(R.id.fab);
        bottomLayout = rootView.findViewById(R.id.checkSumLayout);

        // Restores what onSaveInstanceState wrote, including the panel, fab and bottom layout
        // positions.
        if (savedInstanceState != null) {
            activityRef = new SoftReference<ListActiveActivity>((ListActiveActivity) getActivity());
            listId = savedInstanceState.getString(KEY_LISTID);
            shoppingList = savedInstanceState.getParcelable(KEY_SHOPLIST);
            defaultLeftTranslation = savedInstanceState.getInt(KEY_LEFT_POS);
            coldStart = savedInstanceState.getBoolean(KEY_COLD_START);
            listIsFinished = savedInstanceState.getBoolean(KEY_LIST_FINISHED);
            checkSumAllowed = savedInstanceState.getBoolean(KEY_CHECKSUM_ALLOWED);
            addPadding = savedInstanceState.getInt(KEY_ADD_PADDING);
            leftSlideView.setTranslationX(savedInstanceState.getFloat(KEY_SLIDE_VIEW_POS));
            leftSlideView.setVisibility(savedInstanceState.getInt(KEY_SLIDE_VIEW_VIS));
            fab.setTranslationX(savedInstanceState.getFloat(KEY_FAB_POS));
            bottomLayout.setTranslationY(savedInstanceState.getFloat(KEY_CHECKSUM_POS));
        }

        // With categories off there are no section headers, so the list gets a 16 dp inset
        // instead; at density 3.0 that is 48 px on each side.
        if (App.user.isCatsDisable()) {
            float scale = getResources().getDisplayMetrics().density;
            int pixels = (int) (16 * scale);
            listView.setPadding(pixels, pixels, pixels, pixels);
        }

        // Drags the panel horizontally; the translation only moves between the closed position and
        // 0, and ACTION_UP snaps it to one of the two.
        leftSlideView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getRawX();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Stops the pager from taking the horizontal drag while the finger is on
                        // the panel.
                        activityRef.get().pager.setSwipeable(false);

                        startTranslation = (int) v.getTranslationX();
                        touchStartX = (int) event.getRawX();

                        // A closed panel peeks out by addPadding, and the start x is moved left by
                        // the same amount so the first move does not jump back. With -386 and 20:
                        // touch at x 100 sets the view to -366 and the start to 80; a move to x
                        // 100 gives delta 20 and translation -366 again.
                        if (startTranslation == defaultLeftTranslation) {
                            v.setTranslationX(startTranslation + addPadding);
                            touchStartX = touchStartX - addPadding;
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        activityRef.get().pager.setSwipeable(true);
                        // Snap threshold is a third of the closed position; -386 gives -128 by
                        // integer division. When the drag was rightward the threshold doubles to
                        // -256, so less travel is needed to open the panel than to keep it open.
                        float endTranslationConstraint = defaultLeftTranslation / 3;
                        if (swipeDelta > 0) {
                            endTranslationConstraint = endTranslationConstraint * 2;
                        }
                        // At or left of the threshold the panel closes; to its right it opens
                        // fully.
                        boolean isPastConstraint = endTranslationConstraint >= leftSlideView.getTranslationX();
                        if (isPastConstraint) {
                            DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
                            leftSlideView.animate()
                                    .setInterpolator(decelerateInterpolator)
                                    .setDuration(200)
                                    .translationX(defaultLeftTranslation);
                        } else {
                            DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
                            leftSlideView.animate()
                                    .setInterpolator(decelerateInterpolator)
                                    .setDuration(200)
                                    .translationX(0);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // swipeDelta is measured from touch down, not from the previous move, and
                        // ACTION_UP reads its last value.
                        swipeDelta = x - touchStartX;
                        int finalTranslation = startTranslation + swipeDelta;
                        // Positions past 0 are ignored so the panel never slides beyond fully
                        // open.
                        if (finalTranslation <= 0) {
                            leftSlideView.setTranslationX(finalTranslation);
                        }

                        break;
                }
                // The detector gets every event after the switch, which lets it report flings and
                // decides the listener's return value.
                return gestureDetector.onTouchEvent(event);
            }
        });

        fab.setActivity(activityRef.get());
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add dialog needs the loaded user profile, so taps before it arrives do
                // nothing.
                if (dataController.user != null) {
                    AddProductDialog.newInstance(listId, shoppingList, dataController.user).show(activityRef.get().getFragmentManager(), "AddItem_DialogFragment");
                }
            }
        });

        // A new helper is made for each view, and it gets the current fab and bottom layout.
        slideHelper = new FabListHelper(activityRef.get(), listView, false);
        slideHelper.fab = fab;
        slideHelper.bottomLayout = bottomLayout;

        // On a fresh view, or when the restored list had not finished loading, the bottom layout
        // is hidden once after the first layout pass; the listener removes itself so it runs only
        // once. A restored finished list keeps the restored translation instead.
        if (savedInstanceState == null || !listIsFinished) {
            bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    bottomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    bottomLayout.hide(false);
                }
            });
        }
        // The new slideHelper starts without the restored flag, so it is copied over.
        if (savedInstanceState != null) {
            setCheckSumAllowed(checkSumAllowed);
        }
        // A reused adapter keeps its rows and maps and only gets the new activity.
        if (adapter == null) {
            adapter = new ActiveListAdapter(activityRef.get(), this, rows, shoppingList.getOwner(), listId);
        } else {
            adapter.activity = activityRef.get();
        }
        listView.setAdapter(adapter);
        // While any row is selected, taps toggle selection; otherwise a tap on a product toggles
        // its bought state and removes its row with an animation.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (adapter.selectedItems.size() > 0) {
                    ListActiveActivity activity = activityRef.get();
                    if (adapter.getEntry(position) instanceof ProductRow) {
                        LinearLayout content = v.findViewById(R.id.container);
                        ProductRow row = (ProductRow) adapter.getEntry(position);
                        if (!adapter.selectedItems.contains(row)) {
                            // The row's size change is animated over 100 ms only above API 19.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                android.support.transition.ChangeBounds transition = new android.support.transition.ChangeBounds();
                                transition.setDuration(100L);
                                android.support.transition.TransitionManager.beginDelayedTransition(content, transition);
                            }
                            adapter.selectedItems.add(row);
                            adapter.notifyDataSetChanged();
                        } else {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                android.support.transition.ChangeBounds transition = new android.support.transition.ChangeBounds();
                                transition.setDuration(100L);
                                android.support.transition.TransitionManager.beginDelayedTransition(content, transition);
                            }
                            adapter.selectedItems.remove(row);
                            adapter.notifyDataSetChanged();
                        }
                        // Refreshes the options menu so it matches the new selection.
                        activity.invalidateOptionsMenu();
                    }
                    return;
                }
                if (adapter.getEntry(position) instanceof ProductRow) {
                    ProductRow row = (ProductRow) adapter.getEntry(position);
                    // Each tap restarts the 200 ms window, so a burst of taps is flushed together
                    // 200 ms after the last one.
                    pendingItems.add(row.product);
                    handler.removeCallbacksAndMessages(null);
                    // Read at the tap, so the write still goes out when the screen closes first.
                    final HashMap<String, UserProfile> listMembers = activityRef.get().members;
                    final String itemBoughtOwner = shoppingList.getOwner();
                    final String itemBoughtShop = shoppingList.getShop();
                    final String itemBoughtList = listId;
                    // Taps are collected for a short while and written in one update
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Works on a copy of the batch; a product tapped twice in one window
                            // is flipped twice and so ends at its earlier state.
                            ArrayList<Product> products = new ArrayList<>(pendingItems);
                            for (Product product : products) {
                                String boughtBy;
                                boolean isBought = !product.isBought();

                                // boughtBy switches between the current user's encoded email and
                                // null, based only on whether it was null, independent of the
                                // bought value.
                                if (product.getBoughtBy() == null) {
                                    boughtBy = App.encodedEmail;
                                } else {
                                    boughtBy = null;
                                }
                                product.setBought(isBought);
                                product.setBoughtBy(boughtBy);
                            }

                            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance(App.database);
                            DatabaseReference databaseReference = firebaseDatabase.getReference();
                            HashMap<String, Object> productProps = new HashMap<>();
                            // Each product adds two paths, for example
                            // listItems/owner/shop/list/key/bought, to one map.
                            for (Product product : products) {
                                String itemUrl = "listItems/" + itemBoughtOwner + "/" + itemBoughtShop + "/" + itemBoughtList + "/" + product.key;
                                productProps.put(itemUrl + "/bought", product.isBought());
                                productProps.put(itemUrl + "/boughtBy", product.getBoughtBy());
                            }
                            // The same map is passed here before the write, so its entries go out
                            // with the item changes in the single updateChildren call.
                            AppUtils.putUserListTimestamp(listMembers, itemBoughtShop, itemBoughtList, itemBoughtOwner, productProps);
                            databaseReference.updateChildren(productProps);
                            pendingItems.clear();
                        }
                    }, 200);
                    final View itemView = v;

                    // The tapped row's adapter position, used both for the removal and for
                    // shifting the section maps.
                    final int currentPos = listView.getPositionForView(itemView);
                    final ListRow clickedRow = adapter.getEntry(currentPos);
                    // One dp in pixels; the row after a section's first product has its saved top
                    // raised by two of these, 6 px at density 3.0.
                    final int padding = (int) (activityRef.get().getResources().getDisplayMetrics().density);
                    int firstVisPos = listView.getFirstVisiblePosition();
                    final int nextPos = currentPos + 1;
                    // Only rows other than the tapped one are recorded, keyed by the adapter's
                    // item id so they can be found again after the list shifts.
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View child = listView.getChildAt(i);
                        if (child != itemView) {
                            int glob = firstVisPos + i;
                            long key = adapter.getItemId(glob);
                            int startTop = child.getTop();
                            if (adapter.headerPositions.containsKey(currentPos)) {
                                if (glob == nextPos) {
                                    startTop = startTop - padding * 2;
                                }
                            }
                            savedItemTops.put(key, startTop);
                        }
                    }
                    // Rebuilds the section maps for the list one row shorter. Example: header at 5
                    // and footer at 9 with a tap on row 5 give header 5 and footer 8; a tap on row
                    // 9 also gives footer 8. A header key equal to the tapped position stays,
                    // since the next row moves into it; the counts are left unchanged.
                    HashMap<Integer, Integer> newFooterPositions = new HashMap<>();
                    HashMap<Integer, Integer> newHeaderPositions = new HashMap<>();
                    for (Map.Entry<Integer, Integer> entry : adapter.footerPositions.entrySet()) {
                        Integer key = entry.getKey();
                        Integer value = entry.getValue();
                        if (key >= currentPos) {
                            newFooterPositions.put(key - 1, value);
                        } else {
                            newFooterPositions.put(key, value);
                        }
                    }
                    for (Map.Entry<Integer, Integer> entry : adapter.headerPositions.entrySet()) {
                        Integer key = entry.getKey();
                        Integer value = entry.getValue();
                        if (key > currentPos) {
                            newHeaderPositions.put(key - 1, value);
                        } else {
                            newHeaderPositions.put(key, value);
                        }
                    }
                    adapter.footerPositions.clear();
                    adapter.footerPositions.putAll(newFooterPositions);
                    adapter.headerPositions.clear();
                    adapter.headerPositions.putAll(newHeaderPositions);

                    // The row is removed 150 ms after the tap; the null checks cover a view or
                    // fragment destroyed in between.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter == null || listView == null) {
                                return;
                            }
                            rows.remove(clickedRow);
                            adapter.notifyDataSetChanged();
                            final ListView list = listView;
                            // Slide the remaining rows from their saved tops into the new layout
                            list.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    // Runs once, after the new layout and before it is drawn.
                                    list.getViewTreeObserver().removeOnPreDrawListener(this);
                                    int first = list.getFirstVisiblePosition();
                                    for (int i = 0; i < list.getChildCount(); i++) {
                                        View child = list.getChildAt(i);
                                        Integer savedTop = savedItemTops.get(adapter.getItemId(first + i));
                                        // A row saved at top 300 that is now at 180 gets
                                        // translation 120 and slides up to 0 over 200 ms; rows not
                                        // saved or not moved are left alone.
                                        if (savedTop != null && savedTop != child.getTop()) {
                                            child.setTranslationY(savedTop - child.getTop());
                                            child.animate().setDuration(200L).translationY(0);
                                        }
                                    }
                                    savedItemTops.clear();
                                    // Returning true lets this frame draw.
                                    return true;
                                }
                            });
                        }
                    }, 150L);
                    // Marks the list as changed on the activity.
                    activityRef.get().listChanged = true;
                }
            }
        });
        // A long press starts or extends selection on product rows even outside selection mode;
        // returning true consumes it so the click listener does not also run.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long l) {
                if (adapter.getEntry(position) instanceof ProductRow) {
                    LinearLayout content = v.findViewById(R.id.container);
                    ProductRow row = (ProductRow) adapter.getEntry(position);
                    if (!adapter.selectedItems.contains(row)) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                            android.support.transition.ChangeBounds transition = new android.support.transition.ChangeBounds();
                            transition.setDuration(100L);
                            android.support.transition.TransitionManager.beginDelayedTransition(content, transition);
                        }
                        adapter.selectedItems.add(row);
                        adapter.notifyDataSetChanged();
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                            android.support.transition.ChangeBounds transition = new android.support.transition.ChangeBounds();
                            transition.setDuration(100L);
                            android.support.transition.TransitionManager.beginDelayedTransition(content, transition);
                        }
                        adapter.selectedItems.remove(row);
                        adapter.notifyDataSetChanged();
                    }
                    activityRef.get().invalidateOptionsMenu();
                }
                return true;
            }
        });

        // The loader and its queries are built once per fragment instance and reused by later
        // views.
        if (dataController == null) {
            final FirebaseDatabase database = FirebaseDatabase.getInstance(App.database);
            DatabaseReference categoryReference = database.getReference("userCategories").child(shoppingList.getOwner()).child(shoppingList.getLang());

            // Items are queried from listItems/owner/shop/list, sorted by name.
            Query listItemsReference = database.getReference("listItems").child(shoppingList.getOwner()).child(shoppingList.getShop()).child(listId).orderByChild("name");
            String categoryUrl = "position/" + shoppingList.getShop();
            // Categories are ordered by their position for this shop, so the same categories can
            // be ordered differently in each shop.
            Query categoryPositionReference = categoryReference.orderByChild(categoryUrl);
            DatabaseReference userInfoReference = database.getReference("users").child(shoppingList.getOwner());
            DatabaseReference productImageReference = database.getReference("pImages").child(shoppingList.getOwner()).child(shoppingList.getLang());
            dataController = new FirebaseItemsLoader(activityRef.get(), listItemsReference, categoryPositionReference, userInfoReference, productImageReference, shoppingList.getOwner(), shoppingList.getLang(), adapter);
            dataController.shopId = shoppingList.getShop();
            dataController.callback = new ActiveListSync.Callback() {
                @Override
                public void onDataChanged() {
                    // Data can arrive after onDestroy or between views, in which case nothing is
                    // built.
                    if (rows == null || listView == null) {
                        return;
                    }
                    // Marks the list as loaded, which lets updateCheckSum show totals.
                    listIsFinished = true;
                    // Split the loaded products into the ones still to buy and the ones already in the cart
                    ArrayList<Product> toBuy = new ArrayList<>();
                    ArrayList<ListRow> inCart = new ArrayList<>();
                    int inCartColor = ContextCompat.getColor(activityRef.get(), R.color.no_category);
                    for (Product product : dataController.getProductList()) {
                        if (product.isBought()) {
                            // Bought products become rows at once with the no-category color; only
                            // unbought ones go through category grouping in fillRows.
                            inCart.add(new ProductRow(product, inCartColor, shoppingList, dataController.user));
                        } else {
                            toBuy.add(product);
                        }
                    }
                    // fillRows must run first so the rows are in place before updateCheckSum moves
                    // the fab and bottom layout.
                    fillRows(toBuy, inCart);
                    updateCheckSum();
                }
            };
        }
        return rootView;
    }

    /**
     * The retained instance would otherwise keep the old view hierarchy alive, so every view field
     * is dropped here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView.removeCallbacks(null);
        listView = null;
        fab.removeCallbacks(null);
        fab = null;
        emptyInfoView = null;
        boughtLabel = null;
        restLabel = null;
        totalLabel = null;
        leftSlideView = null;
        subtotalContainer = null;
        taxContainer = null;
        subtotalView = null;
        taxView = null;
        totalView = null;
        bottomLayout = null;
    }

    /**
     * Keeps the fragment's flag and slideHelper's copy equal; the flag is also saved in the
     * instance state.
     */
    public void setCheckSumAllowed(boolean checkSumAllowed) {
        this.checkSumAllowed = checkSumAllowed;
        slideHelper.checkSumAllowed = checkSumAllowed;
    }

    /**
     * Totals every product, bought or not, only once a user profile is loaded; indexes run below
     * items.size(), so getProductList must hold at least that many entries.
     */
    private void updateCheckSum() {
        if (dataController.user != null) {
            int size = dataController.items.size();
            boolean taxEnable = dataController.user.isTaxEnable();
            double taxRate = dataController.user.getTaxRate();
            if (size > 0 && listIsFinished) {
                ArrayList<Product> products = dataController.getProductList();
                BigDecimal subtotal = new BigDecimal(0);
                BigDecimal tax = new BigDecimal(0);
                for (int i = 0; i < size; i++) {
                    Product product = products.get(i);
                    boolean taxFree = product.isTaxFree();
                    double count = product.getCount();
                    double price = product.getPrice();
                    int priceType = product.getpType();
                    // Products with no count or price add nothing.
                    if (count > 0.0 && price > 0.0) {
                        // Count is rounded to 3 decimals and price to 2, half up, before any
                        // arithmetic.
                        BigDecimal countDecimal = new BigDecimal(count).setScale(3, BigDecimal.ROUND_HALF_UP);
                        BigDecimal priceDecimal = new BigDecimal(price).setScale(2, BigDecimal.ROUND_HALF_UP);
                        if (priceType == 0) {
                            // Price per unit: multiply by the count
                            BigDecimal itemSum = countDecimal.multiply(priceDecimal).setScale(2, BigDecimal.ROUND_UP);
                            subtotal = subtotal.add(itemSum);
                            if (taxEnable && !taxFree && taxRate != 0.0) {
                                // Tax is the line total divided by 100 and multiplied by the rate,
                                // rounded half up; 4.49 at rate 8.0 gives 0.3592, shown as 0.36.
                                // Dividing by 100 always terminates, so the exact divide does not
                                // throw.
                                tax = tax.add(itemSum.divide(BigDecimal.valueOf(100L))
                                        .multiply(BigDecimal.valueOf(taxRate)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            }
                        } else {
                            // For any other price type the price is the whole line total, whatever
                            // the count.
                            subtotal = subtotal.add(priceDecimal);
                            if (taxEnable && !taxFree && taxRate != 0.0) {
                                tax = tax.add(priceDecimal.divide(BigDecimal.valueOf(100L))
                                        .multiply(BigDecimal.valueOf(taxRate)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            }
                        }
                    }
                }
                BigDecimal total = subtotal.add(tax);
                // A zero total is treated the same as an empty or unloaded list: totals hidden and
                // fab pushed right.
                if (total.doubleValue() != 0.0) {
                    setCheckSumAllowed(true);
                    totalView.setText(total.toString() + " " + dataController.user.getCurrency());
                    // The subtotal and tax rows appear only when some tax was added; otherwise
                    // just the total is shown.
                    if (tax.doubleValue() != 0.0) {
                        subtotalContainer.setVisibility(View.VISIBLE);
                        taxContainer.setVisibility(View.VISIBLE);
                        subtotalView.setText(subtotal.toString() + " " + dataController.user.getCurrency());
                        taxView.setText(tax.toString() + " " + dataController.user.getCurrency());
                    } else {
                        subtotalContainer.setVisibility(View.GONE);
                        taxContainer.setVisibility(View.GONE);
                    }
                    fab.setCheckSumShown(true);
                    // On the first load the totals appear and the fab centers without animation;
                    // later they animate, and the fab centers only if it has no horizontal offset.
                    if (coldStart) {
                        bottomLayout.show(false);
                        fab.setToCenter(false);
                    } else {
                        bottomLayout.show(true);
                        if (fab.getTranslationX() == 0.0F) {
                            fab.setToCenter(true);
                        }
                    }
                } else {
                    setCheckSumAllowed(false);
                    bottomLayout.hide(true);
                    fab.setToRight(true);
                }
            } else {
                setCheckSumAllowed(false);
                bottomLayout.hide(true);
                fab.setToRight(true);
            }
            // Cleared only after a run with a profile loaded, so the first visible totals are
            // still treated as a cold start.
            if (coldStart) {
                coldStart = false;
            }
        }
    }

    /**
     * Rebuilds `rows` and both section maps from scratch. Each run of consecutive products with
     * the same known category forms a section; headerPositions maps its first product row to the
     * product count and footerPositions maps its last product row to the count. Products with no
     * catId or an unknown category go to a closing "no category" section, and the in-cart rows
     * come after it, outside both maps.
     */
    private void fillRows(ArrayList<Product> products, ArrayList<ListRow> inCartRows) {
        rows.clear();
        adapter.headerPositions.clear();
        adapter.footerPositions.clear();
        ArrayList<ListRow> uncategorizedRows = new ArrayList<>();
        int size = products.size();
        String catId;
        if (size > 0) {
            catId = products.get(0).getCatId();
        } else {
            catId = null;
        }
        // Products with a null catId, the first one too, go to the "no category" section.
        if (size > 0) {
            int color = ContextCompat.getColor(activityRef.get(), R.color.no_category);
            int firstItemPos;
            if (dataController.getCategory(catId) != null) {
                String catName = dataController.getCategory(catId).getCatName();
                color = dataController.getCategory(catId).getCatColor();
                // With categories off no placeholder rows are added, and a new category opens no
                // new header entry.
                if (!App.user.isCatsDisable()) {
                    rows.add(new PlaceholderRow(catName));
                    firstItemPos = 1;
                } else {
                    firstItemPos = 0;
                }
            } else {
                firstItemPos = 0;
            }
            adapter.headerPositions.put(firstItemPos, 0);
            int count = 0;
            for (int i = 0; i < products.size(); i++) {
                Product product = products.get(i);
                if (product.getCatId() != null) {
                    if (product.getCatId().equals(catId)) {
                        if (dataController.getCategory(catId) != null) {
                            count++;
                            adapter.headerPositions.put(firstItemPos, count);
                            rows.add(new ProductRow(product, color, shoppingList, dataController.user));
                        } else {
                            uncategorizedRows.add(new ProductRow(product, color, shoppingList, dataController.user));
                        }
                    } else {
                        catId = product.getCatId();
                        color = ContextCompat.getColor(activityRef.get(), R.color.no_category);
                        if (dataController.getCategory(catId) != null) {
                            String catName = dataController.getCategory(catId).getCatName();
                            color = dataController.getCategory(catId).getCatColor();
                            if (!App.user.isCatsDisable()) {
                                // The previous section is closed at the last row before the new
                                // header, with the count reached so far.
                                adapter.footerPositions.put(rows.size() - 1, count);
                                rows.add(new PlaceholderRow(catName));
                                firstItemPos = rows.size();
                                adapter.headerPositions.put(firstItemPos, 1);
                                count = 1;
                            }
                            rows.add(new ProductRow(product, color, shoppingList, dataController.user));
                        } else {
                            uncategorizedRows.add(new ProductRow(product, color, shoppingList, dataController.user));
                        }
                    }
                } else {
                    uncategorizedRows.add(new ProductRow(product, ContextCompat.getColor(activityRef.get(), R.color.no_category), shoppingList, dataController.user));
                }
            }
            // The uncategorized section gets its own header and count, and its footer is placed at
            // the final row after they are appended.
            if (uncategorizedRows.size() > 0) {
                String noCategory = getString(R.string.no_category_str);
                if (!App.user.isCatsDisable()) {
                    adapter.footerPositions.put(rows.size() - 1, count);
                    rows.add(new PlaceholderRow(noCategory));
                    int uncategorizedPos = rows.size();
                    count = uncategorizedRows.size();
                    adapter.headerPositions.put(uncategorizedPos, count);
                }
                rows.addAll(uncategorizedRows);
                adapter.footerPositions.put(rows.size() - 1, count);
            } else {
                adapter.footerPositions.put(rows.size() - 1, count);
            }
        }
        // The in-cart header is added only when something is bought.
        if (inCartRows.size() > 0) {
            rows.add(new PlaceholderRow(getResources().getString(R.string.in_cart)));
            rows.addAll(inCartRows);
        }
        // On API 21 and up, the list's bound changes from this rebuild are animated; the listener
        // detaches itself when the transition ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ChangeBounds bounds = new ChangeBounds();
            bounds.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    transition.removeListener(this);
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                }

                @Override
                public void onTransitionPause(Transition transition) {
                }

                @Override
                public void onTransitionResume(Transition transition) {
                }
            });
            TransitionManager.beginDelayedTransition(listView, bounds);
        }
        // The adapter reads the shared rows and maps, so one notify shows the whole rebuild.
        adapter.notifyDataSetChanged();
    }
}
