/*
 * Hosts the list of the user's categories on the main screen and connects the activity's floating
 * button to the add-category dialog. The list and touch helper are built in onCreateView, and the
 * button is wired in onActivityCreated. Each onStart attaches a fresh CategoriesAdapter on a query
 * ordered by catName, and onStop cleans that adapter up. AddCategoryDialogFragment reads the
 * public adapter to size its starting sort value, so the add dialog relies on onStart having run.
 */
package com.ixlenor.listok.ui.activity_main.b;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Category;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.utils.ui_elements.FabListHelper;

public final class CategoriesFragment extends Fragment {

    String encodedEmail;
    private ListView listView;
    private FabListHelper touchHelper;
    private MainActivity activity;
    /**
     * Public so AddCategoryDialogFragment can count its rows; null until the first onStart.
     */
    public CategoriesAdapter adapter;

    public static CategoriesFragment newInstance(String encodedEmail) {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle args = new Bundle();
        args.putString("ENCODED_EMAIL", encodedEmail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tell the framework to try to keep this fragment around
        // during a configuration change
        setRetainInstance(true);

        encodedEmail = getArguments().getString("ENCODED_EMAIL");
        // Refreshed in onActivityCreated, because a retained fragment outlives the activity it was
        // created with.
        activity = (MainActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        final Query categoriesQuery = FirebaseDatabase.getInstance(App.database)
                .getReference("userCategories").child(encodedEmail).child(App.language).orderByChild("catName");
        // A new adapter on every start pairs with cleanup() on that same adapter in onStop.
        adapter = new CategoriesAdapter(activity, Category.class, categoriesQuery, encodedEmail, this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onStop() {
        adapter.cleanup();
        super.onStop();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Asks the activity to rebuild its options menu each time this screen resumes.
            getActivity().invalidateOptionsMenu();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            activity = (MainActivity) getActivity();
            // The click handler checks getActivity() at click time and does nothing once the
            // fragment is detached.
            activity.fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        AddCategoryDialogFragment addDialogFragment = AddCategoryDialogFragment
                                .newInstance(encodedEmail);
                        addDialogFragment.show(getActivity().getFragmentManager(), "AddCategory_DialogFragment");
                    }
                }
            });
            // touchHelper exists by this point because onCreateView runs before onActivityCreated.
            touchHelper.fab = activity.fab;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_categories_main, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView);

        touchHelper = new FabListHelper(getActivity(), true);
        touchHelper.attachTo(listView);

        return rootView;
    }
}
