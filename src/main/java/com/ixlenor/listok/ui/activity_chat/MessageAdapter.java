/*
 * Turns MessageItem rows into list views with two layouts: own messages (view type 0) and messages
 * from others (view type 1). A recycled view is reused only when its ViewHolder records the same
 * type; otherwise it is inflated again. Avatars come from the sender's profile image through
 * Glide, or from a fallback icon, and the seen marker shows only on the last row when it is the
 * user's own message that has been read.
 */
package com.ixlenor.listok.ui.activity_chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public final class MessageAdapter extends ArrayAdapter<MessageItem> {

    LayoutInflater inflater;
    private ChatActivity activity;
    private Context context;
    private String defaultPhoto;

    /**
     * Cached child views of one row; viewType records which layout they were found in.
     */
    public static final class ViewHolder {
        TextView nameView;
        TextView textView;
        TextView dateView;
        CircleImageView logo;
        TextView seenView;
        int viewType;
    }

    /**
     * The context must be a ChatActivity, because the cast throws otherwise; defaultPhoto is read
     * from it once, here.
     */
    public MessageAdapter(Context context, List<MessageItem> values) {
        super(context, 0, values);
        this.inflater = LayoutInflater.from(context);
        activity = (ChatActivity) context;
        defaultPhoto = activity.userImage;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageItem messageItem = getItem(position);
        int type = messageItem.viewType;

        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder)convertView.getTag();
        }

        // The adapter reports a single view type, so a recycled view may hold the other layout; a
        // type mismatch throws the view away and inflates a new one.
        if ((convertView == null) || (holder != null && holder.viewType != type)) {
            holder = new ViewHolder();

            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.item_message_own, parent, false);
                    holder.viewType = 0;
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.item_message, parent, false);
                    holder.viewType = 1;
                    break;
            }

            holder.logo = convertView.findViewById(R.id.mes_logo);
            holder.nameView = convertView.findViewById(R.id.mes_name);
            holder.textView = convertView.findViewById(R.id.mes_text);
            holder.dateView = convertView.findViewById(R.id.mes_date);
            holder.seenView = convertView.findViewById(R.id.tvSeen);
            convertView.setTag(holder);
        }

        // Own messages hide the name; for others the profile name is used, and the name stored on
        // the message is the fallback.
        if (type == 0) {
            holder.nameView.setVisibility(View.GONE);
        } else {
            holder.nameView.setVisibility(View.VISIBLE);
            if (messageItem.profile != null) holder.nameView.setText(messageItem.profile.getName());
            else holder.nameView.setText(messageItem.name);
        }
        if (messageItem.profile != null) {
            String imageUrl = messageItem.profile.getImageUrl();
            if (imageUrl != null) {
                Glide.with(context).load(imageUrl).asBitmap().override(100, 100).into(holder.logo);
            } else {
                // Clearing cancels any Glide load still pending on a recycled view, so it cannot
                // later overwrite the icon.
                Glide.clear(holder.logo);
                holder.logo.setImageResource(R.drawable.ic_person_white_24dp);
            }
        } else {
            // Without a profile, others get the generic person icon. The user's own rows load
            // defaultPhoto when it is non-empty, else the same icon.
            if (!messageItem.email.equals(App.encodedEmail)) {
                holder.logo.setImageResource(R.drawable.ic_person_white_24dp);
            } else {
                if (defaultPhoto != null && !defaultPhoto.equals("")) {
                    Glide.with(context).load(defaultPhoto).asBitmap().override(100, 100).into(holder.logo);
                } else {
                    Glide.clear(holder.logo);
                    holder.logo.setImageResource(R.drawable.ic_person_white_24dp);
                }
            }
        }
        holder.textView.setText(messageItem.text);
        holder.dateView.setText(messageItem.date);

        // For example, with 10 rows only position 9 can show the marker, and only when it is the
        // user's own message and its notSeen flag has been cleared by a reader.
        if (position == getCount()-1 && !messageItem.notSeen && messageItem.email.equals(App.encodedEmail)) {
            holder.seenView.setVisibility(View.VISIBLE);
        } else holder.seenView.setVisibility(View.GONE);

        return convertView;
    }
}
