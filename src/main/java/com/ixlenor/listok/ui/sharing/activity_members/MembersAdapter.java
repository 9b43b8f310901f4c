/*
 * Fills each member row of MembersActivity from a UserProfile supplied by FirebaseListAdapter: the
 * name, the decoded email and the avatar, with the share buttons hidden. The current user's row
 * shows the self-member label instead of their name. The owner's row gets the owner tag once the
 * activity has passed in the list. Row margins depend on position, so the list has outer padding
 * at its ends and a one-pixel gap between rows.
 */
package com.ixlenor.listok.ui.sharing.activity_members;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.Query;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.model.UserProfile;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.adapter.FirebaseListAdapter;

public final class MembersAdapter extends FirebaseListAdapter {

    /**
     * Set by MembersActivity from its list listener.
     */
    UserList shoppingList;

    private int itemMargin;
    private int lastItemMargin;

    @Override
    public final void bindView(View view, final Object model, final int position) {
        final UserProfile user = (UserProfile) model;
        LinearLayout mainLL = (LinearLayout) view.findViewById(R.id.mainLL);
        LinearLayout btnsLL = (LinearLayout) view.findViewById(R.id.layoutBtns);
        TextView tvFriendname = (TextView) view.findViewById(R.id.user_name_tv);
        TextView tvEmail = (TextView) view.findViewById(R.id.user_email_tv);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_user_image);

        tvFriendname.setText(user.getName());
        tvEmail.setText(AppUtils.decodeKey(user.getEmail()));
        btnsLL.setVisibility(View.GONE);

        String name = "";

        // Emails are compared in their encoded form, as stored in the database and in
        // App.encodedEmail; only the displayed text is decoded.
        if (user.getEmail().equals(App.encodedEmail)) {
            name += activity.getString(R.string.self_member);
        } else {
            name += user.getName();
        }
        // shoppingList stays null until MembersActivity's first list callback, so no owner tag
        // appears before then. notifyDataSetChanged redraws the rows once the list arrives.
        if (shoppingList != null && user.getEmail().equals(shoppingList.getOwner())) {
            name += "(" + activity.getString(R.string.list_owner) + ")";
        }

        tvFriendname.setText(name);
        tvEmail.setText(AppUtils.decodeKey(user.getEmail()));

        // A profile with no image URL, or an empty one, gets the default person icon instead of a
        // Glide load.
        if (user.getImageUrl() == null || user.getImageUrl().equals("")) {
            imageView.setImageResource(R.drawable.ic_person_white_24dp);
        } else {
            Glide.with(activity).load(user.getImageUrl()).override(100, 100).into(imageView);
        }

        // add margins for first and last item
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainLL.getLayoutParams();
        // Margins are reset on every bind because row views are recycled. At a density of 2.0, a
        // lone row gets 4 px sides and top and a 10 px bottom, while middle rows get no top margin
        // and a 1 px bottom.
        if (position == 0 && position == getCount() - 1){
            params.setMargins(itemMargin, itemMargin, itemMargin, lastItemMargin);
        } else if (position == 0){
            params.setMargins(itemMargin, itemMargin,itemMargin, 1);
        } else if (position == getCount() - 1){
            params.setMargins(itemMargin,0, itemMargin, lastItemMargin);
        } else{
            params.setMargins(itemMargin, 0,itemMargin, 1);
        }

        mainLL.setLayoutParams(params);
    }

    public MembersAdapter(Activity activityIn, Class<UserProfile> modelClass, Query ref) {
        super(activityIn, modelClass, R.layout.item_friend, ref);
        this.activity = activityIn;
        // Margins are given in dp and converted to pixels here, with the cast truncating toward
        // zero.
        final float d = activity.getResources().getDisplayMetrics().density;
        lastItemMargin = (int) (5 * d);
        itemMargin = (int)(2 * d);
    }
}
