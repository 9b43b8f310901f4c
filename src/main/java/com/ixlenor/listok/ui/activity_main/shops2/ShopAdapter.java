package com.ixlenor.listok.ui.activity_main.shops2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.ui.activity_main.shops.EditShopDialogFragment;
import com.ixlenor.listok.utils.RemoveItemsListener;
import com.ixlenor.listok.utils.RemoveShopListener;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the shops of one user (encodedEmail). Each bound row stores a listener in listeners,
 * keyed by the reference it was built for, and uses it to decide whether the shop may be removed.
 */
public final class ShopAdapter extends ArrayAdapter<Shop> {
   private int selectorResId;
   public Activity activity;
   private LayoutInflater inflater;
   private String encodedEmail;
   // Value listeners attached to the "sharedWith" node of each shop
   public HashMap<DatabaseReference, ValueEventListener> listeners;
   private int bottomMargin;
   private int spacing;

   static final class ViewHolder {
      LinearLayout layout;
      ImageView moreButton;
      TextView nameView;
      // Set when the shop has no "sharedWith" entry; only then may it be removed
      boolean shared;

      private ViewHolder() {
      }
   }

   /**
    * The id is the shop's hashCode. Because hasStableIds returns true, the ListView expects the
    * same shop to keep this id across data changes.
    */
   @Override
   public final long getItemId(int i) {
      return getItem(i).hashCode();
   }

   @Override
   public final boolean hasStableIds() {
      return true;
   }

   /**
    * encodedEmail is the user key used in every database path below. With density 3.0, bottomMargin
    * is 15 px and spacing is 6 px.
    */
   public ShopAdapter(Context context, List<Shop> list, String encodedEmail) {
      super(context, 0, list);
      this.inflater = LayoutInflater.from(context);
      this.activity = (Activity) context;
      this.encodedEmail = encodedEmail;
      this.listeners = new HashMap<>();
      TypedArray styledAttributes = context.obtainStyledAttributes(R.style.AppTheme, new int[]{R.attr.list_item_selector});
      this.selectorResId = styledAttributes.getResourceId(0, -1);
      // TypedArray instances are pooled, so this one is recycled as soon as the resource id is
      // read. selectorResId is -1 if the theme lacks the attribute.
      styledAttributes.recycle();
      float density = context.getResources().getDisplayMetrics().density;
      this.bottomMargin = (int) (5.0f * density);
      this.spacing = (int) (density * 2.0f);
   }

   @Override
   public final View getView(int i, View view, ViewGroup viewGroup) {
      ViewHolder viewHolder;
      View itemView;
      final Shop shop = getItem(i);
      if (view == null) {
         viewHolder = new ViewHolder();
         // The list's own context: a retained adapter outlives the activity it was made with.
         itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_shops, viewGroup, false);
         viewHolder.layout = (LinearLayout) itemView.findViewById(R.id.shopMainLayout);
         viewHolder.nameView = (TextView) itemView.findViewById(R.id.shopName);
         viewHolder.moreButton = (ImageView) itemView.findViewById(R.id.more_btn);
         itemView.setTag(viewHolder);
      } else {
         viewHolder = (ViewHolder) view.getTag();
         itemView = view;
      }
      // A recycled holder may still carry the previous row's flag. It stays false, so removal is
      // refused, until the callback below sets it.
      viewHolder.shared = false;
      // The shop the row shows now; a listener left from an earlier shop on this row stays silent.
      viewHolder.moreButton.setTag(shop.key);
      DatabaseReference sharedRef = FirebaseDatabase.getInstance(App.database).getReference("sharedWith").child(this.encodedEmail).child(shop.key);
      final ViewHolder finalHolder = viewHolder;
      ValueEventListener sharedListener = sharedRef.addValueEventListener(new ValueEventListener() {

         @Override
         public final void onDataChange(DataSnapshot snapshot) {
            if (!shop.key.equals(finalHolder.moreButton.getTag())) return;
            if (snapshot.exists()) {
               finalHolder.shared = false;
            } else {
               finalHolder.shared = true;
            }
         }

         @Override
         public final void onCancelled(DatabaseError error) {
         }
      });
      // The map keeps one listener per reference. Any earlier listener for an equal reference is
      // removed before it is overwritten.
      if (this.listeners.containsKey(sharedRef)) {
         sharedRef.removeEventListener(this.listeners.get(sharedRef));
      }
      this.listeners.put(sharedRef, sharedListener);
      viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public final void onClick(View view) {
            final String key = shop.key;
            final PopupMenu popupMenu = new PopupMenu(ShopAdapter.this.activity, view);
            popupMenu.inflate(R.menu.popup_shops_item);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

               @Override
               public final boolean onMenuItemClick(MenuItem menuItem) {
                  switch (menuItem.getItemId()) {
                     case R.id.action_edit:
                        EditShopDialogFragment.newInstance(ShopAdapter.this.encodedEmail, shop.getShopName(), key).show(ShopAdapter.this.activity.getFragmentManager(), "EditShop_DialogFragment");
                        popupMenu.dismiss();
                        return true;
                     case R.id.action_remove:
                        // Removal is refused when only one shop is left, or whenever App.showAds
                        // is true.
                        if (ShopAdapter.this.getCount() < 2 || App.showAds) {
                           Snackbar.make(finalHolder.moreButton, ShopAdapter.this.activity.getString(R.string.remove_shop_error), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        } else if (!finalHolder.shared) {
                           Snackbar.make(finalHolder.moreButton, ShopAdapter.this.activity.getString(R.string.remove_shop_sharing_error), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        } else {
                           Activity activity = ShopAdapter.this.activity;
                           // The dialog cannot be dismissed by the user. It is handed to
                           // RemoveShopListener with the paths and rootRef.
                           ProgressDialog progressDialog = new ProgressDialog(activity);
                           progressDialog.setMessage(activity.getString(R.string.progress_dialog_delete_shop));
                           progressDialog.setCancelable(false);
                           progressDialog.show();
                           DatabaseReference rootRef = FirebaseDatabase.getInstance(App.database).getReference();
                           HashMap<String, Object> hashMap = new HashMap<>();
                           // Every path maps to null and covers this shop under the current user.
                           // Only userShops has the extra App.language level.
                           hashMap.put("/userShops/" + encodedEmail + "/" + App.language + "/" + key, null);
                           hashMap.put("/userLists/" + encodedEmail + "/" + key, null);
                           hashMap.put("/listItems/" + encodedEmail + "/" + key, null);
                           hashMap.put("/chat/" + encodedEmail + "/" + key, null);
                           hashMap.put("/sharedWith/" + encodedEmail + "/" + key, null);
                           FirebaseDatabase database = FirebaseDatabase.getInstance(App.database);
                           database.getReference("userCategories").child(encodedEmail).child(App.language).addListenerForSingleValueEvent(new RemoveShopListener(hashMap, encodedEmail, key, rootRef, progressDialog));
                           DatabaseReference itemsRef = database.getReference("userItems").child(encodedEmail).child(App.language);
                           itemsRef.addListenerForSingleValueEvent(new RemoveItemsListener(key, itemsRef));
                           popupMenu.dismiss();
                        }
                        return true;
                     default:
                        return false;
                  }
               }
            });
            popupMenu.show();
         }
      });
      viewHolder.nameView.setText(shop.getShopName());
      // With App.showAds set, only default shops get the selector and the menu button. Other shops
      // turn grey and the button is GONE. Without App.showAds, background and visibility are
      // left as the view already had them.
      if (App.showAds) {
         if (shop.isDefShop()) {
            viewHolder.layout.setBackgroundResource(this.selectorResId);
            viewHolder.moreButton.setVisibility(View.VISIBLE);
         } else {
            viewHolder.layout.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.grey));
            viewHolder.moreButton.setVisibility(View.GONE);
         }
      }
      // The cast requires shopMainLayout's parent in item_shops to be a FrameLayout.
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewHolder.layout.getLayoutParams();
      // Only the first row gets a top margin, and only the last gets bottomMargin. Every other row
      // ends with a 1 px gap. A single row gets both the top margin and bottomMargin.
      if (i == 0 && i == getCount() - 1) {
         layoutParams.setMargins(this.spacing, this.spacing, this.spacing, this.bottomMargin);
      } else if (i == 0) {
         layoutParams.setMargins(this.spacing, this.spacing, this.spacing, 1);
      } else if (i == getCount() - 1) {
         layoutParams.setMargins(this.spacing, 0, this.spacing, this.bottomMargin);
      } else {
         layoutParams.setMargins(this.spacing, 0, this.spacing, 1);
      }
      viewHolder.layout.setLayoutParams(layoutParams);
      return itemView;
   }
}
