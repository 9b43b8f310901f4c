/*
 * Handles data-only push messages of three types: list changes, chat messages and friend requests.
 * Each branch checks the payload against the current user (App.encodedEmail), then reads the
 * matching Firebase database node and, if the stored record still calls for it, hands off to a
 * show* method that builds the title, text and PendingIntent. Each show* method loads the sender's
 * avatar through loadBitmap and subscribes one of three observers. The observers call
 * showNotification with the bitmap, or with null on failure so that a default
 * circle-and-silhouette icon is drawn. showNotification reads the density field set in
 * onMessageReceived.
 */
package com.ixlenor.listok.fcm_service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.observers.DisposableObserver;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.ShoppingList;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.ui.activity_active_list.ListActiveActivity;
import com.ixlenor.listok.ui.activity_chat.ChatActivity;
import com.ixlenor.listok.ui.activity_main.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Screen density, refreshed on every incoming message and used by showNotification to size the
     * default icon.
     */
    float density;
    /**
     * Assigned on each showNotification call and reused there for the group summary.
     */
    NotificationManagerCompat notificationManager;
    /**
     * Shared by the chat and friend listeners to count their callbacks; reset to 0 at the start of
     * those two branches.
     */
    int messageCount;

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {

        density = getApplicationContext().getResources().getDisplayMetrics().density;

        // Обрабатываем только сообщения без блока notification
        if (remoteMessage.getNotification() == null) {
            Map<String, String> data = remoteMessage.getData();


            String emailArr;

            // Dispatch on the payload's "type" key; messages with a missing or unknown type
            // produce nothing.
            if (data.get("type") != null && data.get("type").equals("listChanged")) {

                emailArr = data.get("emailsArr");
                // Membership is a substring test on the "emailsArr" payload string, not a parsed
                // list.
                if (App.encodedEmail != null && emailArr.contains(App.encodedEmail)) {
                    String mesOwner, mesListId, mesOwnerShopId, mesImageUrl, mesUserName;

                    mesOwner = data.get("oEmail");   // e-mail владельца списка
                    mesListId = data.get("listId");  // key списка
                    // No notification if the changed list is the one currently open on screen.
                    if (App.openListId != null && App.openListId.equals(mesListId)) return;

                    mesOwnerShopId = data.get("oShopId"); // ключ магазина владельца
                    mesImageUrl = data.get("photoUrl");   // аватар пользователя
                    mesUserName = data.get("userName");   // имя пользователя

                    // Если это владелец списка, то 1, если это "приглашённый" пользователь, то 2
                    int place = (App.encodedEmail.equals(mesOwner) ? 1 : 2);
                    // The owner's copy lives under the owner's shop key, while invited users find
                    // shared lists under the fixed "shareShop" key.
                    String shopId = (place == 1) ? mesOwnerShopId : "shareShop";

                    // Ссылка на список покупок пользователя
                    final DatabaseReference shopRef = FirebaseDatabase.getInstance(App.database)
                            .getReference("userLists").child(App.encodedEmail)
                            .child(shopId).child(mesListId);

                    // keepSynced is switched on only for the duration of this one-shot read and
                    // switched off again in onDataChange.
                    shopRef.keepSynced(true);
                    // The listener is attached in the completion callback, so the read happens
                    // after the "freshdata" child is removed, whether or not that removal reported
                    // an error.
                    shopRef.child("freshdata").removeValue(new DatabaseReference.CompletionListener() {
                        @Override
                        public final void onComplete(DatabaseError error, DatabaseReference ref) {
                            shopRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public final void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                                    // One-shot read: the listener detaches on its first snapshot,
                                    // so later edits to the list do not repost the notification.
                                    shopRef.removeEventListener(this);
                                    shopRef.keepSynced(false);
                                    final UserList list = snapshot.getValue(UserList.class);
                                    if (list == null) return;

                                    // The key is not part of the stored value, so it is copied
                                    // from the snapshot reference; the notification tag and
                                    // request code depend on it.
                                    list.key = snapshot.getRef().getKey();

                                    // Не показываем уведомление, если список просмотрен после изменения
                                    if (list.getTsChanged() != null && list.getTsChanged().get("timestamp") != null) {
                                        // Example: tsChanged timestamp 1000 and tsView 1500 means
                                        // the user viewed after the change, so nothing is shown;
                                        // with tsView 900 the notification goes ahead.
                                        long ts = (long) list.getTsChanged().get("timestamp");
                                        if (list.getTsView() > ts) return;
                                    }

                                    // код запроса для PendingIntent
                                    final int notifyNum = list.key.hashCode();
                                    // The request code is the list key's hash, so each list gets
                                    // its own PendingIntent slot.
                                    showListChangedNotification(MyFirebaseMessagingService.this, list, mesUserName,
                                            mesImageUrl, notifyNum);
                                }

                                @Override
                                public final void onCancelled(DatabaseError databaseError) {
                                    shopRef.removeEventListener(this);
                                }
                            });
                        }
                    });
                }
            }

            else if (data.get("type") != null && data.get("type").equals("newMessage")) {
                // Сообщение в чате

                messageCount = 0;

                emailArr = data.get("emailsArr");

                String mesChatId, mesImageUrl, mesUserName;

                // The chat id is carried in the payload's "lang" key.
                mesChatId = data.get("lang");       // id чата
                mesImageUrl = data.get("photoUrl"); // аватар пользователя
                mesUserName = data.get("userName"); // имя пользователя

                if (App.encodedEmail != null && emailArr.contains(App.encodedEmail)) {
                    // Получаем данные из базы
                    final DatabaseReference chatsRef =
                            FirebaseDatabase.getInstance(App.database).getReference("userChats")
                                    .child(App.encodedEmail).child(mesChatId);

                    // Reads every chat of the current user; the chat id from the payload only
                    // selects the node.
                    chatsRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public final void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {

                            // The first callback delivers the current data and leaves the listener
                            // attached; the second callback (count 2) removes it after processing.
                            // A chat that changes between the two is therefore checked twice.
                            messageCount += 1; // считаем вызовы слушателя

                            for (com.google.firebase.database.DataSnapshot chatSnapshot : dataSnapshot.getChildren()) {

                                ShoppingList listObject = chatSnapshot.getValue(ShoppingList.class);

                                // Only chats with unread messages and showNotify still true are
                                // notified. The flag is cleared before the open-chat check, so a
                                // chat that is open on screen is also marked as handled.
                                if (listObject.getNewMesMap() != null) {

                                    if (listObject.isShowNotify()) {

                                        // отметим, что по данному чату уведомление уже показано
                                        chatsRef.child(listObject.getListId()).child("showNotify").setValue(Boolean.FALSE);

                                        // Не показываем уведомление в самом чате
                                        if ((App.openChatId != null && App.openChatId.equals(listObject.getListId())))
                                            continue;

                                        // код запроса для PendingIntent
                                        final int notifyNum = listObject.getListId().hashCode();

                                        showChatNotification(MyFirebaseMessagingService.this, listObject, mesChatId,
                                                mesUserName, mesImageUrl, notifyNum);
                                    }
                                }
                            }

                            // Detaches on the second delivery; see the counting note above.
                            if (messageCount > 1) chatsRef.removeEventListener(this);
                        }

                        @Override
                        public final void onCancelled(DatabaseError databaseError) {
                            // Если ошибка - отключаемся
                            chatsRef.removeEventListener(this);
                        }
                    });
                }
            }

            else if (data.get("type") != null && data.get("type").equals("newFriend")) {
                // Запрос на дружбу

                messageCount = 0;

                // Only the profile whose e-mail equals this payload value triggers a notification.
                final String friendEmail = data.get("friendEmail");

                if (App.encodedEmail != null) {
                    final DatabaseReference friendsRef = FirebaseDatabase.getInstance(App.database).getReference("userFriends").child(App.encodedEmail);
                    friendsRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public final void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {

                            messageCount += 1; // считаем вызовы слушателя

                            for (com.google.firebase.database.DataSnapshot friendSnapshot : dataSnapshot.getChildren()) {
                                final UserProfile friend = friendSnapshot.getValue(UserProfile.class);
                                // A friend must also be waiting for access; the loop stops at the
                                // first match, so at most one notification is shown per callback.
                                if (friend != null && friend.getEmail().equals(friendEmail) && friend.isWaitForAccess()) {
                                    showFriendNotification(MyFirebaseMessagingService.this, friend);
                                    break;
                                }
                            }

                            // Same two-callback detach rule as the chat listener.
                            if (messageCount > 1) friendsRef.removeEventListener(this);
                        }

                        @Override
                        public final void onCancelled(DatabaseError databaseError) {
                            // Если ошибка - отключаемся
                            friendsRef.removeEventListener(this);
                        }
                    });

                }

            }
        }
    }

    /**
     * Wraps the avatar load. Success passes the bitmap and then calls the emitter's onComplete(). Failure
     * passes a new Throwable with no message or cause, so Glide's exception is not carried on.
     */
    private Observable<Bitmap> loadBitmap(final Context context, final String url) {

        // Glide starts the load when the Observable is subscribed; the emitter receives at most
        // one bitmap, then completes or fails.
        return Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public final void subscribe(final ObservableEmitter<Bitmap> emitter) {
                Glide.with(context.getApplicationContext()).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public final void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        emitter.onNext(resource);
                        emitter.onComplete();
                    }

                    @Override
                    public final void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        emitter.onError(new Throwable());
                    }
                });
            }
        });
    }

    /**
     * Builds the "list changed" notice. The text uses the shared-shop label when the current user
     * is not the list owner, otherwise the owner's shop name, followed by ": " and the list name.
     */
    static void showListChangedNotification(MyFirebaseMessagingService service, UserList list, String userName,
            String imageUrl, int requestCode) {
        String title = userName + " " + service.getString(R.string.notify_change_list_message);
        String shopName = list.getShopName();
        String text = (!App.encodedEmail.equals(list.getOwner())
                ? service.getString(R.string.shared_shop_name) : shopName) + ": " + list.getListName();

        Intent listIntent = new Intent(service.getApplicationContext(), ListActiveActivity.class);
        listIntent.putExtra("LIST_ID", list.key);
        listIntent.putExtra("SHOP_NAME", list.getShopName());
        listIntent.putExtra("SHOPPING_LIST", list);

        // Создаём стек для pendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
        // Parent activities of ListActiveActivity go below the list screen, so Back from the
        // notification leads into the app rather than out of it.
        stackBuilder.addParentStack(ListActiveActivity.class);
        stackBuilder.addNextIntent(listIntent);
        // FLAG_UPDATE_CURRENT together with the per-list request code means a repeat notice for
        // the same list refreshes the extras in place, while different lists keep separate
        // intents.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);

        service.loadBitmap(service.getApplicationContext(), imageUrl)
                .subscribe(new ListChangeIconObserver(service, list, title, text, contentIntent));
    }

    /**
     * Builds the chat notice. When the user name is null or empty the title falls back to the
     * generic new-message string; otherwise the chat-message string is followed by the name.
     */
    static void showChatNotification(MyFirebaseMessagingService service, ShoppingList listObject, String chatId,
            String userName, String imageUrl, int requestCode) {
        Context context = service.getApplicationContext();
        // По-умолчанию
        String defaultTitle = service.getString(R.string.notify_new_chat_message);
        // Иной текст, если известно имя пользователя
        String title = userName != null && !TextUtils.isEmpty(userName)
                ? service.getString(R.string.notify_chat_message) + " " + userName : defaultTitle;
        String text = listObject.getShopName() + ": " + listObject.getListName();

        // Both intents carry the same UserList built from the chat record, with chatId passed as
        // the last argument.
        UserList list0 = new UserList(listObject.getListName(), listObject.getOwnerShop(),
                listObject.getShopName(), listObject.getOwnerEmail(), 0, new HashMap<String, Object>(), chatId);

        Intent chatIntent = new Intent(service.getApplicationContext(), ChatActivity.class);
        chatIntent.putExtra("LIST_ID", listObject.getListId());
        chatIntent.putExtra("SHOP_NAME", listObject.getShopName());
        chatIntent.putExtra("SHOPPING_LIST", list0);
        chatIntent.setAction("com.ixlenor.listok.activities.INTENT.FROM_NOTIFICATION");

        Intent listIntent = new Intent(service.getApplicationContext(), ListActiveActivity.class);
        listIntent.putExtra("LIST_ID", listObject.getListId());
        listIntent.putExtra("SHOP_NAME", listObject.getShopName());
        listIntent.putExtra("SHOPPING_LIST", list0);

        // Создаём стек для pendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
        // Resulting back stack: ChatActivity's parents, then the list screen, then the chat on
        // top, so Back from the chat lands on its list.
        stackBuilder.addParentStack(ChatActivity.class);
        stackBuilder.addNextIntent(listIntent);
        stackBuilder.addNextIntent(chatIntent);
        PendingIntent contentIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);

        service.loadBitmap(service.getApplicationContext(), imageUrl)
                .subscribe(new ChatIconObserver(service, listObject, context, title, text, contentIntent));
    }

    /**
     * Builds the friend-request notice: the title is the friend's name, and a tap opens
     * MainActivity in a new task.
     */
    static void showFriendNotification(MyFirebaseMessagingService service, UserProfile friend) {
        Context context = service.getApplicationContext();
        String name = friend.getName();
        String text = service.getString(R.string.notify_add_friend_message);

        Intent resultIntent = new Intent(service.getApplicationContext(), MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and an identical intent each time, so all friend notices share one
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        service.loadBitmap(service.getApplicationContext(), friend.getImageUrl())
                .subscribe(new FriendIconObserver(service, context, name, text, contentIntent, friend));
    }

    /**
     * Posts one notification under tag and id and, on Android N and above, a group summary as
     * well. A null largeIcon is replaced by a drawn default avatar.
     */
    static void showNotification(MyFirebaseMessagingService service, Context context, CharSequence title,
            CharSequence text, PendingIntent contentIntent, String tag, int id, Bitmap largeIcon) {
        service.notificationManager = NotificationManagerCompat.from(context);
        // Vibration pattern: no delay, then vibrate for 1000 ms.
        long[] vibratePattern = {0L, 1000L};

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Example: density 2.0 gives 100 px and density 1.5 gives 75 px for the default icon.
        int iconSize = (int) (service.density * 50.0F);

        // Битмап с иконкой пользователя по-умолчанию, если нет аватара
        if (largeIcon == null) {
            // Окружность для подложки
            Drawable circle = ContextCompat.getDrawable(context, R.drawable.bg_notif_image);
            // Силуэт пользователя
            Drawable person = ContextCompat.getDrawable(context, R.drawable.ic_person_white_24dp);
            // 2 слоя одной иконки
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{circle, person});
            // Circle and silhouette are stretched to the full square bitmap, with the silhouette
            // drawn over the circle.
            largeIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(largeIcon);
            layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            layerDrawable.draw(canvas);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.small_notif_icon_b)
                .setContentTitle(title)
                .setContentText(text);
        builder.setLargeIcon(largeIcon);
        builder.setContentIntent(contentIntent);
        builder.setVibrate(vibratePattern);
        builder.setSound(defaultSoundUri).setAutoCancel(true);
        builder.setGroupSummary(false);
        builder.setShowWhen(true);
        builder.setColor(ContextCompat.getColor(service.getApplicationContext(),
                R.color.colorPrimary_mat_cyan));
        builder.setLights(Color.BLUE, 3000, 3000);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Grouping and the summary below apply only on N and above; older versions show separate
        // notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setGroup("group");
        }
        // The tag embeds the list key, chat id or friend e-mail, and the id is 3, 1 or 2 by kind,
        // so a newer notice replaces the older one for the same item.
        service.notificationManager.notify(tag, id, builder.build()); // Показываем уведомление

        // Сводное уведомление группы
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManagerCompat manager = service.notificationManager;
            NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(service);
            summaryBuilder.setContentTitle("Dummy content title")
                    .setContentText("Dummy content text")
                    .setStyle(new NotificationCompat.InboxStyle())
                    .setSmallIcon(R.drawable.small_notif_icon_b);
            summaryBuilder.setColor(ContextCompat.getColor(service.getApplicationContext(),
                    R.color.colorPrimary_mat_cyan));
            summaryBuilder.setAutoCancel(true);
            summaryBuilder.setGroupSummary(true);
            summaryBuilder.setGroup("group");
            // The summary always uses null tag and id 999, so every call updates the same single
            // summary.
            manager.notify(null, 999, summaryBuilder.build());
        }
    }

    /**
     * Holds what a list-change notice needs until the avatar load resolves. onNext posts with the
     * bitmap, and onError posts with null so the default icon is drawn.
     */
    static final class ListChangeIconObserver extends DisposableObserver<Bitmap> {
        final MyFirebaseMessagingService service;
        final UserList shoppingList;
        final CharSequence title;
        final CharSequence text;
        final PendingIntent contentIntent;

        ListChangeIconObserver(MyFirebaseMessagingService service, UserList shoppingList, CharSequence title,
                CharSequence text, PendingIntent contentIntent) {
            this.service = service;
            this.shoppingList = shoppingList;
            this.title = title;
            this.text = text;
            this.contentIntent = contentIntent;
        }

        @Override
        public final void onNext(Bitmap bitmap) {
            // The tag uses the list key and id 3, matching onError, so a bitmap notice and a
            // fallback notice for one list land in the same slot.
            MyFirebaseMessagingService.showNotification(this.service, this.service.getApplicationContext(), this.title,
                    this.text, this.contentIntent,
                    "com.ixlenor.listok.notify.listchange." + this.shoppingList.key, 3, bitmap);
        }

        @Override
        public final void onError(Throwable e) {
            // dispose() runs first; onComplete() does nothing else.
            dispose();
            // Аватар не загружен - показываем уведомление с иконкой по-умолчанию
            MyFirebaseMessagingService.showNotification(this.service, this.service.getApplicationContext(), this.title,
                    this.text, this.contentIntent,
                    "com.ixlenor.listok.notify.listchange." + this.shoppingList.key, 3, null);
        }

        @Override
        public final void onComplete() {
            dispose();
        }
    }

    /**
     * Same pattern as ListChangeIconObserver for chat notices, keyed by the chat's list id with id
     * 1.
     */
    static final class ChatIconObserver extends DisposableObserver<Bitmap> {
        final MyFirebaseMessagingService service;
        final ShoppingList shoppingList;
        final Context context;
        final CharSequence title;
        final CharSequence text;
        final PendingIntent contentIntent;

        ChatIconObserver(MyFirebaseMessagingService service, ShoppingList shoppingList, Context context,
                CharSequence title, CharSequence text, PendingIntent contentIntent) {
            this.service = service;
            this.shoppingList = shoppingList;
            this.context = context;
            this.title = title;
            this.text = text;
            this.contentIntent = contentIntent;
        }

        @Override
        public final void onNext(Bitmap bitmap) {
            // The tag and id match those in onError, so one chat keeps one notification slot.
            MyFirebaseMessagingService.showNotification(service, this.context, this.title, this.text, this.contentIntent,
                    "com.ixlenor.listok.notify.chat." + this.shoppingList.getListId(), 1, bitmap);
        }

        @Override
        public final void onError(Throwable e) {
            // dispose() runs before the fallback notice is posted.
            dispose();
            // Аватар не загружен - показываем уведомление с иконкой по-умолчанию
            MyFirebaseMessagingService.showNotification(service, this.context, this.title, this.text, this.contentIntent,
                    "com.ixlenor.listok.notify.chat." + this.shoppingList.getListId(), 1, null);
        }

        @Override
        public final void onComplete() {
            dispose();
        }
    }

    /**
     * Same pattern for friend-request notices, keyed by the friend's e-mail with id 2; the title
     * field holds the friend's name.
     */
    static final class FriendIconObserver extends DisposableObserver<Bitmap> {
        final MyFirebaseMessagingService service;
        final Context context;
        final CharSequence title;
        final CharSequence text;
        final PendingIntent contentIntent;
        final UserProfile friend;

        FriendIconObserver(MyFirebaseMessagingService service, Context context, CharSequence title,
                CharSequence text, PendingIntent contentIntent, UserProfile friend) {
            this.service = service;
            this.context = context;
            this.title = title;
            this.text = text;
            this.contentIntent = contentIntent;
            this.friend = friend;
        }

        @Override
        public final void onNext(Bitmap bitmap) {
            // The image URL came from the profile.
            MyFirebaseMessagingService.showNotification(this.service, this.context, this.title, this.text,
                    this.contentIntent, "com.ixlenor.listok.notify.friend." + this.friend.getEmail(), 2, bitmap);
        }

        @Override
        public final void onError(Throwable e) {
            // dispose() runs before the fallback notice is posted.
            dispose();
            // Аватар не загружен - показываем уведомление с иконкой по-умолчанию
            MyFirebaseMessagingService.showNotification(this.service, this.context, this.title, this.text,
                    this.contentIntent, "com.ixlenor.listok.notify.friend." + this.friend.getEmail(), 2, null);
        }

        @Override
        public final void onComplete() {
            // Releases the subscription once the single bitmap has been delivered.
            dispose();
        }
    }
}
