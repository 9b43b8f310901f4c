/*
 * Shows one shopping list on a two-page pager: the list itself and all known items. Toolbar
 * actions become multi-path writes against the list's database nodes. onCreate reads the list from
 * the launch intent and builds the userLists, sharedWith and chat references. onResume attaches
 * listeners that keep shoppingList, the member map and the unseen-chat count current, and onPause
 * removes them. Fragments are reached by their pager tags, while shoppingList, members and
 * listChanged are shared by the menu actions, the ad event handler, the editor result and onStop,
 * which writes view timestamps and, after a change, schedules an alert for members.
 */
package com.ixlenor.listok.ui.activity_active_list;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.veldarix.android.sdk.core.item.AdItem;
import com.veldarix.android.sdk.ui.listener.AdListener;
import com.veldarix.android.sdk.ui.model.AdEvent;
import com.veldarix.android.sdk.ui.view.AaZoneView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.BaseActivity;
import com.ixlenor.listok.R;
import com.ixlenor.listok.image_service.ImageUploadService;
import com.ixlenor.listok.model.ChatMessage;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.Unit;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.dialogs.EditItemDialog;
import com.ixlenor.listok.ui.activity_active_list.fragments.CopySelectedItemsFragment;
import com.ixlenor.listok.ui.activity_active_list.items2.ListRow;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;
import com.ixlenor.listok.ui.activity_active_list.items2.ProductRow;
import com.ixlenor.listok.ui.activity_chat.ChatActivity;
import com.ixlenor.listok.ui.activity_list_editor.ListEditorActivity;
import com.ixlenor.listok.ui.login.ErrorDialogFragment;
import com.ixlenor.listok.ui.sharing.activity_members.MembersActivity;
import com.ixlenor.listok.ui.sharing.change_notification.ListChangedBroadcast;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.badge.BadgeUtils;
import com.ixlenor.listok.utils.g.ShowcaseHelper;
import com.ixlenor.listok.utils.listsync.ListSyncManager;
import com.ixlenor.listok.utils.search.SearchViewStyler;
import com.ixlenor.listok.utils.thread.NamedThreadFactory;
import com.ixlenor.listok.utils.ui_elements.my_pager.MyViewPager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screen for one shopping list: page 0 shows the list, page 1 all items; it keeps the list,
 * members and chat count in sync with the database while resumed and handles VeldaRix add-to-list
 * events.
 */
public class ListActiveActivity extends BaseActivity implements AdListener {

    /**
     * Four-thread pool for work kept off the main thread: alarm cancelling in onStart, alert
     * scheduling in onStop, notification clearing in onResume and saving the picture-name map in
     * onPause. It is shut down in onDestroy, after which no new task is accepted.
     */
    public ExecutorService executor;

    private FrameLayout adLayout;
    /**
     * Two-page pager whose fragments are found through the FragmentPagerAdapter tag
     * "android:switcher:<pager id>:<position>", with position 0 for the active list and 1 for all
     * items.
     */
    public MyViewPager pager;
    private TabLayout tabLayout;
    public Toolbar toolbar;
    AaZoneView adView;
    /**
     * True while the search action view on page 1 is collapsed. It is kept in a field rather than
     * read from searchView so it survives recreation through the saved state and lets the rebuilt
     * menu reopen the search with searchText.
     */
    private boolean isIconified;
    protected SearchView searchView;
    /**
     * Query to restore when the menu is rebuilt with the search open; set to "" on a fresh start
     * and whenever the search collapses.
     */
    private String searchText;
    /**
     * Whether page 1 shows favorites; flipped by the favorite action, saved across recreation and
     * read to pick the favorite icon each time the page-1 menu is inflated.
     */
    public boolean showFavorites;

    String listId;
    /**
     * Marks that the list changed during this visit, so onStop writes the members' timestamps and
     * schedules a change alert instead of only updating tsView. It is raised by restore-all, by an
     * editor result and by a pending alert found in onStart.
     */
    public boolean listChanged = false;

    private String shopName, listName;
    /**
     * Starts as the parcel from the launching intent and is replaced by each snapshot the
     * userLists listener delivers; its owner, shop and lang build every database path used in this
     * activity.
     */
    UserList shoppingList;
    /**
     * Members sharing the list, keyed by the child key under sharedWith; kept current by the child
     * listener while resumed and passed to every timestamp update and change alert.
     */
    public HashMap<String, UserProfile> members;
    /**
     * Shop node under userLists for the current user: the list's own shop when the user owns the
     * list, otherwise the literal "shareShop" node.
     */
    private String userShop;

    /**
     * Page index, 0 or 1, updated on page selection; it decides which menu onCreateOptionsMenu
     * inflates and which branch of menuItemListener runs.
     */
    int currentPage;

    FirebaseDatabase database;
    private DatabaseReference userListsRef;
    /**
     * Listener handles are kept so onPause can remove exactly the listeners that onResume added;
     * each resume attaches fresh ones.
     */
    private ValueEventListener userListListener;
    private DatabaseReference sharedWithRef;
    private com.google.firebase.database.ChildEventListener sharedWithListener;
    private DatabaseReference chatRef;
    private ValueEventListener chatListener;

    /**
     * Number of chat messages whose seen map lacks the current user's key, recounted on every chat
     * snapshot and drawn as a badge on the chat action; set to 0 when the chat is opened from
     * here.
     */
    int unseenChatCount;

    /**
     * Container hosting the copy-selected footer fragment: open at translationY 0 and hidden at
     * translationY footerHeight. footerShadow is the dimming layer behind it, and a tap on that
     * layer closes the footer.
     */
    FrameLayout footerContainer;
    FrameLayout footerShadow;
    int screenHeight;
    /**
     * Footer height measured at the end of the slide-in animation, which first sets the container
     * to half the screen height. hideFooter slides the container down by this many pixels: on a
     * 1920-pixel screen it is 960, so the footer moves 960 px below its open place.
     */
    int footerHeight;

    /**
     * Drives a one-time showcase stored under "LA_SHOWCASE"; onCreate shows it over the members
     * action and the all-items tab once the toolbar has laid them out.
     */
    ShowcaseHelper showcaseHelper;
    //--------------------------------------------------------------------------------------

    /***
     * override methods
     */
    @Override
    public void onBackPressed(){

        // Back unwinds one layer per press, in this order: an expanded search collapses, then an
        // open footer slides away, then a row selection clears, and only then does the screen
        // close with the slide-right transition. Each earlier step returns at once.
        ActiveListFragment listFragment = (ActiveListFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");

        /** get footer container if present */
        android.support.v4.app.Fragment footer = getSupportFragmentManager().findFragmentById(R.id.footerFragmentContainer);

        // return if find item menu is opened
        if(searchView != null && !searchView.isIconified()){
            searchView.setIconified(true);
            return;
        }

        if(footer != null) {
            hideFooter(footer);
            return;
        }

        /** return if selected rows greater than 0 */
        if(listFragment != null && listFragment.adapter.selectedItems.size() > 0){
            listFragment.adapter.clearSelection();
            // Rebuilds the toolbar so the normal list menu replaces the selection menu.
            invalidateOptionsMenu();
            return;
        }

        // end calling activity
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_right_in , R.anim.slide_right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only the toolbar's home arrow is handled here; it closes the screen directly, without
        // unwinding search, footer or selection as back does. Every item reports handled, and page
        // actions go through menuItemListener set on the toolbar.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                break;
        }
        return true;
    }

    /**
     * Saves favorite, search and footer state so they survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        /** save state of favorite items if shown */
        outState.putBoolean("showFavoriteItems", showFavorites);

        /** save iconified state of search view, retain searched query */
        outState.putBoolean("isIconified", isIconified);
        // The query is saved only while the search is open, because the rebuilt menu restores a
        // query only when isIconified is false.
        if(!isIconified && searchView != null) outState.putString("searchText", searchView.getQuery().toString());

        /** save state of footer */
        outState.putInt("shadowVisibility", footerShadow.getVisibility());
        // Footer shadow and container position are saved as raw view state so
        // onRestoreInstanceState can put them back before closing any footer that was open.
        outState.putFloat("shadowAlpha", footerShadow.getAlpha());
        outState.putFloat("footerFragmentPos", footerContainer.getTranslationY());
        outState.putInt("footerFragmentHeight", footerHeight);

        outState.putBoolean("listChanged", listChanged);

        /** save footer fragment if present */
        android.support.v4.app.Fragment footer = getSupportFragmentManager().findFragmentById(R.id.footerFragmentContainer);
        // The footer fragment is stored by reference under "footerFragment" so the restore step
        // can find it and animate it away; a footer is not reopened after recreation.
        if(footer != null) getSupportFragmentManager().putFragment(outState, "footerFragment", footer);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        showFavorites = savedInstanceState.getBoolean("showFavoriteItems");
        isIconified = savedInstanceState.getBoolean("isIconified");
        searchText = savedInstanceState.getString("searchText");

        /** set shadow state for footer */
        footerShadow.setVisibility(savedInstanceState.getInt("shadowVisibility"));
        footerShadow.setAlpha(savedInstanceState.getFloat("shadowAlpha"));
        footerContainer.setTranslationY(savedInstanceState.getFloat("footerFragmentPos"));
        // footerHeight must be restored before hideFooter below runs, because hideFooter uses it
        // as the slide distance.
        footerHeight = savedInstanceState.getInt("footerFragmentHeight");
        listChanged = savedInstanceState.getBoolean("listChanged");

        /** Check if a footer fragment exist, hide footer */
        android.support.v4.app.Fragment footer = getSupportFragmentManager().getFragment(savedInstanceState, "footerFragment");
        // Any footer that survived recreation is closed with the normal slide-out animation.
        if(footer != null) hideFooter(footer);

        /** get all items fragment */
        AllItemsFragment itemsFragment = (AllItemsFragment) getSupportFragmentManager()
                                           .findFragmentByTag("android:switcher:" + R.id.pager + ":1");

        /** update fragment empty state according to search view visibility, show empty text if true */
        if(itemsFragment != null) itemsFragment.updateEmptyState(!isIconified);
    }

    @Override
    public void onStart(){
        super.onStart();
        /** register ad listener for Ad Adapted Ads */
        if(App.showAds && App.adsAvailable) adView.subscribe(this);

        // The alert map, loaded from storage under "changeAlertMapIds", maps list ids to request
        // codes. Rebuilding a PendingIntent with the same receiver class, action and request code
        // matches the one scheduled earlier, so AlarmManager.cancel drops the pending change alert
        // for this list. For example, a map {listA: 7} with listId listA cancels the alarm made
        // with code 7.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                /** Check for any pending change notifications */
                boolean listChanged = false;
                HashMap<String, Integer> map = (HashMap<String, Integer>) AppUtils.loadObject(getApplicationContext(), "changeAlertMapIds");
                if(map != null && map.containsKey(listId)) {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    Intent intent = new Intent(getApplicationContext(), ListChangedBroadcast.class);
                    intent.setAction("com.ixlenor.listok.sharing.fcm.list_changed");
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                            map.get(listId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pendingIntent);
                    listChanged = true;
                }
                // A pending alert raises the field; a change made meanwhile, such as an editor
                // result, keeps it. onStop reads it to choose between a full timestamp update and a
                // plain tsView write, and lowers it once the alert is scheduled.
                if (listChanged) ListActiveActivity.this.listChanged = true;
            }
        });

    }

    @Override
    public void onStop(){
        // After a change, one multi-path update writes this user's tsView together with the
        // members' timestamp entries added by putUserListTimestamp, then the alert is scheduled on
        // the executor. Only the first word of the user's name is sent: "Ann Lee" gives "Ann", and
        // an empty name gives "".
        if(listChanged) {
            HashMap<String,Object> childUpdates = new HashMap<>();
            childUpdates.put("userLists/"+App.encodedEmail+"/"+userShop+"/"+listId+"/tsView", new Date().getTime());
            /** Update the view timestamp in timestamp map */
            AppUtils.putUserListTimestamp(members, shoppingList.getShop(), listId, shoppingList.getOwner(), childUpdates);
            database.getReference().updateChildren(childUpdates);
            final String firstName = !TextUtils.isEmpty(App.user.getName()) ? App.user.getName().split(" ")[0] : "";
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    AppUtils.scheduleListChangedAlert(getApplicationContext(), firstName, shoppingList.getOwner(),
                                                            shoppingList.getShop(), listId, members, App.user.getImageUrl());
                }
            });
            // The next start raises it again while the alert is pending.
            listChanged = false;
        } else {
            // Without a change, only this user's view timestamp is written, through the reference
            // built in onCreate.
            userListsRef.child("tsView").setValue(
                    new Date().getTime()
            );
        }
        /** un register ad listener for Ad Adapted Ads */
        adView.unsubscribe(this);
        super.onStop();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // create thread pool with 4 threads
        executor = Executors.newFixedThreadPool(4, new NamedThreadFactory("LA-Activity"));
        // Orientation and theme are set before super.onCreate and setContentView so that the
        // inflated views use the chosen theme from App.themeStyles.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTheme(App.themeStyles.get(App.appTheme));
        super.onCreate(savedInstanceState);
        // Without a signed-in email the screen stops here with views and database references
        // unset; onPause skips its cleanup when userListsRef is null, which covers this path.
        if (App.encodedEmail == null)return;
        setContentView(R.layout.activity_active_list);

        AppUtils.sendAnalyticsHit(getApplication(), "ListActiveActivity");

        if(App.keepAwake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;

        // A fresh start opens with the search collapsed and no query; after recreation both come
        // from onRestoreInstanceState, which runs after onCreate.
        if(savedInstanceState == null) {
            searchText = "";
            isIconified = true;
        }
        /** find ad views, load the Ad Adapted zone if ads are shown */
        adLayout = (FrameLayout) findViewById(R.id.adLayout);
        adView = (AaZoneView) findViewById(R.id.veldaRixAd);

        // The ad zone loads and shows only when ads are both enabled and available; otherwise
        // onResume handles the shared banner.
        if(App.showAds && App.adsAvailable) {
            adView.loadZone("100844");
            adView.setVisibility(View.VISIBLE);
        }

        // The footer views are looked up only when no reference is held yet.
        if(footerContainer == null) {
            footerContainer = (FrameLayout) findViewById(R.id.footerFragmentContainer);
            footerShadow = (FrameLayout) findViewById(R.id.footerFragmentShadow);
        }

        // Tapping the dim layer behind the footer closes the footer, the same way the back key
        // does.
        footerShadow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                android.support.v4.app.Fragment footer = getSupportFragmentManager().findFragmentById(R.id.footerFragmentContainer);
                if(footer != null) hideFooter(footer);
            }
        });

        Intent data = getIntent();
        listId = data.getStringExtra("LIST_ID");

        // Without a LIST_ID extra there is nothing to show, so the screen finishes before the list
        // parcel is read or any database reference is built.
        if(listId == null){
            finish();
            return;
        }
        shoppingList = data.getExtras().getParcelable("SHOPPING_LIST");
        listName = shoppingList.getListName();
        shopName = data.getStringExtra("SHOP_NAME");

        // For example, the owner opening a list in shop "s1" uses userLists/<email>/s1/<listId>,
        // while any other member uses userLists/<email>/shareShop/<listId>.
        userShop = shoppingList.getOwner().equals(App.encodedEmail) ? shoppingList.getShop() : "shareShop";
        currentPage = 0;

        members = new HashMap<>();

        // The picture-name map is loaded once for the list owner and language and saved back from
        // onPause on the executor.
        if(App.imageNames == null) App.imageNames = AppUtils.loadImageMap(getApplicationContext(), shoppingList.getOwner(), shoppingList.getLang());

        showFavorites = false;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setTitle(shopName);

        showcaseHelper = new ShowcaseHelper(this, "LA_SHOWCASE");
        // The layout listener runs on each layout pass until the members action view exists in the
        // toolbar. It then removes itself so the showcase appears once, pointing at that action
        // and at child 1 of the tab strip (the all-items tab), or at no tab if the strip has no
        // children.
        if(showcaseHelper.shouldShow()){
            toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View view = toolbar.findViewById(R.id.action_members);
                    if(view != null){
                        toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
                        View tab = vg != null ? vg.getChildAt(1) : null;
                        showcaseHelper.show(ListActiveActivity.this, view, tab);
                    }
                }
            });
        }

        setSupportActionBar(toolbar);

        toolbar.setOnMenuItemClickListener(menuItemListener);

        pager = (MyViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // With only two pages, this limit keeps both fragments attached, so the tag lookups used
        // throughout the activity find either page.
        pager.setOffscreenPageLimit(2);
        /** divide pager screen into 2 tabs, assign 1st tab to active list */
        pager.setAdapter(new ListPagerAdapter(getSupportFragmentManager()));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            /** This method will be invoked when a new page becomes selected. */
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Each page has its own toolbar menu, so the menu is rebuilt on every page change.
                invalidateOptionsMenu();
                // Coming back to the list page redraws the all-items adapter.
                if(currentPage == 0)
                ((AllItemsFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1")).adapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            /** This method will be invoked when the current page is scrolled  */
            @Override
            public void onPageScrolled(int position, float positionOffset,    int positionOffsetPixels) {
                // Any drag between pages hides the list fragment's bottom fab area if it is
                // showing, and also its bottom layout when check-sum display is allowed.
                ActiveListFragment listFragment = (ActiveListFragment) getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.pager + ":0");

                if(listFragment.fab.bottomVisible){
                    listFragment.fab.setBottomVisible(false);

                    if(listFragment.checkSumAllowed)
                        listFragment.bottomLayout.hide(true);
                }
            }
        });
        // Binds the tabs to the pager, so tab titles come from getPageTitle.
        tabLayout.setupWithViewPager(pager);

        // init database reference
        database = FirebaseDatabase.getInstance(App.database);
        /** get User reference from database */
        userListsRef = database.getReference("userLists").child(App.encodedEmail)
                                   .child(userShop).child(listId);
        /** get all share with in the list */
        sharedWithRef = database.getReference("sharedWith").child(shoppingList.getOwner())
                                    .child(shoppingList.getShop())
                                    .child(listId);
        /** get chat with in the list */
        chatRef = database.getReference("chat").child(shoppingList.getOwner())
                              .child(shoppingList.getShop())
                              .child(listId);

    }

    /**
     * called when the activity is starting to
     * interact with the user
     */

    @Override
    public void onResume(){
        // App.openListId is set before the email check, so it is set even when the rest of this
        // method returns early.
        super.onResume();
        // App.openListId holds listId only while this screen is resumed; onPause sets it back to
        // null.
        App.openListId = listId;
        if(App.encodedEmail == null) return;
        // When VeldaRix ads are unavailable, the zone view is hidden and the shared banner is
        // shown instead, loaded first if no banner exists yet.
        if(!App.adsAvailable) {
            // When the SDK ads are unavailable, the zone view is hidden. With ads enabled, the
            // shared App.bannerAdView is added to adLayout and resumed, after loadBannerAd creates
            // it if it does not exist yet. onPause removes it from the layout and pauses it, so
            // each resume adds it again.
            adView.setVisibility(View.GONE);

            if (App.showAds) {
                adView.setVisibility(View.GONE);
                if (App.bannerAdView != null) {
                    adLayout.addView(App.bannerAdView);
                    App.bannerAdView.resume();
                } else if (App.showAds) {
                    App.loadBannerAd(getApplicationContext());
                    adLayout.addView(App.bannerAdView);
                    App.bannerAdView.resume();
                }
            }
        }


        // Clears this list's change notification, tagged with the list id and using id 3, plus any
        // legacy notification, off the main thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    notificationManager.cancel("com.ixlenor.listok.notify.listchange." + listId, 3);
                    AppUtils.cancelLegacyNotification(notificationManager);
                }
            }
        });

        /** read shopping list from database and notify changes*/
        userListListener = userListsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {

                // Each snapshot of the user's list entry replaces shoppingList and hands it to
                // both fragments. A missing value means the entry is gone, so the screen finishes.
                ActiveListFragment listFragment = (ActiveListFragment) getSupportFragmentManager()
                                                  .findFragmentByTag("android:switcher:" + R.id.pager + ":0");

                AllItemsFragment itemsFragment = (AllItemsFragment) getSupportFragmentManager()
                                                    .findFragmentByTag("android:switcher:" + R.id.pager + ":1");

                UserList list = snapshot.getValue(UserList.class);

                // close activity if null
                if(list == null){
                    finish();
                    return;
                }

                shoppingList = list;

                // pass the updated list to the fragments
                if(itemsFragment != null) itemsFragment.shoppingList = shoppingList;
                if(listFragment != null) listFragment.shoppingList = shoppingList;
            }
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {}
        });

        sharedWithListener = sharedWithRef.addChildEventListener(new com.google.firebase.database.ChildEventListener() {
            @Override
            public void onChildAdded(com.google.firebase.database.DataSnapshot snapshot, String previousChildKey) {
                // Added and changed members write to the same key, so the map holds one profile
                // per member key; a removed member's key is dropped.
                members.put(snapshot.getRef().getKey(), snapshot.getValue(UserProfile.class));
            }

            @Override
            public void onChildChanged(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {
                members.put(snapshot.getRef().getKey(), snapshot.getValue(UserProfile.class));
            }

            @Override
            public void onChildRemoved(com.google.firebase.database.DataSnapshot snapshot) {
                members.remove(snapshot.getRef().getKey());
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }

            @Override
            public void onChildMoved(com.google.firebase.database.DataSnapshot dataSnapshot, String s) {}
        });

        chatListener = chatRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                // Counting restarts from 0 on every snapshot because the listener receives the
                // whole chat each time. For example, three messages of which two list the current
                // user in seen give a count of 1. A message with no seen map counts as unseen.
                unseenChatCount = 0;
                HashMap<String, Object> map;
                for (com.google.firebase.database.DataSnapshot postSnapshot : snapshot.getChildren()) {
                    ChatMessage message = postSnapshot.getValue(ChatMessage.class);
                    map = message.getSeen();
                    if(map == null)
                        map = new HashMap<>();
                    if (!map.containsKey(App.encodedEmail))
                        unseenChatCount++;
                }
                // Rebuilding the menu redraws the chat badge with the new count.
                invalidateOptionsMenu();
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onDestroy(){
        searchView = null;
        // shutdown lets already queued tasks, such as the map save from onPause, run but rejects
        // new ones.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onPause(){
        // Cleared first so that nothing treats this list as open while the screen is paused.
        App.openListId = null;
        if(userListsRef != null){

            // Pairs with the listeners added in onResume; the null check covers runs where
            // onCreate returned before the references were built.
            userListsRef.removeEventListener(userListListener);
            sharedWithRef.removeEventListener(sharedWithListener);
            chatRef.removeEventListener(chatListener);

            // Detaches the banner from this layout so onResume can add the shared view again.
            adLayout.removeAllViews();

            if(App.bannerAdView != null) App.bannerAdView.pause();

            // Save the picture-name map on exit
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Saves the picture-name map under the list owner and language, the same keys
                    // onCreate used to load it.
                    AppUtils.saveImageMap(getApplicationContext(), shoppingList.getOwner(), shoppingList.getLang(), App.imageNames);
                }
            });

        }
        super.onPause();
    }

    //inflate menu listeners
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Only page 1 has sort items: sortType 0 checks alphabetical, 1 checks by category, and
        // any other value leaves both unchecked.
        if(currentPage == 1){

            AllItemsFragment fragment = (AllItemsFragment) getSupportFragmentManager()
                                           .findFragmentByTag("android:switcher:" + R.id.pager + ":1");

            switch (fragment.sortType) {
                case 0:
                    menu.findItem(R.id.sort_alphabet).setChecked(true);
                    break;
                case 1:
                    menu.findItem(R.id.sort_category).setChecked(true);
                    break;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // On page 0 the menu depends on the list fragment's selection. Selected rows switch to the
        // selection menu, whose single-item edit action is hidden once more than one row is
        // selected; with 2 selected rows, edit is hidden.
        if(currentPage == 0){
            ActiveListFragment listFragment = (ActiveListFragment)
                                       getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");

            int selectedRows = listFragment.adapter.selectedItems.size();

            if (selectedRows > 0) {
                getMenuInflater().inflate(R.menu.toolbar_active_list_selected, menu);
                if(selectedRows > 1) menu.findItem(R.id.action_selected_edit).setVisible(false);
            } else {
                getMenuInflater().inflate(R.menu.toolbar_active_list, menu);
                // The chat icon is a LayerDrawable, so BadgeUtils can draw unseenChatCount onto
                // it.
                LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.action_chat).getIcon();

                // Update LayerDrawable's BadgeDrawable
                BadgeUtils.updateBadge(this, icon, unseenChatCount, false);
            }
        } else {
            getMenuInflater().inflate(R.menu.toolbar_all_items, menu);
            // The favorite icon reflects showFavorites each time the page-1 menu is inflated.
            MenuItem favoriteBtn = menu.findItem(R.id.action_favorite);
            if (showFavorites)
                favoriteBtn.setIcon(R.drawable.ic_fav_active_24dp);
            else
                favoriteBtn.setIcon(R.drawable.ic_fav_border_white_24dp);

            /**Set up search view*/
            MenuItem menuItem = menu.findItem(R.id.action_search);
            // searchView is fetched again on every inflation, replacing the reference used by back
            // handling and by the favorite toggle.
            searchView = (SearchView) menuItem.getActionView();
            // When the menu is rebuilt with the search open, the action view is expanded, the
            // saved query is set without submitting, and the items are filtered directly with it.
            if(!isIconified && searchText != null){
                MenuItemCompat.expandActionView(menuItem);
                searchView.setQuery(searchText, false);
                AllItemsFragment itemsFragment = (AllItemsFragment)
                                                    getSupportFragmentManager()
                                                    .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
                itemsFragment.filterItems(searchText);
            }

            MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Expand and collapse keep isIconified in step with the view and animate the
                    // toolbar's bounds change over 50 ms.
                    isIconified = false;
                    android.support.transition.ChangeBounds transition = new android.support.transition.ChangeBounds();
                    transition.setDuration(50L);
                    android.support.transition.TransitionManager.beginDelayedTransition(toolbar, transition);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing drops the query and reloads the full item list through the
                    // fragment's loader.
                    isIconified = true;
                    searchText = "";
                    AllItemsFragment itemsFragment = (AllItemsFragment)
                                                        getSupportFragmentManager()
                                                        .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
                    android.support.transition.ChangeBounds transition = new android.support.transition.ChangeBounds();
                    transition.setDuration(50L);
                    android.support.transition.TransitionManager.beginDelayedTransition(toolbar, transition);
                    itemsFragment.itemLoader.refresh();
                    return true;
                }
            });

            // Applies plate, icons, text and hint styling and turns off input suggestions on the
            // search field.
            SearchViewStyler viewStyler = new SearchViewStyler();
            viewStyler.withPlateBackground().withMagnifierIcon().withVoiceIcon().withCloseIcon().withTextColor()
                    .withHintColor().withHintText().withInputTypeNoSuggestions().applyTo(searchView);
            searchView.setOnQueryTextListener(
                    new SearchView.OnQueryTextListener() {

                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            AllItemsFragment fragment = (AllItemsFragment)
                                    getSupportFragmentManager()
                                    .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
                            // Filtering runs only when a query is submitted.
                            fragment.filterItems(query);
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Returning false leaves typing to the SearchView's default handling,
                            // so no filtering happens while the user types.
                            return false;
                        }

                    }
            );
        }
        return true;
    }

    /***
     * Class objects
     */
    public final class ListPagerAdapter extends FragmentPagerAdapter {

        public ListPagerAdapter(FragmentManager fm){
            super(fm);
        }
        /**
         * getItem runs only when the fragment manager holds no fragment for that position, so list
         * updates reach existing fragments through the userLists listener rather than through
         * here. Both pages receive listId and the shoppingList held at that moment.
         */
        @Override
        public final android.support.v4.app.Fragment getItem(int position) {
            /**Select a fragment based on the current pager position*/
            switch(position){
                case 0:
                    return ActiveListFragment.newInstance(listId, shoppingList);
                case 1:
                    return AllItemsFragment.newInstance(listId, shoppingList);
                default:
                    return ActiveListFragment.newInstance(listId, shoppingList);
            }
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // Tab 0 is titled with the list name; tab 1 uses the all-items string.
            switch(position){
                case 0:
                    return listName;
                case 1 : return getString(R.string.tab_all_items);
                default:
                    return  listName;
            }
        }

        @Override
        public final int getCount(){
            // The count of two matches the ":0" and ":1" tags used for the lookups.
            return 2;
        }
    } // end of pager adapter

    //menu item listener
    private Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Actions are split by page. On page 0 the list fragment's products and one update map
            // are prepared, so each writing action reaches the database in a single updateChildren
            // call.
            if(currentPage == 0){
                final ActiveListFragment listFragment = (ActiveListFragment)
                                 getSupportFragmentManager()
                                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");

                ArrayList<Product> products = listFragment.dataController.getItems();
                DatabaseReference rootRef = FirebaseDatabase.getInstance(App.database).getReference();

                HashMap<String,Object> childUpdates = new HashMap<>();

                switch (item.getItemId()) {
                    case R.id.action_chat:
                        // Chat and members need a non-anonymous account; anonymous users get an
                        // error dialog instead.
                        if(App.anonymousUser){
                            ErrorDialogFragment.newInstance(R.string.alert_anon_login_chat)
                                    .show(getFragmentManager(), "AlertAuth_DialogFragment");
                            break;
                        }
                        // Opening the chat clears the badge at once; the chat listener recounts on
                        // its next snapshot.
                        unseenChatCount = 0;
                        invalidateOptionsMenu();
                        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                        intent.putExtra("LIST_ID", listFragment.listId);
                        intent.putExtra("SHOP_NAME", shopName);
                        intent.putExtra("SHOPPING_LIST", shoppingList);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        break;
                    case R.id.action_members:
                        if (App.anonymousUser) {
                            ErrorDialogFragment.newInstance(R.string.alert_anon_login_share)
                                    .show(getFragmentManager(), "AlertAuth_DialogFragment");
                            break;
                        }
                        intent = new Intent(getApplicationContext(),MembersActivity.class);
                        intent.putExtra("LIST_ID", listFragment.listId);
                        intent.putExtra("SHOPPING_LIST", shoppingList);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left_in , R.anim.slide_left_out);
                        break;
                    case R.id.action_restore_all:
                        // Marking the list changed makes onStop schedule a change alert for the
                        // members.
                        ListActiveActivity.this.listChanged = true;

                    // Each bought product gets bought set to false and its boughtBy removed, since
                    // null deletes a path in a multi-path update; unbought products get no paths.
                    // For example, with A bought and B not, only A's two paths are written.
                    for(int i = 0; i < products.size(); i++){
                        if(products.get(i).isBought()) {
                            childUpdates.put("listItems/" + shoppingList.getOwner() + "/" + shoppingList.getShop() + "/" + listId + "/" + products.get(i).key + "/bought", false);
                            childUpdates.put("listItems/" + shoppingList.getOwner() + "/" + shoppingList.getShop() + "/" + listId + "/" + products.get(i).key + "/boughtBy", null);
                        }
                    }
                /** Update the view timestamp in timestamp map */
                    AppUtils.putUserListTimestamp(members, shoppingList.getShop(), listId, shoppingList.getOwner(), childUpdates);
                    rootRef.updateChildren(childUpdates);

                    break;
                    case R.id.action_delete_bought_items:
                        for(int i = 0; i < products.size(); i++){
                            if(products.get(i).isBought()) {
                                // Nulling a product's whole node deletes it from the list.
                                childUpdates.put("listItems/" + shoppingList.getOwner() + "/" + shoppingList.getShop() + "/" + listId + "/" + products.get(i).key, null);
                            }
                        }
                    /** Update the view timestamp in timestamp map */
                        AppUtils.putUserListTimestamp(members, shoppingList.getShop(), listId, shoppingList.getOwner(), childUpdates);
                        rootRef.updateChildren(childUpdates);
                        break;
                    case R.id.action_delete_all_items:
                        // Nulling the list's listItems node deletes every item in one write.
                        childUpdates.put("listItems/" + shoppingList.getOwner() + "/" + shoppingList.getShop() + "/" + listId, null);
                    /** Update the view timestamp in timestamp map */
                        AppUtils.putUserListTimestamp(members, shoppingList.getShop(), listId, shoppingList.getOwner(), childUpdates);
                        rootRef.updateChildren(childUpdates);
                        break;
                    case R.id.action_list_editor:
                        // Only ProductRow rows are passed to the editor, so rows of other kinds
                        // are skipped; request code 3 is the code onActivityResult checks.
                        ArrayList<ListRow> rows = listFragment.rows;
                        ArrayList<Product> productArrayList = new ArrayList<>();
                        for(ListRow row : rows){
                            if(row instanceof ProductRow){
                                productArrayList.add(((ProductRow) row).product);
                            }
                        }
                        Intent editorIntent = new Intent(ListActiveActivity.this, ListEditorActivity.class);
                        editorIntent.putParcelableArrayListExtra("PRODUCTS_TO_EDIT", productArrayList);

                        startActivityForResult(editorIntent, 3);
                        break;
                    case R.id.action_selected_edit:
                        // The edit dialog opens only for exactly one selected row, and the
                        // selection is cleared as it opens.
                        if(listFragment.adapter.selectedItems.size() == 1) {
                            ProductRow row = listFragment.adapter.selectedItems.get(0);
                            EditItemDialog editItemDialog = EditItemDialog.newInstance(listId, row.product, row.color,
                                    shoppingList, listFragment.dataController.user);
                            editItemDialog.show(ListActiveActivity.this.getSupportFragmentManager(), "EditItem_DialogFragment");
                            listFragment.adapter.clearSelection();
                            invalidateOptionsMenu();
                        }
                        break;
                    case R.id.action_selected_copy:
                        android.support.v4.app.Fragment footer = getSupportFragmentManager().findFragmentById(R.id.footerFragmentContainer);
                        // A copy footer opens only if none is present, so repeated taps do not
                        // stack fragments in the container.
                        if(footer == null){
                            ArrayList<Product> copyProducts = new ArrayList<>();
                            for(ProductRow row : listFragment.adapter.selectedItems)
                                copyProducts.add(row.product);

                            CopySelectedItemsFragment fragment = CopySelectedItemsFragment.newInstance(listId, copyProducts);
                            getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.footerFragmentContainer, fragment)
                            .commit();

                            /** Show shadow behind copy selected fragment */
                            footerShadow.setAlpha(0f);
                            // The shadow fades from alpha 0 to 1 over 350 ms while the container
                            // slides to translationY 0 over 250 ms.
                            footerShadow.setVisibility(View.VISIBLE);
                            footerShadow.animate()
                                        .alpha(1f)
                                        .setDuration(350)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                footerShadow.setAlpha(1f);
                                            }
                                        });

                            // animate translate list screen with fragment
                            AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
                            footerContainer.animate()
                                           .setInterpolator(interpolator)
                                           .setDuration(250)
                                           .translationY(0)
                                           .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    // The container's height is set to half the screen as the
                                    // slide starts, and the laid-out height is stored at its end
                                    // for hideFooter to use.
                                    footerContainer.getLayoutParams().height = screenHeight/2;
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    footerHeight = footerContainer.getHeight();
                                }
                            }).start();
                        }
                        break;
                    case R.id.action_selected_delete:
                        /** get list of selected rows */
                        ArrayList<ProductRow> selectedRows = listFragment.adapter.selectedItems;
                        // One map holds a null for each selected row's node, so all of them are
                        // deleted in a single update.
                        HashMap<String, Object> deleteMap = new HashMap<>();
                        /** iterate the list to delete from database */
                        for(ProductRow row : selectedRows)
                            deleteMap.put("/listItems/" + shoppingList.getOwner()
                                                        + "/" + shoppingList.getShop()
                                                        + "/" + listId + "/"
                                                        + row.key, null);
                        // The refresh delay is zeroed before the rows disappear.
                        listFragment.dataController.delay = 0;
                        FirebaseDatabase.getInstance(App.database).getReference().updateChildren(deleteMap);
                        listFragment.adapter.clearSelection();
                        invalidateOptionsMenu();
                        break;
                    default:
                        break;
                }
            } else {

                AllItemsFragment itemsFragment = (AllItemsFragment)
                                                    getSupportFragmentManager()
                                                    .findFragmentByTag("android:switcher:" + R.id.pager + ":1");

                // The sort choice is stored in the preferences file named by the user's encoded
                // email, under "sortType".
                SharedPreferences.Editor editor = getSharedPreferences(App.encodedEmail, Context.MODE_PRIVATE).edit();

                switch (item.getItemId()) {
                    case R.id.action_favorite:
                        if (!showFavorites) {
                            item.setIcon(R.drawable.ic_fav_active_24dp);
                        } else {
                            item.setIcon(R.drawable.ic_fav_border_white_24dp);
                        }
                        // After flipping, the items reload through the loader when the search is
                        // closed, or are filtered again with the current query when it is open.
                        showFavorites = !showFavorites;

                        if(searchView.isIconified())
                            itemsFragment.itemLoader.refresh();
                        else
                            itemsFragment.filterItems(searchView.getQuery().toString());

                        break;
                    case R.id.sort_alphabet:
                        item.setChecked(true);
                        // Both sort actions set the fragment's sortType, store it and reload the
                        // items, so the choice shows at once and is kept for later.
                        itemsFragment.sortType = 0;
                        editor.putInt("sortType", 0).apply();
                        itemsFragment.itemLoader.refresh();
                        break;
                    case R.id.sort_category:
                        item.setChecked(true);
                        itemsFragment.sortType = 1;
                        editor.putInt("sortType", 1).apply();
                        itemsFragment.itemLoader.refresh();
                        break;
                }
            }
            return true;
        }
    };
    //--------------------------------------------------------------------------------------

    /**
     * Helper methods;
     */
    public final void hideFooter(final android.support.v4.app.Fragment fragment){

        // The shadow fades out over 350 ms and is set to GONE at the end, so it no longer catches
        // taps.
        footerShadow.animate()
                    .alpha(0f)
                    .setDuration(350)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            footerShadow.setAlpha(0f);
                            footerShadow.setVisibility(View.GONE);
                        }
                    });

        // Slides the container down by footerHeight over 250 ms and removes the fragment only once
        // the slide ends, so the fragment stays visible while it moves; until then back and shadow
        // taps still find it.
        int translationY = footerHeight;
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
            footerContainer.animate()
                    .setInterpolator(interpolator)
                    .setDuration(250)
                    .translationY(translationY)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        }
                    })
                    .start();
    }

    /**
     * Clears the list selection, rebuilds the menu and shows a short snackbar on the list's fab
     * root layout. Nothing happens when the list fragment is absent, and the snackbar is skipped
     * when the fragment has no view.
     */
    public final void copySelectedItems(){
        ActiveListFragment listFragment = (ActiveListFragment) getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");

        if(listFragment != null){
            listFragment.adapter.clearSelection();
            invalidateOptionsMenu();
            if(listFragment.getView() != null)
                Snackbar.make(listFragment.getView().findViewById(R.id.fabRootLayout), getString(R.string.selected_was_copied), Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
        }
    }

    /**
     * Adds the event's ad items to the list in one write. It first reads the owner's units ordered
     * by name, limited to one, as the default unit. It then looks up each item in userItems,
     * builds a Product and gathers its listItems and userItems paths in childUpdates. The event is
     * acknowledged right after the unit query starts, before any of this finishes.
     */
    @Override
    public final void onAdEvent(final AdEvent event) {

        final List<AdItem> adItems = event.items;
        ArrayList<AdItem> array = new ArrayList<>();
        array.addAll(adItems);
        // The manager gets a copy of the items and handles picture loading for products that are
        // new to userItems.
        final ListSyncManager manager = new ListSyncManager(getApplicationContext(), false, array,
                                                            shoppingList, App.user, shoppingList.getOwner());

        final FirebaseDatabase database = FirebaseDatabase.getInstance(App.database);

        final HashMap<String, Object> childUpdates = new HashMap<>();

        database.getReference("userUnits").child(shoppingList.getOwner()).child(shoppingList.getLang()).orderByChild("name")
                .limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener(){
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                // Only the first child is read, since the query returns at most one.
                com.google.firebase.database.DataSnapshot snapshot = dataSnapshot.getChildren().iterator().next();

                final Unit unit = snapshot.getValue(Unit.class);
                io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<HashMap<String, Object>>() {
                    @Override
                    public void subscribe(final io.reactivex.ObservableEmitter<HashMap<String, Object>> emitter) {

                        // Each item emits exactly once: items with an empty name emit at once
                        // inside this loop, the others when their userItems lookup returns. Every
                        // emission carries the same shared childUpdates map.
                        for (final AdItem item : adItems) {

                            final String adItemName = item.name;

                            // Ad items with an empty name get no lookup; they report the batch
                            // unchanged, so every item is counted.
                            if(!adItemName.equals("")){

                                final String itemName = AppUtils.capitalizeFirst(adItemName);
                                final String itemKey = AppUtils.encodeKey(adItemName);

                                database.getReference("userItems")
                                        .child(shoppingList.getOwner())
                                        .child(shoppingList.getLang())
                                        .child(itemKey)
                                        .addListenerForSingleValueEvent(new ValueEventListener(){
                                            @Override
                                            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                                                Product product;
                                                // default unit comes from the first user unit
                                                String unitName = unit.getName();
                                                HashMap<String, Double> pMap;
                                                HashMap<String, Integer> pTMap;
                                                String catId;
                                                double amount = 0;
                                                boolean isFavorite = false;
                                                int type = 0;
                                                // A stored item keeps its favorite flag, category,
                                                // unit and per-shop maps. pMap gives the amount for
                                                // this list's shop, and a missing entry is added as
                                                // 0. For example, pMap {s1: 2.5} with list shop s1
                                                // gives amount 2.5; for shop s2 the map gains s2
                                                // with 0 and amount stays 0.
                                                if (dataSnapshot.exists()) {
                                                    Product storedProduct = dataSnapshot.getValue(Product.class);
                                                    isFavorite = storedProduct.isFavorite();
                                                    catId = storedProduct.getCatId();
                                                    unitName = storedProduct.getUnit();
                                                    pMap = storedProduct.getpMap();
                                                    if (pMap == null){
                                                        pMap = new HashMap<>();
                                                        pMap.put(shoppingList.getShop(), 0d);
                                                    } else if (pMap.get(shoppingList.getShop()) != null) {
                                                        amount = pMap.get(shoppingList.getShop());
                                                    } else {
                                                        pMap.put(shoppingList.getShop(), 0d);
                                                    }
                                                    pTMap = storedProduct.getpTMap();
                                                    // pTMap gives the type for this list's shop; a
                                                    // missing entry or a missing map is filled with 0,
                                                    // which becomes the type.
                                                    if(pTMap != null) {
                                                        if (pTMap.get(shoppingList.getShop()) == null) pTMap.put(shoppingList.getShop(), 0);
                                                        type = pTMap.get(shoppingList.getShop());
                                                    } else {
                                                        pTMap = new HashMap<>();
                                                        pTMap.put(shoppingList.getShop(), type);

                                                    }
                                                } else {
                                                    // A new item starts with both maps set to 0 for this
                                                    // shop, category "0" and the default unit read
                                                    // above.
                                                    pMap = new HashMap<>();
                                                    pMap.put(shoppingList.getShop(), 0d);
                                                    pTMap = new HashMap<>();
                                                    pTMap.put(shoppingList.getShop(), 0);
                                                    String imageUrl = item.imageUrl;

                                                    // With a picture URL the manager loads it under the
                                                    // item key. Without one, the upload service starts
                                                    // once the manager's completionTracker completes,
                                                    // and an error only disposes the observer.
                                                    if (imageUrl != null && !imageUrl.equals("")) {
                                                        manager.loadImage(imageUrl, itemKey);
                                                    } else {
                                                        manager.completionTracker.subscribe(new io.reactivex.observers.DisposableCompletableObserver() {
                                                            @Override
                                                            public void onError(Throwable e) {
                                                                dispose();
                                                            }

                                                            @Override
                                                            public void onComplete() {
                                                                dispose();
                                                                Intent intent = new Intent(getApplicationContext(), ImageUploadService.class);
                                                                startService(intent);
                                                            }
                                                        });
                                                    }
                                                    catId = "0";
                                                }
                                                product = new Product(itemName, "", amount, 0,
                                                        catId, type, 0, unitName, false, userName, null);
                                                product.setpMap(pMap);
                                                product.setpTMap(pTMap);
                                                product.setFavorite(isFavorite);
                                                // The encoded name is the product key and the last
                                                // segment of both paths written below.
                                                product.key = itemKey;

                                                // find the list fragment
                                                ActiveListFragment listFragment = (ActiveListFragment)
                                                        getSupportFragmentManager()
                                                                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");

                                                    if(listFragment != null) {
                                                        // A product already in the list adds no paths, but
                                                        // it still emits, so the count in the observer keeps
                                                        // advancing.
                                                        if (listFragment.dataController.getItems().indexOf(product) == -1) {
                                                            Map<String, Object> childMap = product.toMap();
                                                            childUpdates.put("listItems/" + shoppingList.getOwner() + "/" + shoppingList.getShop() + "/" + listId + "/" + itemKey, childMap);
                                                            Map<String, Object> itemMap = product.toUserItemsMap();
                                                            childUpdates.put("userItems/" + shoppingList.getOwner() + "/" + shoppingList.getLang() + "/" + itemKey, itemMap);
                                                        }
                                                        emitter.onNext(childUpdates);
                                                    } else {
                                                        // Without the list fragment the batch ends in error,
                                                        // the error toast shows and nothing is written.
                                                        emitter.onError(new Throwable("error"));
                                                    }

                                            }

                                            @Override
                                            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                                                emitter.onError(new Throwable("cancelled"));
                                            }
                                        });
                            } else {
                                emitter.onNext(childUpdates);
                            }
                        }
                    }
                }).subscribe(new io.reactivex.observers.DisposableObserver(){
                    // The list fragment is looked up once, when the observer is created.
                    ActiveListFragment listFragment = (ActiveListFragment)
                                                                  getSupportFragmentManager()
                                                                    .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
                    int count = 0;
                    @Override
                    public void onError(Throwable e) {
                        dispose();
                        Toast.makeText(getApplicationContext(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        dispose();
                    }

                    @Override
                    public void onNext(Object o) {
                        // The batch is written once the emission count equals the number of ad
                        // items. For example, three items with one empty name write on the third
                        // emission. An error before that point shows the error toast instead, and
                        // no write happens.
                        count++;
                        if(count == adItems.size()){
                            dispose();
                            database.getReference().updateChildren(childUpdates);
                            // Zeroes the list's refresh delay right after the write is sent.
                            listFragment.dataController.delay = 0;
                            Toast.makeText(getApplicationContext(), getString(R.string.product_was_added), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });
        // report event was received
        event.acknowledge();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only the editor's result is handled: request code 3, RESULT_OK and non-null data. A
        // key-to-product map is built from the all-items rows, each cast to ParcelableProductRow,
        // and syncListItems writes the edited products against it with the members' timestamps.
        if(requestCode == 3 && resultCode == Activity.RESULT_OK && data != null) {
            AllItemsFragment itemsFragment = (AllItemsFragment) getSupportFragmentManager()
                                    .findFragmentByTag("android:switcher:" + R.id.pager + ":1");

            if(itemsFragment != null) {
                UserProfile userProfile = itemsFragment.itemLoader.user;
                ArrayList<ListRow> list = itemsFragment.getItems();
                HashMap<String, Product> map = new HashMap<>();
                for (ListRow row : list) {
                    ParcelableProductRow productRow = (ParcelableProductRow) row;
                    map.put(productRow.product.key, productRow.product);
                }

                /** Set list key the shopping list */
                shoppingList.key = listId;
                /** Present edited product list*/
                ArrayList<Product> productList = data.getParcelableArrayListExtra("PRODUCTS_TO_EDIT");
                /** Save edited item list to database*/
                AppUtils.syncListItems(shoppingList, productList, map, userProfile, members);
                // Marks the change so onStop sends the full timestamp update and the change alert.
                listChanged = true;
            }
        }
    }
    //------------------------------------------------------------------------

}
