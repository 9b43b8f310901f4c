/*
 * Shows the user's chats for the current language in a ListView and opens ChatActivity when one is
 * tapped. newInstance puts the encoded e-mail in the arguments and onCreate reads it back.
 * onCreateView builds the list and the FAB helper, and onActivityCreated then gives the helper the
 * activity's FAB. onStart and onStop create and tear down the Firebase-backed adapter as a pair.
 */
package com.ixlenor.listok.ui.activity_main.chats;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.model.ShoppingList;
import com.ixlenor.listok.model.UserList;
import com.ixlenor.listok.ui.activity_chat.ChatActivity;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.utils.ui_elements.FabListHelper;

/**
 * Fragment that loads the user's chats from Firebase into a ListView
 */
public final class ChatsFragment extends Fragment {


    private String encodedEmail;
    private MainActivity mainActivity;
    public ChatsAdapter adapter;
    private ListView listView;
    /**
     * Fab help class
     */
    private FabListHelper listUiHelper;

    /**
     * Public static constructor that creates the fragment with the encoded e-mail in its arguments
     */
    public static ChatsFragment newInstance(String encodedEmail) {
        ChatsFragment chatsFragment = new ChatsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ENCODED_EMAIL", encodedEmail);
        chatsFragment.setArguments(bundle);

        return chatsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs once across configuration changes, which
        // is why the activity reference is fetched again in onActivityCreated.
        setRetainInstance(true);
        encodedEmail = getArguments().getString("ENCODED_EMAIL");
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();

        //setup our database reference
        Query listsRef = FirebaseDatabase.getInstance(App.database)
                .getReference("userChats")
                .child(encodedEmail)
                .child(App.language)
                .orderByChild("catName");

        // The query reads userChats/<email>/<language> ordered by catName. A new adapter is built
        // on every start because onStop cleans up the previous one. listView already exists here
        // because onCreateView runs before onStart.
        adapter = new ChatsAdapter(mainActivity, ShoppingList.class, listsRef);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the activity's options menu each time this fragment resumes.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onStop() {
        // Cleanup runs before super.onStop, on the adapter created by the matching onStart.
        adapter.cleanup();
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Depends on onCreateView having run first, because listUiHelper is created there and only
        // gets its FAB here.
        super.onActivityCreated(savedInstanceState);
        //retain a reference to the main Activity
        mainActivity = (MainActivity) getActivity();
        //bind the FAB to the list helper
        listUiHelper.fab = mainActivity.fab;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_categories_main, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ShoppingList chatData = adapter.getItem(position);
                final String listId = chatData.getListId();
                final String shopName = chatData.getShopName();
                // A UserList is rebuilt from the chat entry, with 0 and null for two fields and
                // the current language. It is passed to ChatActivity as an extra, together with
                // the list id and shop name.
                final UserList shoppingList = new UserList(chatData.getListName(),
                        chatData.getOwnerShop(),
                        chatData.getShopName(),
                        chatData.getOwnerEmail(),
                        0, null,
                        App.language);

                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("LIST_ID", listId);
                intent.putExtra("SHOP_NAME", shopName);
                intent.putExtra("SHOPPING_LIST", shoppingList);
                startActivity(intent);
            }
        });

        // The helper is attached to the list here, before it has a FAB; the FAB is assigned later
        // in onActivityCreated.
        listUiHelper = new FabListHelper(getActivity(), true);
        listUiHelper.attachTo(listView);

        return rootView;
    }


}
