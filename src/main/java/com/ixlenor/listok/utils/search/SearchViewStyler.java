/*
 * Collects style choices through chained with methods that only record resource ids or flags.
 * applyTo then finds the support SearchView's inner views by id and applies each recorded choice.
 * A zero field, or Integer.MIN_VALUE for inputType, means unset and is skipped. Choices made after
 * applyTo take effect only on the next applyTo call.
 */
package com.ixlenor.listok.utils.search;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlenor.listok.R;

public final class SearchViewStyler {
    
    protected Resources resources;
    protected int plateBackground = 0;
    protected int magnifierIcon = 0;
    protected boolean hintWithIcon = false;
    protected boolean showSearchButton = false;
    protected int voiceIcon = 0;
    protected int textColor = 0;
    protected int hintColor = 0;
    protected String hintText = "";
    protected int hintResId = 0;
    /**
     * MIN_VALUE marks unset because 0 is itself a valid input type (TYPE_NULL).
     */
    protected int inputType = Integer.MIN_VALUE;
    protected int closeIcon = 0;
    protected TextView.OnEditorActionListener editorActionListener;

    public final SearchViewStyler withPlateBackground() {
        this.plateBackground = R.drawable.bg_search_view;
        return this;
    }
    /**
     * Also routes the icon onto the collapsed search button and keeps the magnifier out of the
     * hint.
     */
    public final SearchViewStyler withMagnifierIcon() {
        this.magnifierIcon = R.drawable.ic_search_svg;
        this.hintWithIcon = false;
        this.showSearchButton = true;
        return this;
    }
    public final SearchViewStyler withVoiceIcon() {
        this.voiceIcon = R.drawable.ic_mic_black_24dp;
        return this;
    }
    public final SearchViewStyler withTextColor() {
        this.textColor = R.color.black;
        return this;
    }
    public final SearchViewStyler withHintColor() {
        this.hintColor = R.color.grey;
        return this;
    }
    public final SearchViewStyler withHintText() {
        this.hintResId = R.string.search_hint;
        return this;
    }
    public final SearchViewStyler withInputTypeNoSuggestions() {
        // The no-suggestions flag turns off keyboard word suggestions for plain text entry.
        this.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        return this;
    }
    public final SearchViewStyler withCloseIcon() {
        this.closeIcon = R.drawable.ic_close_svg;
        return this;
    }

    public final void applyTo(final SearchView searchView) {
        // A null view makes this a no-op.
        if (searchView == null) {
            return;
        }
        // Kept so the hint resource can be resolved to a string further down.
        this.resources = searchView.getContext().getResources();
        if (this.plateBackground != 0) {
            // Plate and submit area get the same background, so they appear as one strip.
            searchView.findViewById(R.id.search_plate).setBackgroundResource(this.plateBackground);
            searchView.findViewById(R.id.submit_area).setBackgroundResource(this.plateBackground);
        }
        if (this.voiceIcon != 0) {
            ((ImageView) searchView.findViewById(R.id.search_voice_btn)).setImageResource(this.voiceIcon);
        }
        if (this.closeIcon != 0) {
            ((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(closeIcon);
        }
        // This is the editable text field; text color, hint, input type and the editor listener
        // are all set on it.
        TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);
        if (this.textColor != 0) {
            searchText.setTextColor(ContextCompat.getColor(searchView.getContext(), this.textColor));
        }
        if (this.hintColor != 0) {
            searchText.setHintTextColor(ContextCompat.getColor(searchView.getContext(), this.hintColor));
        }
        // A hint resource shows as plain text; with the icon in the hint it is replaced below.
        if (this.hintResId != 0) {
            searchText.setHint(this.hintResId);
        }
        // Every value other than Integer.MIN_VALUE passes, so any configured type is applied.
        if (this.inputType > Integer.MIN_VALUE) {
            searchText.setInputType(this.inputType);
        }

        if (this.magnifierIcon != 0) {
            ImageView magIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
            if (this.hintWithIcon) {
                Drawable drawable = ContextCompat.getDrawable(searchView.getContext(), this.magnifierIcon);
                // The icon is sized from the field's text size in pixels, e.g. 16 px text gives a
                // 20 px square.
                int size = (int) (searchText.getTextSize() * 1.25f);
                drawable.setBounds(0, 0, size, size);
                if (this.hintResId != 0) {
                    // Without a hint resource, hintText keeps its empty default and the hint shows
                    // only the icon.
                    this.hintText = this.resources.getString(this.hintResId);
                }
                SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
                ssb.append(this.hintText);
                ImageSpan imageSpan = new ImageSpan(drawable);
                // The span covers the middle of the three spaces, leaving one space on each side
                // of the icon before the hint text.
                ssb.setSpan(imageSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                searchText.setHint(ssb);
                // Zero-size layout params hide the standalone magnifier, since the icon now sits
                // inside the hint.
                magIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            }
            if (this.showSearchButton) {
                ((ImageView) searchView.findViewById(R.id.search_button)).setImageResource(this.magnifierIcon);
            }
        }

        // Without a listener, any listener already on the field is left in place.
        if (this.editorActionListener != null) {
            searchText.setOnEditorActionListener(this.editorActionListener);
        }
    }
}
