/*
 * Preference row drawn from a custom layout whose icon view shows a drawable kept by the
 * preference itself. It starts with the dark-theme icon, and setIcon swaps the icon and asks for a
 * redraw, which binds the row again through onBindView.
 */
package com.ixlenor.listok.utils.ui_elements.icon_preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixlenor.listok.R;

public class IconPreferenceScreen extends Preference {
    private Drawable icon;

    public IconPreferenceScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.preference_icon);
        icon = ContextCompat.getDrawable(context, R.drawable.ic_theme_dark);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        // Binding is skipped when the layout has no view with this id or no icon is held, so the
        // layout's own image stays.
        if (iconView != null && icon != null) {
            iconView.setImageDrawable(icon);
        }
    }


    @Override
    public void setIcon(Drawable newIcon) {
        // A redraw is requested only on a real change: passing the same instance or an equal
        // drawable does nothing, and clearing an icon that is already null does nothing.
        if ((newIcon == null && icon != null)
                || (newIcon != null && !newIcon.equals(icon))) {
            icon = newIcon;
            notifyChanged();
        }
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }
}
