/*
 * Builds one intro slide. newInstance packs the title, description, image resource and background
 * colour into the arguments, onCreate copies them into fields, and onCreateView shows them in the
 * inflated layout. The colour reaches AppIntro through getDefaultBackgroundColor, and
 * setBackgroundColor repaints the container view while colours blend between slides.
 * onSaveInstanceState writes the same four keys, so onCreateView can reload them from a saved
 * state.
 */
package com.ixlenor.listok.ui.app_intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.ixlenor.listok.R;

public final class SlideFragment extends Fragment implements ISlideBackgroundColorHolder {

    // Put in the bundle
    CharSequence title;
    CharSequence description;
    int imageResId;
    int backgroundColor;

    View backgroundContainer;

    /**
     * The keys used here must match the ones read back in onCreate and written in
     * onSaveInstanceState.
     */
    public static SlideFragment newInstance(CharSequence title, CharSequence description, int imgResId, int bgColor) {
        SlideFragment slide = new SlideFragment();
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("description", description);
        args.putInt("imgResId", imgResId);
        args.putInt("bgColor", bgColor);
        slide.setArguments(args);
        return slide;
    }

    @Override
    public final void onSaveInstanceState(Bundle out) {
        out.putCharSequence("title", title);
        out.putCharSequence("description", description);
        out.putInt("imgResId", imageResId);
        out.putInt("bgColor", backgroundColor);
        super.onSaveInstanceState(out);
    }

    @Override
    public final void onCreate(Bundle savedInstance){
        // Retained across configuration changes, so the same instance and its fields carry over a
        // rotation.
        setRetainInstance(true);
        super.onCreate(savedInstance);

        if (getArguments() != null) {
            // toString keeps only the plain text, so any styling in the resource text passed to
            // newInstance is dropped.
            title = getArguments().getCharSequence("title").toString();
            description = getArguments().getCharSequence("description").toString();
            imageResId = getArguments().getInt("imgResId");
            backgroundColor = getArguments().getInt("bgColor");
        }

    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A saved state, when present, overrides the values onCreate took from the arguments.
        if (savedInstanceState != null) {
            title = savedInstanceState.getCharSequence("title").toString();
            description = savedInstanceState.getCharSequence("description").toString();
            imageResId = savedInstanceState.getInt("imgResId");
            backgroundColor = savedInstanceState.getInt("bgColor");
        }

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_app_intro, container, false);
        // Kept so that setBackgroundColor can repaint it; before this view exists, that call does
        // nothing.
        backgroundContainer = v.findViewById(R.id.changeColorContainer);
        TextView t_title = v.findViewById(R.id.title);
        TextView t_description = v.findViewById(R.id.description);
        ImageView img = v.findViewById(R.id.image);

        t_title.setText(title);
        t_description.setText(description);
        img.setImageResource(imageResId);

        return v;
    }

    @Override
    public final int getDefaultBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public final void setBackgroundColor(int backgroundColor) {
        if (backgroundContainer != null) {
            backgroundContainer.setBackgroundColor(backgroundColor);
        }
    }
}
