/*
 * Binds chat entries from a Firebase query, read as ShoppingList models, to rows that show the
 * list and shop names, an optional new-message badge and a popup menu with a remove action. The
 * constructor turns fixed dp margins into pixels once. getView reuses a holder kept in the row's
 * tag, rebinds every row-dependent part because rows are recycled, and sets margins from the row's
 * position so the first and last rows get extra space at the list edges.
 */
package com.ixlenor.listok.ui.activity_main.chats;

import android.app.Activity;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.database.Query;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.ShoppingList;
import com.ixlenor.listok.utils.ListRemover;
import com.ixlenor.listok.utils.adapter.FirebaseListAdapter;
import com.ixlenor.listok.utils.badge.BadgeUtils;

import java.util.HashMap;

public final class ChatsAdapter extends FirebaseListAdapter<ShoppingList> {

    /**
     * Pixel margins derived in the constructor from dp values: 2dp for the sides and the first
     * row's top, 5dp for the last row's bottom. At density 2.0 they are 4px and 10px; the int cast
     * truncates, so 5dp at density 2.75 gives 13px.
     */
    private int sideMargin;
    private int bottomMargin;
    Activity hostActivity;

    public ChatsAdapter(Activity activity, Class<ShoppingList> modelClass, Query ref) {
        super(activity, modelClass, R.layout.item_chats_adapter, ref);
        hostActivity = activity;
        final float scale = activity.getResources().getDisplayMetrics().density;
        this.bottomMargin = (int) (5 * scale);
        this.sideMargin = (int) (2 * scale);
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        ChatItemHolder holder;
        final ShoppingList shoppingList;

        // A null view means no recycled row is available, so the layout is inflated and its child
        // views are looked up once and cached in a holder stored as the view's tag.
        if (view == null) {
            holder = new ChatItemHolder();

            //Inflate layout
            view = activity.getLayoutInflater().inflate(layoutResId, viewGroup, false);

            //Set ViewHolder
            holder.layout = (LinearLayout) view.findViewById(R.id.mainLL);
            holder.nameView = (TextView) view.findViewById(R.id.chatName);
            holder.shopView = (TextView) view.findViewById(R.id.chatShop);
            holder.moreButton = (ImageView) view.findViewById(R.id.more_btn);

            view.setTag(holder);
        } else {
            //Restore viewHolder from view
            holder = (ChatItemHolder) view.getTag();
        }

        //Get Firebase item
        shoppingList = getItem(position);

        //Bind view from viewHolder
        holder.nameView.setText(shoppingList.getListName());
        holder.shopView.setText(shoppingList.getShopName());

        holder.moreButton.setVisibility(View.GONE);

        // The listener is replaced on every bind so that a click acts on this position's
        // ShoppingList and not on one from an earlier use of the recycled row.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final String listId = shoppingList.getListId();

                //Creating the instance of PopupMenu
                final PopupMenu popupMenu = new PopupMenu(activity, view);
                //Inflating the Popup using xml file
                popupMenu.inflate(R.menu.popup_chat_item);

                //Registering popup with OnMenuItemClickListener
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only the remove action is handled; any other item id returns false and
                        // the click is not consumed.
                        switch (item.getItemId()) {
                            case R.id.action_remove:
                                ListRemover.removeCategory(App.encodedEmail, listId);
                                popupMenu.dismiss();
                                return true;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        // The badge shows the number of entries in the new-message map, so three entries show 3.
        // Without a map the right drawable is cleared, because a recycled row may still carry
        // another chat's badge.
        HashMap<String, Object> newMesMap = shoppingList.getNewMesMap();
        if (newMesMap != null) {
            LayerDrawable icon = (LayerDrawable) ContextCompat.getDrawable(hostActivity, R.drawable.ic_arrow_drop_down_white_layer24dp);
            final float scale = this.activity.getResources().getDisplayMetrics().density;
            int heightBadge = (int) (48 * scale);
            icon.setBounds(0, 0, heightBadge, heightBadge);
            BadgeUtils.updateBadge(this.activity, icon, newMesMap.size(), true);

            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        } else {
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // The cast requires the row's root layout to sit inside a FrameLayout. Margins are set on
        // every bind because recycled rows move between positions.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.layout.getLayoutParams();

        // A one-row list passes both edge tests and gets the top and bottom edge margins together.
        // Inner rows get no top margin and a 1px bottom margin, so neighbouring rows are one pixel
        // apart.
        if (position == 0 && position == getCount() - 1) {
            params.setMargins(sideMargin, sideMargin, sideMargin, bottomMargin);
        } else if (position == 0) {
            params.setMargins(sideMargin, sideMargin, sideMargin, 1);
        } else if (position == getCount() - 1) {
            params.setMargins(sideMargin, 0, sideMargin, bottomMargin);
        } else {
            params.setMargins(sideMargin, 0, sideMargin, 1);
        }
        holder.layout.setLayoutParams(params);

        return view;
    }


    public static final class ChatItemHolder {
        TextView nameView;
        TextView shopView;
        ImageView moreButton;
        LinearLayout layout;
    }
}
