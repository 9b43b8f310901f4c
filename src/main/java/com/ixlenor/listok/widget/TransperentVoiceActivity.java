/*
 * An invisible, translucent activity that starts the platform speech recognizer for one shopping
 * list and passes the spoken items to VoiceInput_Activity. While the recognizer is open, onCreate
 * loads the list's sharing users, the first unit by name and the product rows colored by category,
 * so they are ready when a result arrives. onActivityResult chains two requests: code 4 for speech
 * and code 5 for the input screen. Any result that is not OK closes the activity. The changed flag
 * is set by a successful input or by a cancelled pending change alarm; it makes onDestroy stamp
 * tsView, update the timestamps and schedule a list-changed alert.
 */
package com.ixlenor.listok.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.BaseActivity;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.Unit;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.ActiveListSync;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;
import com.ixlenor.listok.ui.activity_voice_input.VoiceInput_Activity;
import com.ixlenor.listok.ui.sharing.change_notification.ListChangedBroadcast;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.comparator.NameComparator;
import com.ixlenor.listok.utils.thread.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransperentVoiceActivity extends BaseActivity {

    /**
     * Filled once from sharedWith/owner/shop/listId and keyed by child key, then passed to the
     * timestamp update and the alert in onDestroy; it stays empty if that read has not returned
     * yet.
     */
    public HashMap<String, UserProfile> sharedUsers;
    /**
     * shopId is the list's own shop only when the current user owns the list, otherwise
     * "shareShop"; it picks the userLists path written in onDestroy.
     */
    String listName, shopId, shopName, listId, unitName;
    UserList shoppingList;
    ActiveListSync activeList;
    /**
     * Rebuilt on every ActiveListSync data change and sent as USER_ITEMS, so it is empty if speech
     * returns before the first sync.
     */
    ArrayList<ParcelableProductRow> coloredItems;
    FirebaseDatabase database;
    private DatabaseReference sharedWithRef;
    /**
     * Created only after the listId check, so it stays null when onCreate returns early; onStart
     * and onDestroy test for that.
     */
    public ExecutorService executor;
    /**
     * Decides whether onDestroy writes timestamps and schedules the change alert.
     */
    private boolean changed = false;
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // obligatory signin
        if (App.encodedEmail == null) return;
        // The ad is requested before the list id is checked, so it may load even when the activity
        // closes at once.
        if (App.showAds) {
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(getString(R.string.widget_voice_interst));
            Bundle bundle = new Bundle();
            // The AdMob "npa" extra asks for non-personalized ads when consentStatus is 1.
            if (App.consentStatus == 1) {
                bundle.putString("npa", "1");
            }
            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                    .build();
            interstitialAd.loadAd(adRequest);
            // Closing the ad, which is shown over the input screen, finishes this activity too.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    finish();
                }
            });
        }
        Intent intent = getIntent();
        listId = intent.getStringExtra("LIST_ID");
        if (listId == null) {
            finish();
            return;
        }

        executor = Executors.newFixedThreadPool(2, new NamedThreadFactory("TrVoice-Activity"));

        // Requires the SHOPPING_LIST parcelable in the extras; listName and the owner checks below
        // all read from it.
        shoppingList = intent.getExtras().getParcelable("SHOPPING_LIST");
        listName = shoppingList.getListName();
        shopName = intent.getStringExtra("SHOP_NAME");
        if (shoppingList.getOwner().equals(App.encodedEmail)) {
            shopId = shoppingList.getShop();
        } else {
            shopId = "shareShop";
        }

        unitName = "";
        coloredItems = new ArrayList<>();
        sharedUsers = new HashMap<>();

        // The image map is loaded at most once per process into App.imageNames and written back
        // from onPause.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (App.imageNames == null) {
                    App.imageNames = AppUtils.loadImageMap(getApplicationContext(), shoppingList.getOwner(), shoppingList.getLang());
                }
            }
        });

        database = FirebaseDatabase.getInstance(App.database);
        // The sharedWith path uses the list's own shop, not shopId, so a shared user reads the
        // owner's node.
        sharedWithRef = database.getReference("sharedWith").child(shoppingList.getOwner()).child(shoppingList.getShop()).child(listId);

        // A single read with no later updates; a cancelled read leaves sharedUsers empty.
        sharedWithRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        sharedUsers.put(child.getRef().getKey(), child.getValue(UserProfile.class));
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        DatabaseReference userCategories = database.getReference("userCategories").child(shoppingList.getOwner()).child(shoppingList.getLang());
        Query userItems = database.getReference("userItems").child(shoppingList.getOwner()).child(shoppingList.getLang()).orderByChild("name");
        // Categories are ordered by their position for this list's shop.
        Query userCatsPosRef = userCategories.orderByChild("position/" + shoppingList.getShop());
        DatabaseReference userProfileRef = database.getReference("users").child(shoppingList.getOwner());

        activeList = new ActiveListSync(userItems, userCatsPosRef, userProfileRef);
        activeList.callback = new ActiveListSync.Callback() {
            @Override
            public void onDataChanged() {
                ArrayList<Product> products = activeList.getItems();
                coloredItems.clear();
                // Sorts the list returned by getItems in place, so the rows follow name order.
                Collections.sort(products, new NameComparator());
                int size = products.size();
                int catColor;
                int defColor = ContextCompat.getColor(TransperentVoiceActivity.this, R.color.no_category);

                for (int i = 0; i < size; i++) {
                    final String catId = products.get(i).getCatId();
                    Product product = products.get(i);
                    // A product whose catId has no known category gets the no_category color.
                    catColor = activeList.getCategory(catId) != null ? activeList.getCategory(catId).getCatColor() : defColor;
                    ParcelableProductRow parcelable = new ParcelableProductRow(product, catColor);
                    coloredItems.add(parcelable);
                }
            }
        };

        // The first child in name order becomes unitName; with no units, unitName stays "".
        FirebaseDatabase.getInstance(App.database).getReference("userUnits").child(shoppingList.getOwner()).child(shoppingList.getLang()).orderByChild("name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.getChildren().iterator().hasNext()) {
                    Unit unit = dataSnapshot.getChildren().iterator().next().getValue(Unit.class);
                    if (unit != null) {
                        unitName = unit.getName();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        // With one result allowed, results.get(0) in onActivityResult is the recognizer's only
        // candidate.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_extra_prompt));
        try {
            // Request code 4 is matched in onActivityResult.
            startActivityForResult(i, 4);
        } catch (Exception e1) {
            Toast.makeText(this, "Error initializing speech to text engine.", Toast.LENGTH_LONG).show();
            // Without a recognizer nothing follows, and the invisible screen closes.
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null executor means onCreate returned early, so there is no list to act on.
        if (executor == null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean changeCancelled = false;
                // changeAlertMapIds maps a list id to a request code. AlarmManager.cancel matches
                // only a PendingIntent with the same component, action and request code, so all
                // three are rebuilt here.
                HashMap<String, Integer> changeMap = (HashMap<String, Integer>) AppUtils.loadObject(getApplicationContext(), "changeAlertMapIds");
                if (changeMap != null && changeMap.containsKey(listId)) {
                    changeCancelled = true;
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    Intent myIntent = new Intent(getApplicationContext(), ListChangedBroadcast.class);
                    myIntent.setAction("com.ixlenor.listok.sharing.fcm.list_changed");
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), changeMap.get(listId), myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pendingIntent);
                }
                // Only raised here: a change made meanwhile, such as a voice result, keeps it.
                if (changeCancelled) changed = true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK speech result that carries no data matches none of the branches below.
        if (requestCode == 4 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            final String separatorSymbol = getString(R.string.voice_separator);
            // Items must be split by the separator word with one space on each side; for example,
            // "milk S bread" with separator S gives ["milk", "bread"]. If the separator is absent,
            // the whole phrase is one item.
            String[] voiceItems = results.get(0).split(" " + separatorSymbol + " ");
            Intent voiceIntent = new Intent(getApplicationContext(), VoiceInput_Activity.class);
            voiceIntent.putExtra("LIST_ID", listId);
            voiceIntent.putExtra("SHOPPING_LIST", shoppingList);
            voiceIntent.putExtra("VOICE_ADD_ITEMS", voiceItems);
            // The rows are copied into the intent as they stand now, so later syncs do not reach
            // the input screen.
            voiceIntent.putParcelableArrayListExtra("USER_ITEMS", coloredItems);
            voiceIntent.putExtra("USER", (Parcelable) activeList.user);
            voiceIntent.putExtra("UNIT", unitName);
            // Request code 5 returns to the branch below.
            startActivityForResult(voiceIntent, 5);
            // The ad appears over the input screen; its close listener then finishes this
            // activity.
            if (App.showAds && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            changed = true;
            finish();
        } else if (resultCode != RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        // shoppingList is null when onCreate returned early, and then there is no map to save.
        if (shoppingList != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    AppUtils.saveImageMap(getApplicationContext(), shoppingList.getOwner(), shoppingList.getLang(), App.imageNames);
                }
            });
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (changed) {
            HashMap<String, Object> updateObj = new HashMap<>();
            // The view time goes under the current user's userLists path, built with shopId.
            updateObj.put("userLists/" + App.encodedEmail + "/" + shopId + "/" + listId + "/tsView", new Date().getTime());
            // putUserListTimestamp is handed the same map, so the single updateChildren call below
            // writes every collected path together.
            AppUtils.putUserListTimestamp(sharedUsers, shoppingList.getShop(), listId, shoppingList.getOwner(), updateObj);
            database.getReference().updateChildren(updateObj);
            // Takes the first word of the user's name; for example, "Ann Lee" gives "Ann", and an
            // empty name gives "".
            String firstName = !TextUtils.isEmpty(App.user.getName()) ? App.user.getName().split(" ")[0] : "";
            // Queued before the shutdown below; shutdown still runs tasks that were already
            // submitted.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    AppUtils.scheduleListChangedAlert(getApplicationContext(), firstName, shoppingList.getOwner(), shoppingList.getShop(), listId, sharedUsers, App.user.getImageUrl());
                }
            });
        }

        if (activeList != null) activeList.release();
        if (executor != null) executor.shutdown();
        super.onDestroy();
        if (interstitialAd != null) {
            // Detaching the listener keeps a later ad close from calling finish on a destroyed
            // activity.
            interstitialAd.setAdListener((AdListener) null);
        }
    }
}
