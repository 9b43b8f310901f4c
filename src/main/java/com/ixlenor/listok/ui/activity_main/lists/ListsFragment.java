/*
 * Shows the user's shopping lists for the active shop in a drag-sort list and wires the main
 * activity's floating button to the add-list dialog. The fragment is retained and keeps its
 * inflated view across onCreateView calls. Each onStart calls loadLists, which creates a
 * Firebase-backed adapter on the first run and afterwards only swaps its query to the current
 * App.activeShop. The adapter's data-changed callback switches between the two empty-state cards
 * and the list, and tapping a row opens that list's screen. activeSort survives recreation through
 * saved state, and setActiveSort pushes it to both the adapter and the scroll helper.
 */
package com.ixlenor.listok.ui.activity_main.lists;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.github.stkent.amplify.tracking.Amplify;
import com.github.stkent.amplify.tracking.PromptViewEvent;
import com.github.stkent.amplify.tracking.interfaces.IEvent;
import com.github.stkent.amplify.tracking.interfaces.IEventListener;
import com.github.stkent.amplify.prompt.DefaultLayoutPromptView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.h6ah4i.android.materialshadowninepatch.MaterialShadowContainerView;
import com.mobeta.android.dslv.DragSortListView;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.Shop;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.ui.activity_active_list.ListActiveActivity;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.ui.activity_main.dialogs.AddListDialog;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.FeedbackEmail;
import com.ixlenor.listok.utils.adapter.FirebaseListAdapter;
import com.ixlenor.listok.utils.ui_elements.ListScrollHelper;
import com.ixlenor.listok.utils.ui_elements.ListTouchListener;

public final class ListsFragment extends Fragment {

    private MaterialShadowContainerView noListsCard;
    private MaterialShadowContainerView noSharedListsCard;

    ListsAdapter adapter;
    private ListScrollHelper listHelper;
    private DragSortListView listView;
    /**
     * Sort or drag level shared by the adapter's dragMode and the scroll helper; 0 on creation.
     */
    public int activeSort;

    /**
     * Cached so the retained fragment reuses the same view and list setup when onCreateView runs
     * again.
     */
    private View rootView;

    MainActivity activity;

    public static ListsFragment newInstance() {
        return new ListsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        activeSort = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the options menu each time the fragment resumes, so the menu matches this
        // screen.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be MainActivity; the fab, shop spinner and shop adapter all come from it.
        activity = (MainActivity) getActivity();

        if (savedInstanceState != null){
            activeSort = savedInstanceState.getInt("activeSort");
        }

        activity.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The selected shop supplies the name for the new list. adapter.getCount() becomes
                // the dialog's listsCount, so the adapter must already exist; it is created by
                // loadLists in onStart.
                int currentPosition = activity.shopSpinner.getSelectedItemPosition();
                Shop shop = activity.shopAdapter.getItem(currentPosition);

                AddListDialog.newInstance(shop.getShopName(), adapter.getCount(), App.user.isTaxEnable(), App.user.getTaxRate())
                        .show(getActivity().getFragmentManager(), "AddList_DialogFragment");
            }
        });

        // Stored in a static field of ListScrollHelper, so every helper shares this fab.
        ListScrollHelper.fab = activity.fab;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("activeSort", activeSort);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflation and listener setup happen only once; later calls return the cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_lists, container, false);

            noListsCard = (MaterialShadowContainerView) rootView.findViewById(R.id.infoNoLists);
            noSharedListsCard = (MaterialShadowContainerView) rootView.findViewById(R.id.infoNoListsShared);

            listView = (DragSortListView) rootView.findViewById(R.id.lvLists);
            listHelper = new ListScrollHelper(getActivity());
            // the helper follows both scrolling and touches on the list
            listHelper.touchListener = new ListTouchListener(listHelper, listView);
            listHelper.listView = listView;
            listHelper.listView.setOnScrollListener(listHelper);
            listHelper.listView.setOnTouchListener(listHelper.touchListener);
            listHelper.setActiveSort(activeSort);
        }

        // A retained adapter outlives its activity, so it is pointed at the current one on every
        // view creation.
        if (adapter != null) adapter.hostActivity = getActivity();

        // The rating prompt is set up only on a fresh start, not after a recreation with saved
        // state.
        if (savedInstanceState == null) {

            final MaterialShadowContainerView appiraterCard = (MaterialShadowContainerView) rootView.findViewById(R.id.appiraterCard);

            final DefaultLayoutPromptView promptView =
                    (DefaultLayoutPromptView) rootView.findViewById(R.id.prompt_view);

            final IEventListener promptListener =
                    new IEventListener() {
                        @Override
                        public void notifyEventTriggered(final IEvent promptEvent) {
                            if (promptEvent == PromptViewEvent.PROMPT_SHOWN) {
                                appiraterCard.setVisibility(View.VISIBLE);
                                // With no signed-in email, the literal "null" is passed; otherwise
                                // the encoded email is decoded for the feedback collector.
                                String email = "null";
                                if (App.encodedEmail != null) {
                                    email = AppUtils.decodeKey(App.encodedEmail);
                                }
                                FeedbackEmail feedbackEmail =
                                        new FeedbackEmail(email, "feedback@shopping.example");
                                Amplify.getSharedInstance().setCriticalFeedbackCollectors(feedbackEmail);
                            } else if (promptEvent == PromptViewEvent.PROMPT_DISMISSED) {
                                appiraterCard.setVisibility(View.GONE);
                            }
                        }

                    };

            promptView.addPromptEventListener(promptListener);

            // the prompt is shown when all tracking rules pass
            Amplify.getSharedInstance().promptIfReady(promptView);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lists reload on every start, so a change of App.activeShop while the fragment was
        // stopped is picked up.
        loadLists();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the cached view, detaching the adapter and cleaning it up let a new instance
        // rebuild both.
        rootView = null;
        if (adapter != null) {
            listView.setAdapter(null);
            adapter.cleanup();
            adapter = null;
        }
    }

    public void loadLists(){

        // Lists come back ordered by their position field, ascending. AddListDialog gives a new
        // list -(count + 1), for example -4 when 3 lists exist.
        Query query =
                FirebaseDatabase.getInstance(App.database)
                        .getReference("userLists")
                        .child(App.encodedEmail)
                        .child(App.activeShop)
                        .orderByChild("position");

        if (adapter == null){
            adapter = new ListsAdapter(getActivity(), UserList.class,
                    R.layout.item_lists, query);

            adapter.onDataChangedListener = new FirebaseListAdapter.OnDataChangedListener() {
                @Override
                public void onDataChanged(int size) {
                    // An empty result shows the shared-lists card for "shareShop" and the plain
                    // no-lists card otherwise; any rows hide both cards.
                    if (size == 0){
                        if (App.activeShop.equals("shareShop")) {
                            noSharedListsCard.setVisibility(View.VISIBLE);
                            noListsCard.setVisibility(View.GONE);
                        }
                        else {
                            noSharedListsCard.setVisibility(View.GONE);
                            noListsCard.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        noSharedListsCard.setVisibility(View.GONE);
                        noListsCard.setVisibility(View.GONE);
                    }
                }
            };

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only clicks from the lists view open a list.
                    switch (parent.getId()) {
                        case R.id.lvLists:
                            // Resets the sort or drag level to 0 before leaving the screen.
                            setActiveSort(0);
                            String listId = adapter.getKey(position);
                            UserList list = (UserList) adapter.getItem(position);
                            // The shop name comes from the current spinner selection, not from the
                            // list.
                            String shopName = ((Shop) activity.shopSpinner.getSelectedItem()).getShopName();

                            Intent intentListActive = new Intent(getActivity(), ListActiveActivity.class);
                            intentListActive.putExtra("LIST_ID", listId);
                            intentListActive.putExtra("SHOP_NAME", shopName);
                            intentListActive.putExtra("SHOPPING_LIST", list);
                            startActivity(intentListActive);
                            activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                            break;
                    }
                }
            });
        }

        else  adapter.setQuery(query);

        // Refreshes the rows after either a new adapter or a swapped query.
        adapter.notifyDataSetChanged();
    }

    /**
     * Applies a level to the adapter's dragMode and to the scroll helper together; the adapter is
     * dereferenced, so this only works after loadLists has run.
     */
    public void setActiveSort(int level) {
        activeSort = level;
        adapter.dragMode = level;
        adapter.notifyDataSetChanged();
        listHelper.setActiveSort(level);
    }
}
