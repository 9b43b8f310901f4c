/*
 * Home-screen widget provider that draws one shopping list per widget from entries in the
 * widget_pref preferences, each key being a name plus the widget id. updateWidget is the single
 * drawing path: it picks a theme layout, chooses between an alert-only state and the list state,
 * wires the header and button intents, and binds the rows to MyRvService. onReceive routes taps
 * and app broadcasts. A row tap writes the bought flag to Firebase, edit and voice read the list
 * once and then open an activity, and the other actions change the stored settings and redraw. A
 * saved widgetIdsMap links each widget id to its list id.
 */
package com.ixlenor.listok.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.ui.activity_active_list.ListActiveActivity;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.widget.config.ConfigActivity;
import com.ixlenor.listok.widget.list_view.MyRvService;

import java.util.HashMap;
import java.util.Map;

public class MyWidgetProvider extends AppWidgetProvider {
    /**
     * Both fields are static, so a delayed update queued by one receiver call can still be
     * cancelled by a later call in the same process.
     */
    private static SparseArray<Runnable> pendingUpdates = new SparseArray<>();
    private static Handler handler = new Handler();
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // One preferences file holds the account email once and every widget's settings under
        // suffixed keys, for example LIST_ID17 for widget 17.
        SharedPreferences sharedPreferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, sharedPreferences, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        HashMap<Integer, String> widgetIdsMap = new HashMap<>();
        // The map links widget id to list id; null means none was saved yet, so an empty map is
        // used and then saved.
        widgetIdsMap = (HashMap<Integer, String>) App.loadObject(context, "widgetIdsMap");
        if (widgetIdsMap == null) {
            widgetIdsMap = new HashMap<>();
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Each deleted id loses its settings and its map entry; the map is written back once,
        // after the loop.
        for (int appWidgetId : appWidgetIds) {
            AppUtils.removeWidgetPrefs(context, editor, appWidgetId);
            widgetIdsMap.remove(appWidgetId);
        }
        App.saveObject(context, widgetIdsMap, "widgetIdsMap");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        // Runs after the last widget is removed; dropping the stored email makes any new widget
        // open in the sign-in alert state.
        sharedPreferences.edit().remove("ENCODED_EMAIL").apply();
    }

    // Debounces widget updates: a newer request replaces the one still pending for the same widget.
    public static void scheduleUpdate(final Context context, final AppWidgetManager appWidgetManager, final SharedPreferences sharedPreferences, final int appWidgetId) {
        Runnable runnable = pendingUpdates.get(appWidgetId);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            pendingUpdates.remove(appWidgetId);
        }
        Runnable delayedUpdate = new Runnable() {
            @Override
            public void run() {
                updateWidget(context, appWidgetManager, sharedPreferences, appWidgetId);
                pendingUpdates.remove(appWidgetId);
            }
        };
        pendingUpdates.put(appWidgetId, delayedUpdate);
        // Example: calls at 0 ms and 50 ms for the same widget cancel the first runnable, so a
        // single redraw runs at 150 ms; other widget ids keep their own slots and do not
        // interfere.
        handler.postDelayed(delayedUpdate, 100);
    }

    /**
     * Reads every stored setting for the widget, builds one RemoteViews and pushes it. Callers
     * have to write preference changes before calling, because nothing is read again later.
     */
    public static void updateWidget(final Context context, AppWidgetManager appWidgetManager, SharedPreferences sharedPreferences, final int appWidgetId) {
        final String encodedEmail = sharedPreferences.getString("ENCODED_EMAIL", null);
        String shopId = sharedPreferences.getString("SHOP_ID" + appWidgetId, null);
        String shopName = sharedPreferences.getString("SHOP_NAME" + appWidgetId, null);
        String listId = sharedPreferences.getString("LIST_ID" + appWidgetId, null);
        String listName = sharedPreferences.getString("LIST_NAME" + appWidgetId, null);
        String listOwnerEmail = sharedPreferences.getString("LIST_OWNER_EMAIL" + appWidgetId, null);
        String selectedLang = sharedPreferences.getString("lang" + appWidgetId, null);
        String totalNumberOfItemsText = sharedPreferences.getString("priceLine" + appWidgetId, "");
        String alertView = sharedPreferences.getString("alert" + appWidgetId, "");
        boolean isActive = sharedPreferences.getBoolean("active" + appWidgetId, true);
        // The dark layout is the default, and any theme name not listed keeps it. Every theme
        // layout needs the same view ids, since all later calls address views by id.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_dark);
        switch (App.appTheme) {
            case "coffee":
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_coffee);
                break;
            case "peach":
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_peach);
                break;
            case "mat_blue":
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_mat_blue);
                break;
            case "mat_cyan":
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_mat_cyan);
        }


        // No signed-in account is stored, so only the alert shows, and tapping the title opens the
        // config screen for this widget.
        if (encodedEmail == null) {
            showAlertOnly(rv);
            rv.setTextViewText(R.id.listName, context.getString(R.string.config_title));
            rv.setTextViewText(R.id.alertView, context.getString(R.string.auth_required));
            setConfigClick(rv, context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
            // This asks the host to fetch the collection bound to wLview again, even though the
            // list is hidden in this state.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.wLview);
            return;
        }

        // A widget configured under another account than the one now held in App.encodedEmail is
        // treated as unconfigured and asks for a list choice.
        if (listId == null || !encodedEmail.equals(App.encodedEmail)) {
            showAlertOnly(rv);
            rv.setTextViewText(R.id.listName, context.getString(R.string.config_title));
            rv.setTextViewText(R.id.alertView, context.getString(R.string.list_select_request));
            setConfigClick(rv, context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.wLview);
            return;
        }

        // alert is a per-widget marker string. "empty" and "finish" hide the rows but keep the
        // buttons, and only "finish" keeps the total visible; any other value, including the
        // default "", shows the list.
        if (alertView.equals("empty")) {
            rv.setViewVisibility(R.id.wLview, View.GONE);
            rv.setViewVisibility(R.id.syncBtn, View.VISIBLE);
            rv.setViewVisibility(R.id.totalPrice, View.INVISIBLE);
            rv.setViewVisibility(R.id.editBtn, View.VISIBLE);
            rv.setViewVisibility(R.id.voiceBtn, View.VISIBLE);
            rv.setViewVisibility(R.id.alertView, View.VISIBLE);
            rv.setTextViewText(R.id.alertView, context.getString(R.string.empty_list));
            setConfigClick(rv, context, appWidgetId);
        } else if (alertView.equals("finish")) {
            rv.setViewVisibility(R.id.wLview, View.GONE);
            rv.setViewVisibility(R.id.syncBtn, View.VISIBLE);
            rv.setViewVisibility(R.id.totalPrice, View.VISIBLE);
            rv.setViewVisibility(R.id.editBtn, View.VISIBLE);
            rv.setViewVisibility(R.id.voiceBtn, View.VISIBLE);
            rv.setViewVisibility(R.id.alertView, View.VISIBLE);

            rv.setTextViewText(R.id.alertView, context.getString(R.string.list_complete));
            setConfigClick(rv, context, appWidgetId);
        } else {
            showListState(rv);
        }
        // These calls also run after the empty and finish branches, so those states still get the
        // title, the total text, every click target and the adapter.
        rv.setTextViewText(R.id.listName, listName);
        rv.setTextViewText(R.id.totalPrice, totalNumberOfItemsText);
        setConfigClick(rv, context, appWidgetId);
        setSyncClick(rv, context, appWidgetId, isActive);
        setEditClick(rv, context, appWidgetId);
        setVoiceClick(rv, context, appWidgetId);
        setListAdapter(rv, context, appWidgetId, shopId, listId, listOwnerEmail, selectedLang);
        setItemClickTemplate(rv, context, appWidgetId);

        appWidgetManager.updateAppWidget(appWidgetId, rv);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.wLview);
    }


    private static void setConfigClick(RemoteViews rv, Context context, int appWidgetId) {
        Intent configPendingIntent = new Intent(context, ConfigActivity.class);
        configPendingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Request codes equal the widget id so each widget keeps its own PendingIntent;
        // FLAG_UPDATE_CURRENT writes the new extras into an existing intent with the same code.
        rv.setOnClickPendingIntent(R.id.listName, PendingIntent.getActivity(context, appWidgetId, configPendingIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static void setEditClick(RemoteViews rv, Context context, int appWidgetId) {
        // Edit and voice taps come back to this provider as broadcasts, and onReceive loads the
        // list before opening an activity.
        Intent editToggleIntent = new Intent(context, MyWidgetProvider.class);
        editToggleIntent.setAction("com.ixlenor.listok.widget_dark.edit");
        editToggleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        rv.setOnClickPendingIntent(R.id.editBtn, PendingIntent.getBroadcast(context, appWidgetId, editToggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static void setVoiceClick(RemoteViews rv, Context context, int appWidgetId) {
        Intent voiceToggleIntent = new Intent(context, MyWidgetProvider.class);
        voiceToggleIntent.setAction("com.ixlenor.listok.widget_dark.voice");
        voiceToggleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        rv.setOnClickPendingIntent(R.id.voiceBtn, PendingIntent.getBroadcast(context, appWidgetId, voiceToggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static void setSyncClick(RemoteViews rv, Context context, int appWidgetId, boolean isActive) {
        // The red icon marks a widget whose active flag was cleared by the syncoff action. The
        // button's update action matches no branch in onReceive, so a tap falls through to the
        // final redraw, which sets the widget active again.
        if (!isActive) {
            rv.setImageViewResource(R.id.syncBtn, R.drawable.ic_sync_red_24dp);
        } else {
            rv.setImageViewResource(R.id.syncBtn, R.drawable.ic_sync_white_24dp);
        }
        Intent syncToggleIntent = new Intent(context, MyWidgetProvider.class);
        syncToggleIntent.setAction("com.ixlenor.listok.widget_dark.update");
        syncToggleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        rv.setOnClickPendingIntent(R.id.syncBtn, PendingIntent.getBroadcast(context, appWidgetId, syncToggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * The widget id, list owner, shop id, list id and language reach MyRvService as extras on the
     * adapter intent.
     */
    private static void setListAdapter(RemoteViews rv, Context context, int appWidgetId, String shopId, String listId, String listOwnerEmail, String language) {
        Intent myIntent = new Intent(context, MyRvService.class);
        myIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        myIntent.putExtra("LIST_OWNER_EMAIL", listOwnerEmail);
        myIntent.putExtra("SHOP_ID", shopId);
        myIntent.putExtra("LIST_ID", listId);
        myIntent.putExtra("lang", language);
        // Unique data per widget so the system keeps a separate adapter intent for each one
        myIntent.setData(Uri.parse(Uri.encode(String.valueOf(appWidgetId))));
        rv.setRemoteAdapter(R.id.wLview, myIntent);
    }

    private static void setItemClickTemplate(RemoteViews rv, Context context, int appWidgetId) {
        Intent myIntent = new Intent(context, MyWidgetProvider.class);
        myIntent.setAction("com.ixlenor.listok.widget_dark.itemonclick");
        // The template carries only the action and flags 0, so each row's fill-in intent has to
        // add item_position, the widget id and the item fields that the row-tap branch of
        // onReceive reads.
        rv.setPendingIntentTemplate(R.id.wLview, PendingIntent.getBroadcast(context, appWidgetId, myIntent, 0));
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        // super handles the standard widget broadcasts and dispatches them to onUpdate, onDeleted,
        // onEnabled and onDisabled before the custom actions below are checked.
        super.onReceive(context, intent);
        int itemPosition;
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equalsIgnoreCase("com.ixlenor.listok.widget_dark.itemonclick")) {
            // Row tap: -1 means the row sent no position, and the tap is dropped.
            itemPosition = intent.getIntExtra("item_position", -1);
            if (itemPosition == -1) {
                return;
            }
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                SharedPreferences sharedPreferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
                sharedPreferences.edit().putBoolean("active" + appWidgetId, true).apply();
                // The row tap marks the widget active again and queues a debounced redraw, so
                // several quick taps give one redraw.
                scheduleUpdate(context, appWidgetManager, sharedPreferences, appWidgetId);
            }
            AppUtils.scheduleWidgetSync(context, appWidgetId);
            String encodedEmail = intent.getStringExtra("ENCODED_EMAIL");
            String shopId = intent.getStringExtra("SHOP_ID");
            String listId = intent.getStringExtra("LIST_ID");
            String itemId = intent.getStringExtra("ITEM_ID");
            // The extra holds the row's current state, so the value written is its negation: a row
            // sent with IS_BOUGHT true is written as false.
            boolean isBought = !intent.getBooleanExtra("IS_BOUGHT", false);
            String boughtBy = intent.getStringExtra("BOUGHT_BY");

            SharedPreferences widgetPrefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            String userEmail = widgetPrefs.getString("ENCODED_EMAIL", null);
            String storedOwnerEmail = widgetPrefs.getString("LIST_OWNER_EMAIL" + appWidgetId, null);
            // Nothing is written unless the widget id is valid, each path part is a non-empty key
            // free of Firebase's forbidden characters, the email equals the stored account or this
            // widget's list owner, and the shop and list ids equal this widget's stored ones.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID
                    || !isPathSegment(encodedEmail) || !isPathSegment(shopId)
                    || !isPathSegment(listId) || !isPathSegment(itemId)
                    || !(encodedEmail.equals(userEmail) || encodedEmail.equals(storedOwnerEmail))
                    || !shopId.equals(widgetPrefs.getString("SHOP_ID" + appWidgetId, null))
                    || !listId.equals(widgetPrefs.getString("LIST_ID" + appWidgetId, null))) {
                return;
            }

            DatabaseReference databaseReference = FirebaseDatabase.getInstance(App.database).getReference();

            HashMap<String, Object> itemValHash = new HashMap<>();
            String itemPath = "listItems/" + encodedEmail + "/" + shopId + "/" + listId + "/" + itemId + "/bought";
            itemValHash.put(itemPath, isBought);
            String boughtByPath = "listItems/" + encodedEmail + "/" + shopId + "/" + listId + "/" + itemId + "/boughtBy";
            itemValHash.put(boughtByPath, boughtBy);
            // Both paths go into one multi-path updateChildren call, so bought and boughtBy change
            // together or not at all.
            databaseReference.updateChildren(itemValHash);
            return;
        } else if (action.equalsIgnoreCase("com.ixlenor.listok.widget_dark.edit") || action.equalsIgnoreCase("com.ixlenor.listok.widget_dark.voice")) {
            // Edit and voice take this widget's stored list location and fetch that list once
            // before opening anything.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            SharedPreferences sharedPreferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            final String listId = sharedPreferences.getString("LIST_ID" + appWidgetId, null);
            final String shopName = sharedPreferences.getString("SHOP_NAME" + appWidgetId, null);
            final String shopId = sharedPreferences.getString("SHOP_ID" + appWidgetId, null);
            final String encodedEmail = sharedPreferences.getString("ENCODED_EMAIL", null);
            String listOwnerEmail = sharedPreferences.getString("LIST_OWNER_EMAIL" + appWidgetId, null);
            final String shopPath;
            // Lists owned by someone else are stored under "shareShop" instead of the shop id
            if (!listOwnerEmail.equals(encodedEmail)) {
                shopPath = "shareShop";
            } else {
                shopPath = shopId;
            }
            DatabaseReference listRef = FirebaseDatabase.getInstance(App.database).getReference("userLists").child(encodedEmail).child(shopPath).child(listId);
            listRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    UserList shoppingList = dataSnapshot.getValue(UserList.class);
                    // A missing list is treated as deleted: the removelist broadcast is handled
                    // below and clears every widget bound to that list id.
                    if (shoppingList == null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("LIST_ID", listId);
                        AppUtils.sendWidgetBroadcast(context, "com.ixlenor.listok.widget_dark.removelist", bundle);
                    } else {
                        PendingIntent pendingIntent;
                        if (action.equalsIgnoreCase("com.ixlenor.listok.widget_dark.edit")) {
                            Intent activeListActivityIntent = new Intent(context, ListActiveActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TASK is added to the intent's own flags, and the
                            // loaded UserList travels as an extra with the list id and shop name.
                            activeListActivityIntent.setFlags(activeListActivityIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activeListActivityIntent.putExtra("LIST_ID", listId);
                            activeListActivityIntent.putExtra("SHOP_NAME", shopName);
                            activeListActivityIntent.putExtra("SHOPPING_LIST", shoppingList);
                            pendingIntent = PendingIntent.getActivity(context, appWidgetId, activeListActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
                            Intent transparentVoiceActivityIntent = new Intent(context, TransperentVoiceActivity.class);
                            transparentVoiceActivityIntent.setFlags(transparentVoiceActivityIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            transparentVoiceActivityIntent.putExtra("LIST_ID", listId);
                            transparentVoiceActivityIntent.putExtra("SHOP_NAME", shopName);
                            transparentVoiceActivityIntent.putExtra("SHOPPING_LIST", shoppingList);
                            pendingIntent = PendingIntent.getActivity(context, appWidgetId, transparentVoiceActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // Only the voice path also marks the widget active and redraws it at
                            // once.
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                            SharedPreferences sharedPreferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
                            sharedPreferences.edit().putBoolean("active" + appWidgetId, true).apply();
                            updateWidget(context, appWidgetManager, sharedPreferences, appWidgetId);
                        }
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            return;
        } else if (action.equalsIgnoreCase("com.ixlenor.listok.widget_dark.syncoff")) {
            // syncoff clears this widget's active flag, which updateWidget draws as the red sync
            // icon.
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("active" + appWidgetId, false).apply();
            updateWidget(context, appWidgetManager, sharedPreferences, appWidgetId);
            return;
        } else if (action.equalsIgnoreCase("com.ixlenor.listok.widget_dark.removelist")) {
            HashMap<Integer, String> widgetIdsMap = new HashMap<>();
            widgetIdsMap = (HashMap<Integer, String>) App.loadObject(context, "widgetIdsMap");
            if (widgetIdsMap == null) {
                return;
            }
            String listIdInner = intent.getStringExtra("LIST_ID");
            SharedPreferences sharedPreferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            for (Map.Entry<Integer, String> entry : widgetIdsMap.entrySet()) {
                // Every widget whose map entry equals the broadcast list id has its settings
                // removed and is drawn again.
                if (entry.getValue().equals(listIdInner)) {
                    AppUtils.removeWidgetPrefs(context, editor, entry.getKey());
                    updateWidget(context, appWidgetManager, sharedPreferences, entry.getKey());
                }
            }
            return;
        } else if (action.equalsIgnoreCase("com.ixlenor.listok.widget_dark.logout")) {
            HashMap<Integer, String> widgetIdsMap = new HashMap<>();
            widgetIdsMap = (HashMap<Integer, String>) App.loadObject(context, "widgetIdsMap");
            // When no map was saved, nothing happens, and the stored email is kept as well.
            if (widgetIdsMap == null) {
                return;
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // apply updates the in-memory preferences at once, so the redraws below already read
            // no email and draw the sign-in alert.
            editor.remove("ENCODED_EMAIL").apply();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            for (Map.Entry<Integer, String> entry : widgetIdsMap.entrySet()) {
                AppUtils.removeWidgetPrefs(context, editor, entry.getKey());
                updateWidget(context, appWidgetManager, sharedPreferences, entry.getKey());
            }
            return;
        }
        // The system's own widget broadcasts were handled by super above.
        if (action.startsWith("android.appwidget.action.")) return;
        // Any other action, such as the sync button's update action, marks the widget active and
        // redraws it straight away.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        SharedPreferences sharedPreferences = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("active" + appWidgetId, true).apply();
        updateWidget(context, appWidgetManager, sharedPreferences, appWidgetId);
    }


    /**
     * Checks a Firebase key segment: null, empty, or containing any of / . # $ [ ] gives false;
     * for example "a.b" fails and "abc" passes.
     */
    private static boolean isPathSegment(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (char c : value.toCharArray()) {
            if (c == '/' || c == '.' || c == '#' || c == '$' || c == '[' || c == ']') {
                return false;
            }
        }
        return true;
    }

    /**
     * Alert state: only the message view stays, and the list and all buttons are GONE, so they
     * take no space.
     */
    private static void showAlertOnly(RemoteViews rv) {
        rv.setViewVisibility(R.id.wLview, View.GONE);
        rv.setViewVisibility(R.id.syncBtn, View.GONE);
        rv.setViewVisibility(R.id.totalPrice, View.GONE);
        rv.setViewVisibility(R.id.editBtn, View.GONE);
        rv.setViewVisibility(R.id.voiceBtn, View.GONE);
        rv.setViewVisibility(R.id.alertView, View.VISIBLE);
    }

    /**
     * List state: exactly the inverse of showAlertOnly, with every control shown and the alert
     * GONE.
     */
    private static void showListState(RemoteViews rv) {
        rv.setViewVisibility(R.id.wLview, View.VISIBLE);
        rv.setViewVisibility(R.id.syncBtn, View.VISIBLE);
        rv.setViewVisibility(R.id.totalPrice, View.VISIBLE);
        rv.setViewVisibility(R.id.editBtn, View.VISIBLE);
        rv.setViewVisibility(R.id.voiceBtn, View.VISIBLE);
        rv.setViewVisibility(R.id.alertView, View.GONE);
    }

}
