/*
 * Binds each UserProfile from the query into an item_friend row, showing the name, the decoded
 * email, and an avatar loaded with Glide or a default icon. Rows marked waitForAccess are pending
 * invitations. They get a grey background, top-only padding and visible confirm and decline
 * buttons. Those buttons write multi-path updates to both users' userFriends entries and cancel
 * the matching notification. Other rows use the theme's list item background. Margins are chosen
 * by row position, so the list has edge margins around it, 1 px gaps between rows and extra space
 * after the last row.
 */
package com.ixlenor.listok.ui.activity_friends;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.adapter.FirebaseListAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Populate dataset into ListView and other views
 */
public final class FriendsAdapter extends FirebaseListAdapter {
    /**
     * Resource id of list_item_color resolved from R.style.AppTheme, not from the activity's
     * current theme; it is -1 if the attribute is missing.
     */
    private int itemBackground;
    private int itemSpacing;
    private int edgeMargin;

    public FriendsAdapter(Activity activity, Class<UserProfile> modelClass, Query fRef) {
        super(activity, modelClass, R.layout.item_friend, fRef);
        this.activity = activity;

        TypedArray typedArray = activity.obtainStyledAttributes(R.style.AppTheme, new int[] { R.attr.list_item_color });
        itemBackground = typedArray.getResourceId(0, -1);
        typedArray.recycle();
        // 5 dp and 2 dp converted to pixels and truncated: at density 2.75 these give 13 and 5.
        itemSpacing = (int) (5 * activity.getResources().getDisplayMetrics().density);
        edgeMargin = (int) (2 * activity.getResources().getDisplayMetrics().density);
    }

    @Override
    public final void bindView(View view, Object object, int itemPosition) {
        final UserProfile profile = (UserProfile) object;
        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.mainLL);
        LinearLayout layoutBtns = (LinearLayout) view.findViewById(R.id.layoutBtns);
        Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        Button btnDecline = (Button) view.findViewById(R.id.btn_decline);
        TextView friendName = (TextView) view.findViewById(R.id.user_name_tv);
        TextView friendEmail = (TextView) view.findViewById(R.id.user_email_tv);
        ImageView friendImage = (ImageView) view.findViewById(R.id.iv_user_image);

        friendName.setText(profile.getName());
        friendEmail.setText(AppUtils.decodeKey(profile.getEmail()));
        // A null or empty URL falls back to the bundled icon; remote images are requested as
        // bitmaps at 100 by 100 pixels.
        if (profile.getImageUrl() != null && !profile.getImageUrl().equals("")) {
            Glide.with(activity)
                    .load(profile.getImageUrl())
                    .asBitmap()
                    .override(100, 100)
                    .into(friendImage);
        } else {
            friendImage.setImageResource(R.drawable.ic_person_white_24dp);
        }
        // The cast requires mainLL to sit in a FrameLayout; params is changed in place and applied
        // again at the end.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();

        // A pending invite gets a grey background and top padding only, and its confirm and
        // decline buttons are shown and wired here.
        if (profile.isWaitForAccess()) {
            int dp5 = (int) (5 * activity.getResources().getDisplayMetrics().density);
            mainLayout.setPadding(0, dp5, 0, 0);
            mainLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.grey));
            layoutBtns.setVisibility(View.VISIBLE);
            // Pending invite: confirm or decline it
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View confirmView) {
                    DatabaseReference root = FirebaseDatabase.getInstance(App.database).getReference();
                    Map<String, Object> updateChildMap = new HashMap<>();
                    updateChildMap.put("userFriends/" + App.encodedEmail +
                            "/" + profile.getEmail() + "/waitForAccess", null);
                    updateChildMap.put("userFriends/" + profile.getEmail() +
                            "/" + App.encodedEmail + "/confirmByFriend", true);
                    updateChildMap.put("userFriends/" + profile.getEmail() +
                            "/" + App.encodedEmail + "/waitForAccess", null);
                    root.updateChildren(updateChildMap);
                    // cancel current notification
                    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        // Cancels only a notification posted with this exact tag, the fixed prefix
                        // plus the friend's encoded email, and id 2.
                        manager.cancel("com.ixlenor.listok.notify.friend." + profile.getEmail(), 2);
                        AppUtils.cancelLegacyNotification(manager);
                    }
                }
            });
            // Declining deletes both users' entries for each other entirely, not just the pending
            // flag.
            btnDecline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View declineView) {
                    DatabaseReference root = FirebaseDatabase.getInstance(App.database).getReference();
                    Map<String, Object> updateChildMap = new HashMap<>();
                    updateChildMap.put("userFriends/" + App.encodedEmail
                            + "/" + profile.getEmail(), null);
                    updateChildMap.put("userFriends/" + profile.getEmail() +
                            "/" + App.encodedEmail, null);
                    root.updateChildren(updateChildMap);
                    // cancel current notification
                    NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        manager.cancel("com.ixlenor.listok.notify.friend." + profile.getEmail(), 2);
                        AppUtils.cancelLegacyNotification(manager);
                    }
                }
            });
        } else {
            // Rows are recycled, so this branch resets what the pending branch set: background,
            // bottom padding and button visibility. Earlier click listeners stay attached, but the
            // buttons are hidden.
            mainLayout.setBackgroundResource(itemBackground);
            int dp5 = (int) (5 * activity.getResources().getDisplayMetrics().density);
            mainLayout.setPadding(0, dp5, 0, dp5);
            layoutBtns.setVisibility(View.GONE);
        }

        // With getCount() of 3, row 0 gets edge margins at the top and sides and 1 px below, row 1
        // gets 1 px below, and row 2 gets itemSpacing below. With a single row, row 0 is caught by
        // this first test.
        if (itemPosition == 0 && itemPosition == getCount() - 1) {
            // one item only
            params.setMargins(edgeMargin, edgeMargin, edgeMargin, itemSpacing);
        } else if (itemPosition == 0) {
            //first item
            params.setMargins(edgeMargin, edgeMargin, edgeMargin, 1);
        } else if (itemPosition == getCount() - 1) {
            // last item
            params.setMargins(edgeMargin, 0, edgeMargin, itemSpacing);
        } else {
            // middle item
            params.setMargins(edgeMargin, 0, edgeMargin, 1);
        }
        mainLayout.setLayoutParams(params);
    }
}
