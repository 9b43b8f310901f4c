/*
 * Shows the chat for one shopping list shared through Firebase Realtime Database. onCreate takes
 * the list id, shop name and UserList from the intent or from saved state, and builds three
 * references: the members (sharedWith), the user's own list entry (userLists) and the user's chat
 * entry (userChats). onStart attaches listeners to these and a MessageList over the list's chat
 * node. Each MessageList change rebuilds the rows shown by MessageAdapter, marks messages seen and
 * trims the chat to 50 messages, and onStop detaches every listener. Sending writes the message
 * and every member's chat entry in one multi-path update, then asks a server to push
 * notifications.
 */
package com.ixlenor.listok.ui.activity_chat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.BaseActivity;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.ChatMessage;
import com.ixlenor.listok.model.ShoppingList;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_chat.keyboard.KeyboardHider;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.thread.NamedThreadFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatActivity extends BaseActivity {

    private FrameLayout adContainer;
    String listId, shopName;
    UserList shoppingList;
    Toolbar toolbar;
    MessageAdapter messageAdapter;
    /**
     * Rows backing messageAdapter; the list instance is shared with the adapter and is cleared and
     * refilled in place on each MessageList change.
     */
    ArrayList<MessageItem> messages;
    ListView messagesList;
    EditText messageInput;
    ImageView sendButton;

    MessageList messageList;
    KeyboardHider keyboardHelper;
    LinearLayout inputLayout;
    AppBarLayout appBarLayout;

    /**
     * Member profiles keyed by their sharedWith child key, kept current by sharedWithListener;
     * each change is copied into messageList and used to address other members when sending.
     */
    HashMap<String, UserProfile> users;
    /**
     * This user's userChats entry for the list, or null while none exists; a null value makes
     * sendListener create the chat entries for all members.
     */
    ShoppingList chatInfo;
    /**
     * Pool used by onResume to cancel notifications off the main thread; shut down in onDestroy.
     */
    ExecutorService executor;

    DatabaseReference sharedWithQuery;
    ChildEventListener sharedWithListener;

    DatabaseReference userListsQuery;
    ValueEventListener userListsListener;

    DatabaseReference userChatsQuery;
    ValueEventListener userChatsListener;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Called after finish() so the slide-right animation applies to this screen closing.
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        }
        // Returns true for every item, so no menu item reaches the superclass handling.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The three keys match those read back in onCreate when savedInstanceState is non-null.
        outState.putString("LIST_ID", listId);
        outState.putString("SHOP_NAME", shopName);
        outState.putParcelable("SHOPPING_LIST", shoppingList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        executor = Executors.newFixedThreadPool(5, new NamedThreadFactory("ChA-Activity"));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The theme is set before super.onCreate and setContentView so that the inflated views
        // pick it up.
        setTheme(App.themeStyles.get(App.appTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        AppUtils.sendAnalyticsHit(getApplication(), "ChatActivity");
        AppUtils.setHideKeyboardOnTouch(findViewById(R.id.lv_messages));

        if (App.keepAwake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        adContainer = findViewById(R.id.adLayout);
        // On a first launch the values come from the intent extras; on recreation they come from
        // the bundle written by onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            listId = intent.getStringExtra("LIST_ID");
            shopName = intent.getStringExtra("SHOP_NAME");
            shoppingList = intent.getParcelableExtra("SHOPPING_LIST");
        } else {
            listId = savedInstanceState.getString("LIST_ID");
            shopName = savedInstanceState.getString("SHOP_NAME");
            shoppingList = savedInstanceState.getParcelable("SHOPPING_LIST");
        }
        if (listId == null) finish();
        users = new HashMap<>();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_nav_back);
        toolbar.setTitle(shoppingList.getListName());
        setSupportActionBar(toolbar);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        CoordinatorLayout coordinatorLayout = findViewById(R.id.chatMainLL);

        keyboardHelper = new KeyboardHider(coordinatorLayout, imm);
        // Once the keyboard settles, the list scrolls to the last message. lastIndex is captured
        // before the delay, so messages that arrive during the wait are not counted.
        keyboardHelper.hideThread.callback = new KeyboardHider.SettleListener() {
            @Override
            public void onSettled() {
                final int lastIndex = messageAdapter.getCount() - 1;
                messagesList.clearFocus();
                // Above KitKat the scroll waits 400 ms; otherwise it is only queued to run after
                // the current UI work.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    messagesList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messagesList.setSelection(lastIndex);
                        }
                    }, 400);
                } else {
                    messagesList.post(new Runnable() {
                        @Override
                        public void run() {
                            messagesList.setSelection(lastIndex);
                        }
                    });
                }
            }
        };

        messagesList = findViewById(R.id.lv_messages);
        inputLayout = findViewById(R.id.llInputMessage);
        appBarLayout = findViewById(R.id.appBarLayout);
        // One-shot layout pass: the listener removes itself first, then gives the message list a
        // top margin equal to the app bar height and a bottom margin equal to the input bar
        // height, so no row is hidden under either bar.
        inputLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        inputLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int inputHeight = inputLayout.getMeasuredHeight();
                        int toolbarHeight = appBarLayout.getMeasuredHeight();
                        CoordinatorLayout.LayoutParams ll = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
                        ll.setMargins(0, toolbarHeight, 0, inputHeight);
                        messagesList.setLayoutParams(ll);
                    }
                });

        messageInput = findViewById(R.id.etMessage);
        sendButton = findViewById(R.id.sendBtn);
        sendButton.setOnClickListener(sendListener);
        messages = new ArrayList<>();
        messageAdapter = new MessageAdapter(this, messages);
        messagesList.setAdapter(messageAdapter);
        FirebaseDatabase db = FirebaseDatabase.getInstance(App.database);
        sharedWithQuery = db.getReference("sharedWith").child(shoppingList.getOwner()).child(shoppingList.getShop()).child(listId);
        // The owner finds the list under its own shop key, while other members find it under
        // "shareShop".
        String shopPath = (App.encodedEmail.equals(shoppingList.getOwner())) ? shoppingList.getShop() : "shareShop";
        userListsQuery = db.getReference("userLists").child(App.encodedEmail).child(shopPath).child(listId);
        // The chat entry is keyed by the list's language as well as its id; the same path shape is
        // used for members in sendListener.
        userChatsQuery = db.getReference("userChats").child(App.encodedEmail).child(shoppingList.getLang()).child(listId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ordering by key gives chronological order, because the message keys come from push(),
        // whose keys sort by creation time.
        Query query = FirebaseDatabase.getInstance(App.database).getReference("chat").child(shoppingList.getOwner()).child(shoppingList.getShop()).child(listId).orderByKey();
        // The same node without ordering; it is the target of the trimming and seen-state writes
        // below.
        final DatabaseReference chatQuery = FirebaseDatabase.getInstance(App.database).getReference("chat").child(shoppingList.getOwner()).child(shoppingList.getShop()).child(listId);

        messageList = new MessageList(query);
        // Runs on every debounced MessageList change and when userListsListener calls
        // notifyChanged directly.
        messageList.listener = new MessageList.OnChangeListener() {
            @Override
            public void onChanged() {
                if (shoppingList == null) return;
                final int maxMessages = 50;
                int size = messageList.messages.size();
                // Trims the chat to the newest 50 messages. For example, with 53 messages remSize
                // is 3, and the keys at indexes 0 to 2 (the oldest) are written as null. The
                // display is not rebuilt in this pass; the deletions come back as onChildRemoved
                // events, which schedule another pass that sees 50 messages.
                if (size > maxMessages) {
                    int remSize = size - maxMessages;
                    HashMap<String, Object> remMap = new HashMap<>();
                    for (int i = 0; i < remSize; i++) {
                        ChatMessage remMes = messageList.getMessage(i);
                        remMap.put(remMes.key, null);
                    }
                    chatQuery.updateChildren(remMap);
                } else {
                    // Rebuilds every row from scratch and collects every seen-state write into a
                    // single update.
                    messages.clear();
                    HashMap<String, Object> seenUpdates = new HashMap();
                    for (int i = 0; i < size; i++) {
                        ChatMessage message = messageList.getMessage(i);
                        // A message from someone else has its notSeen flag deleted, which tells
                        // the sender it has been read.
                        if (!message.getEmail().equals(App.encodedEmail)) {
                            seenUpdates.put(message.key + "/notSeen", null);
                        }
                    // Check the message-seen-self state
                        HashMap<String, Object> seen = message.getSeen();
                        if (seen == null) seen = new HashMap<>();
                        // Adds this user to the message's seen map only if the user is not already
                        // in it, so repeated passes do not add the entry again.
                        if (!seen.containsKey(App.encodedEmail)) {
                            seenUpdates.put(message.key + "/seen/" + App.encodedEmail, 1);
                        }

                        UserProfile user = messageList.users.get(message.getEmail());
                        // The timestamp is read as epoch milliseconds stored under "timestamp";
                        // the cast expects a Long.
                        long tsSend = (Long)message.getTsSend().get("timestamp");
                        Date tsDate = new Date(tsSend);
                        // The localized at_oclock string is wrapped in single quotes so
                        // SimpleDateFormat prints it literally between day.month and
                        // hours:minutes.
                        String DATE_FORMAT = "dd.MM '" + getString(R.string.at_oclock) + "' HH:mm";
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
                        String text = simpleDateFormat.format(tsDate);
                        // View type 0 selects the own-message layout in MessageAdapter and 1
                        // selects the layout for others.
                        int viewTypeMessage = (message.getEmail().equals(App.encodedEmail))? 0 : 1;
                        MessageItem messageItem = new MessageItem(message.key, message.getEmail(), message.isNotSeen(), message.getName(), message.getText(), user, text, viewTypeMessage);
                        messages.add(messageItem);
                    }
                    // These writes come back through MessageList as onChildChanged events, which
                    // schedule another debounced pass.
                    chatQuery.updateChildren(seenUpdates);
                    messageAdapter.notifyDataSetChanged();
                    messagesList.setSelection(size - 1);
                }
            }
        };

        // Each member add, change or removal updates users and copies it into messageList, which
        // schedules a row rebuild. The toolbar subtitle is then rebuilt.
        sharedWithListener = sharedWithQuery.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                users.put(dataSnapshot.getRef().getKey(), dataSnapshot.getValue(UserProfile.class));
                messageList.setUsers(users);
                // The subtitle is the self-member label followed by the first word of each other
                // member's name, in HashMap iteration order. For example, members "Ann Lee" and
                // "Bob Ray" give the label followed by ", Ann, Bob", in either order.
                String names = getString(R.string.self_member);
                for (Map.Entry<String, UserProfile> entry : users.entrySet()) {
                    UserProfile user = entry.getValue();
                    if (!user.getEmail().equals(App.encodedEmail)) {
                        names += ", " + user.getName().split(" ")[0];
                    }
                }
                toolbar.setSubtitle(Html.fromHtml("<small>" + names + "</small>"));
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                users.put(dataSnapshot.getRef().getKey(), dataSnapshot.getValue(UserProfile.class));
                messageList.setUsers(users);
                String names = getString(R.string.self_member);
                for (Map.Entry<String, UserProfile> entry : users.entrySet()) {
                    UserProfile user = entry.getValue();
                    if (!user.getEmail().equals(App.encodedEmail)) {
                        names += ", " + user.getName().split(" ")[0];
                    }
                }
                toolbar.setSubtitle(Html.fromHtml("<small>" + names + "</small>"));
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                users.remove(dataSnapshot.getRef().getKey());
                messageList.setUsers(users);
                String names = getString(R.string.self_member);
                for (Map.Entry<String, UserProfile> entry : users.entrySet()) {
                    UserProfile user = entry.getValue();
                    if (!user.getEmail().equals(App.encodedEmail)) {
                        names += ", " + user.getName().split(" ")[0];
                    }
                }
                toolbar.setSubtitle(Html.fromHtml("<small>" + names + "</small>"));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        // count tells the first delivery apart from later ones.
        userListsListener = userListsQuery.addValueEventListener(new ValueEventListener() {
            int count = 0;
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ++count;
                UserList list = dataSnapshot.getValue(UserList.class);
                // A null value after the first delivery means the list entry has been removed, so
                // the screen closes.
                if (count > 1 && list == null) {
                    finish();
                    return;
                }
                // A null first delivery keeps the list that the screen was opened with.
                if (list == null) return;
                shoppingList = list;
                // Calls the change listener directly, not through the debounce handler, so the
                // rows are rebuilt right away with the new list.
                messageList.notifyChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        userChatsListener = userChatsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // While the chat is open, any pending newMesMap on this user's entry is deleted as
                // soon as it appears, including entries written by other members' sends.
                if (dataSnapshot.exists()) {
                    chatInfo = dataSnapshot.getValue(ShoppingList.class);
                    if (chatInfo.getNewMesMap() != null) {
                        userChatsQuery.child("newMesMap").setValue(null);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The notification for this chat is cancelled by tag "com.ixlenor.listok.notify.chat."
        // plus listId with id 1, together with the legacy one.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    String group = "com.ixlenor.listok.notify.chat." + listId;
                    notificationManager.cancel(group, 1);
                    AppUtils.cancelLegacyNotification(notificationManager);
                }
            }
        });
        // A single banner view is held in App and shared between screens; one is loaded first only
        // if none exists and ads are enabled.
        if (App.bannerAdView != null) {
            adContainer.addView(App.bannerAdView);
            App.bannerAdView.resume();
        } else if (App.showAds) {
            App.loadBannerAd(getApplicationContext());
            adContainer.addView(App.bannerAdView);
            App.bannerAdView.resume();
        }
        // App.openChatId holds listId only between onResume and onPause.
        App.openChatId = listId;
    }

    @Override
    public void onPause() {
        // Detaching the banner frees the shared view so another screen can add it, because a view
        // can have only one parent.
        adContainer.removeAllViews();
        if (App.bannerAdView != null) App.bannerAdView.pause();
        super.onPause();
        App.openChatId = null;
    }

    @Override
    public void onStop() {
        // Empties the MessageList and detaches its child listener; onStart builds a fresh one.
        // Nulling listener makes any NotifyRunnable still queued do nothing.
        if (messageList != null) {
            MessageList list = messageList;
            if (list.messages != null) { list.messages.clear(); list.messages = null; }
            if (list.users != null) { list.users.clear(); list.users = null; }
            list.listener = null;
            list.currentMessage = null;
            list.query.removeEventListener(list.childListener);
        }
        // Each reference is detached from the listener instance stored in onStart, so onStart and
        // onStop must stay paired.
        if (sharedWithQuery != null) sharedWithQuery.removeEventListener(sharedWithListener);
        if (userListsQuery != null) userListsQuery.removeEventListener(userListsListener);
        if (userChatsQuery != null) userChatsQuery.removeEventListener(userChatsListener);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (messageAdapter != null) {
            messageAdapter.clear();
            messageAdapter.inflater = null;
        }
        // Stops the keyboard watcher thread. The flag is set and notify is called while holding
        // the thread's monitor, which notify requires, so a waiting thread wakes and sees running
        // as false.
        KeyboardHider.HideThread watcher = keyboardHelper.hideThread;
        synchronized (watcher) {
            watcher.running.set(false);
            watcher.notify();
        }
        executor.shutdown();
        super.onDestroy();
    }

    View.OnClickListener sendListener = new View.OnClickListener() {
        public void onClick(View view) {
            String message = messageInput.getText().toString().trim();
            // Input that is empty or only whitespace is ignored.
            if (!TextUtils.isEmpty(message)) {

                HashMap<String, Object> ts_map = new HashMap<String, Object>();
                // ServerValue.TIMESTAMP is replaced by the server's time when written, which is
                // where onChanged later reads the timestamp from.
                ts_map.put("timestamp", ServerValue.TIMESTAMP);
                HashMap<String, Object> seen_map = new HashMap<String, Object>();
                // The sender starts out in the seen map, and the final true argument is the
                // initial notSeen value.
                seen_map.put(App.encodedEmail, 1);
                ChatMessage chatMes = new ChatMessage(App.encodedEmail, App.user.getName(), message, ts_map, seen_map, true);
                DatabaseReference rootRef = FirebaseDatabase.getInstance(App.database).getReference();
                // push() only generates a new key on the client; the message itself is written
                // through the multi-path map below.
                final DatabaseReference chatMesRef = FirebaseDatabase.getInstance(App.database).getReference("chat").child(shoppingList.getOwner()).child(shoppingList.getShop()).child(listId).push();
                String mesId = chatMesRef.getKey();

                HashMap<String, Object> chatMesMap = new HashMap<>();
                chatMesMap.put("chat/" + shoppingList.getOwner() + "/" + shoppingList.getShop() + "/" + listId + "/" + mesId, chatMes.toMap());
                // Used for the first message of a chat that has no userChats entry. The owner's
                // entry is added from chatInfo before newMesMap, showNotify and the shared shop
                // name are set; the changed map then goes to putUserChatEntriesExcept together
                // with all members, the sender included.
                if (chatInfo == null) {
                    chatInfo = new ShoppingList(listId, shoppingList.getListName(), shoppingList.getShopName(), shoppingList.getOwner(), shoppingList.getShop());
                    chatMesMap.put("userChats/" + shoppingList.getOwner() + "/" + shoppingList.getLang() + "/" + listId, chatInfo.toMap());
                    HashMap<String, Object> newMesMap = new HashMap<>();
                    newMesMap.put(mesId, 1);
                    chatInfo.setNewMesMap(newMesMap);
                    chatInfo.setShowNotify(true);
                    chatInfo.setShopName(getString(R.string.shared_shop_name));
                    HashMap<String, UserProfile> userProfiles = new HashMap<>();
                    userProfiles.putAll(users);
                    userProfiles.put(App.user.key, App.user);

                    AppUtils.putUserChatEntriesExcept(userProfiles, listId, shoppingList.getLang(), chatMesMap, "", chatInfo.toMap(), shoppingList.getOwner());
                } else {
                    // For an existing chat, each member's entry gets this message id under
                    // newMesMap and showNotify set to true.
                    final String path = "newMesMap/".concat(mesId);
                    AppUtils.putUserChatEntries(users, listId, shoppingList.getLang(), chatMesMap, path, 1, false);
                    AppUtils.putUserChatEntries(users, listId, shoppingList.getLang(), chatMesMap, "showNotify", true, false);
                }

                // All paths are written in one updateChildren call, so the message and the chat
                // entries succeed or fail together.
                rootRef.updateChildren(chatMesMap, new DatabaseReference.CompletionListener() {
                    public void onComplete(DatabaseError databaseError, DatabaseReference ref) {
                        if (databaseError == null) {
                            // Only on success: the other members' emails are sent as a JSON array
                            // together with the language and the sender's name and photo.
                            ArrayList<String> emailList = new ArrayList<>();
                            for (UserProfile userProfile : users.values()) {
                                if (!userProfile.getEmail().equals(App.encodedEmail)) {
                                    emailList.add(userProfile.getEmail());
                                }
                            }

                            String jsonEmails = new Gson().toJson(emailList);
                            AsyncHttpClient client = new AsyncHttpClient();
                            RequestParams params = new RequestParams();
                            params.put("jsonEmails", jsonEmails);
                            // prepare to FCM
                            params.put("lang", shoppingList.getLang());
                            params.put("userName", App.user.getName());
                            params.put("photoUrl", App.user.getImageUrl());

                            // Fire and forget: the BlackholeHttpResponseHandler discards the
                            // response, and a failed request is not retried.
                            client.post(App.server("https://app.example/send_fcm.php"), params, new BlackholeHttpResponseHandler() {
                            });
                        }
                    }
                });
                // The input is cleared at once, without waiting for the write to complete.
                messageInput.setText("");
            }
        }
    };
}
