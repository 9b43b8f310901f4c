/*
 * Shows the user's product catalogue as a sortable, searchable list with a side index, and lets
 * the user select rows to delete them or move them to another category. The fragment is retained
 * across activity re-creation, so onStart creates the adapter and the FirebaseItemsLoader only
 * once and afterwards reattaches them to the new activity and views. The loader reports changes to
 * ItemsCallback, which rebuilds items, and filterItems does the same for a search query. Selected
 * rows live in adapter.items, which drives the bottom action bar. Edits are written straight to
 * the database under userItems, keyed by email and language.
 */
package com.ixlenor.listok.ui.activity_main.products;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.h6ah4i.android.materialshadowninepatch.MaterialShadowContainerView;
import com.ixlenor.listok.App;
import com.ixlenor.listok.R;
import com.ixlenor.listok.image_service.ImageDeleteService;
import com.ixlenor.listok.model.Category;
import com.ixlenor.listok.model.Product;
import com.ixlenor.listok.ui.activity_active_list.ActiveListSync;
import com.ixlenor.listok.ui.activity_active_list.FirebaseItemsLoader;
import com.ixlenor.listok.ui.activity_active_list.dialogs.CategorySpinnerAdapter;
import com.ixlenor.listok.ui.activity_active_list.items2.ListRow;
import com.ixlenor.listok.ui.activity_active_list.items2.ParcelableProductRow;
import com.ixlenor.listok.ui.activity_main.MainActivity;
import com.ixlenor.listok.utils.AppUtils;
import com.ixlenor.listok.utils.comparator.CatNameByIdComparator;
import com.ixlenor.listok.utils.comparator.CatNameComparator;
import com.ixlenor.listok.utils.comparator.NameComparator;
import com.ixlenor.listok.utils.h.BaseListActivity;
import com.ixlenor.listok.utils.h.FastScroller;
import com.ixlenor.listok.utils.ui_elements.FabListHelper;
import com.ixlenor.listok.utils.ui_elements.my_bottom_layout.MyBottomLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ProductsFragment extends BaseListActivity {
	/**
	 * A value of 0 sorts by name with an alphabet index, and any other value sorts by category. It
	 * is reread from shared preferences on every start.
	 */
	public int sortType;
	public FirebaseItemsLoader itemsLoader;
	public ProductListAdapter adapter;
	/**
	 * Holds the rows currently shown. ItemsCallback and filterItems clear and refill it, and it is
	 * handed to the adapter when the adapter is created.
	 */
	public ArrayList<ListRow> items;
	/**
	 * Holds the list's scroll state in a field rather than in the bundle. This works because the
	 * instance is retained. onStart restores it after the adapter is attached.
	 */
	Parcelable listState;
	MainActivity mainActivity;
	public MaterialShadowContainerView emptyView;
	public ListView listView;
	private String encodedEmail;
	FastScroller fastScroller;
	private LinearLayout sideIndexLayout;
	ProgressDialog progressDialog;
	private MyBottomLayout bottomLayout;
	private ImageView deleteButton, changeCategoryButton;
	private FabListHelper listHelper;

	/**
	 * The email goes into the arguments bundle so that onCreate can read it back, including after
	 * the system re-creates the fragment.
	 */
	public static ProductsFragment newInstance(String encodedEmail) {
		final ProductsFragment f = new ProductsFragment();
		final Bundle b = new Bundle();
		b.putString("ENCODED_EMAIL", encodedEmail);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		listState = listView.onSaveInstanceState();
		// Saving layoutAllowed lets onCreateView restore it on the new FabListHelper, which starts
		// fresh with every view.
		outState.putBoolean("isLayoutAllowed", listHelper.layoutAllowed);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps items, adapter and itemsLoader across configuration
		// changes. As a result, onCreate runs once, and onStart must cope with those objects
		// already existing.
		this.setRetainInstance(true);

		encodedEmail = getArguments().getString("ENCODED_EMAIL");
		items = new ArrayList<>();
		progressDialog = new ProgressDialog(getActivity());
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The image-name map is loaded once and shared through App, and onPause writes it back to
		// storage.
		if (App.imageNames == null) {
			App.imageNames = AppUtils.loadImageMap(getActivity(), App.encodedEmail, App.language);
		}
		mainActivity = (MainActivity) getActivity();

		mainActivity.fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				AddProductDialog.newInstance().show(getActivity().getFragmentManager(), "AddUserItem_DialogFragment");
			}
		});
		// listHelper is created in onCreateView, which runs before onActivityCreated, so it
		// already exists here.
		listHelper.fab = mainActivity.fab;
	}

	@Override
	public void onPause() {
		// Collapsing the search view means the next onDataChanged lists all products instead of
		// reapplying the old query.
		if (mainActivity.searchView != null) mainActivity.searchView.setIconified(true);
		AppUtils.saveImageMap(getActivity(), App.encodedEmail, App.language, App.imageNames);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Releases the loader, then clears the adapter and drops its references to this fragment,
		// the activity and the inflater. It unregisters the adapter's broadcast receiver through
		// the adapter's own context and shuts down the adapter's loader.
		itemsLoader.release();
		adapter.clear();
		adapter.fragment = null;
		adapter.activity = null;
		adapter.inflater = null;
		LocalBroadcastManager.getInstance(adapter.getContext()).unregisterReceiver(adapter.clearCacheReceiver);
		adapter.loader.shutdown();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// fastScroller is created anew in each onCreateView, so it is released together with the
		// view. So is the progress dialog's window, which belongs to this view's activity.
		fastScroller.release();
		progressDialog.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_products, container, false);
		emptyView = (MaterialShadowContainerView) v.findViewById(R.id.favInfoLayoutOwn);
		listView = (ListView) v.findViewById(R.id.list);
		bottomLayout = (MyBottomLayout) v.findViewById(R.id.bottomLayout);
		deleteButton = (ImageView) v.findViewById(R.id.deleteBtn);
		changeCategoryButton = (ImageView) v.findViewById(R.id.changeCatBtn);
		sideIndexLayout = (LinearLayout) v.findViewById(R.id.sideIndex);


		// A new helper is made with each view. Its layoutAllowed flag is restored below from the
		// saved state, if there is one.
		listHelper = new FabListHelper(getActivity(), true);
		listHelper.attachTo(listView);
		listHelper.bottomLayout = bottomLayout;


		// The fast scroller is given this fragment, whose getMode, getItems and getIndexContainer
		// expose the sort type, the shown rows and the index container.
		fastScroller = new FastScroller(this, getActivity());
		v.setOnTouchListener(fastScroller);

		if (savedInstanceState != null) {
			listHelper.layoutAllowed = savedInstanceState.getBoolean("isLayoutAllowed");
		}

		return v;
	}


	@Override
	public void onStart() {
		super.onStart();
		// The progress dialog is shown until the first load is done, and ItemsCallback.onSync
		// cancels it. It is made for this start's activity, since the fragment outlives it. On a
		// later start the index sections are rebuilt from data already held.
		if (itemsLoader == null || !itemsLoader.ready) {
			progressDialog.dismiss();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.progress_dialog_loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		} else {
			if (sortType == 0) fastScroller.buildAlphabetSections();
			else fastScroller.buildCategorySections();
		}

		// The index container's height is known only after layout. It is therefore read in a
		// listener that removes itself on its first call, and stored as the fast scroller's
		// scrollRange.
		ViewTreeObserver vto = sideIndexLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override public void onGlobalLayout() {
						sideIndexLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						int height = sideIndexLayout.getHeight();
						fastScroller.scrollRange = height;
					}
				});

		// The preferences file is named by the user's encoded email, so each account keeps its own
		// sort type. The default of 0 means sorting by name.
		sortType = getActivity().getSharedPreferences(App.encodedEmail, Context.MODE_PRIVATE).getInt("sortType", 0);
		// On later starts the retained adapter is kept and only pointed at the new activity.
		if (adapter == null) {
			adapter = new ProductListAdapter(getActivity(), this, items);
		} else {
			adapter.activity = (MainActivity) getActivity();
		}

		// Before the first load, or with nothing selected, the bottom bar is hidden once after the
		// first layout pass. This call uses hide(false), whereas the other calls use hide(true).
		if (itemsLoader == null || adapter.items.size() == 0) {
			bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					bottomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					bottomLayout.hide(false);
				}
			});

		}

		listView.setAdapter(adapter);
		if (listState != null) listView.onRestoreInstanceState(listState);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// adapter.items holds the selected rows. A click removes the row if it is already
				// marked selected and adds it otherwise, then the bottom bar and the list are
				// refreshed.
				ParcelableProductRow item = (ParcelableProductRow) adapter.getItem(position);
				if (item.selected) adapter.items.remove(item);
				else adapter.items.add(item);
				updateBottomLayout();
				adapter.notifyDataSetChanged();
			}
		});

		// A long click toggles the favorite flag of the product
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final Product item = ((ParcelableProductRow) adapter.getItem(position)).product;
				// Writes the negated flag to the product's favorite field in the database; nothing
				// in the local list is changed here. Returning true consumes the long press, so
				// the item click does not also toggle the selection.
				DatabaseReference dbRef = FirebaseDatabase.getInstance(App.database).getReference("userItems").child(App.encodedEmail).child(App.language).child(item
						.key).child("favorite");
				dbRef.setValue(!item.isFavorite());
				return true;
			}
		});


		changeCategoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ArrayList<Category> categoryList = new ArrayList<>();
				// Each category is given its map key as its key field, because that key is what
				// gets written into the products' catId.
				for (Map.Entry<String, Category> catEntry : itemsLoader.categoriesByKey.entrySet()) {
					String key = catEntry.getKey();
					Category category = catEntry.getValue();
					category.key = key;
					categoryList.add(category);
				}
				Collections.sort(categoryList, new CatNameComparator());
				Category noCategory = new Category(getString(R.string.no_category_str), ContextCompat.getColor
						(getActivity
								(), R
								.color.no_category), new HashMap<String, Object>());
				// The no-category entry with key "0" is appended after sorting, so it always sits
				// at the end of the spinner.
				noCategory.key = "0";
				categoryList.add(noCategory);

				final CategorySpinnerAdapter spinnerAdapter = new CategorySpinnerAdapter(getActivity(), categoryList);

				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_category,
						null);
				TextView tvMsg = (TextView) dialogView.findViewById(R.id.tvMessage);
				tvMsg.setText(getString(R.string.ask_change_category));
				final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner);
				spinner.setAdapter(spinnerAdapter);
				builder.setView(dialogView);
				builder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The spinner position indexes categoryList directly, because the spinner
						// adapter was built from that same list.
						int pos = spinner.getSelectedItemPosition();
						Category chosenCategory = categoryList.get(pos);


						Map<String, Object> updates = new HashMap<>();
						final FirebaseDatabase database = FirebaseDatabase.getInstance(App.database);

						DatabaseReference userItemsRef = database.getReference("userItems").child(App.encodedEmail).child(App.language);
						// One multi-path update sets catId on every selected product. For example,
						// selected keys a and b give the entries a/catId and b/catId, both set to
						// the chosen key.
						int size = getItemCount();
						for (int i = 0; i < size; i++) {
							updates.put(adapter.items.get(i).getKey() + "/catId", chosenCategory.key);
						}

						// The selection is cleared and the bar hidden before the write is sent.
						adapter.items.clear();
						bottomLayout.hide(true);
						listHelper.layoutAllowed = false;
						userItemsRef.updateChildren(updates);
						itemsLoader.delay = 0;
					}
				});
				builder.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});

				builder.show();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_remove_items, null);
				TextView tvMsg = (TextView) dialogView.findViewById(R.id.tvMessage);
				tvMsg.setText(getString(R.string.ask_delete_items));
				builder.setView(dialogView);
				builder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						DatabaseReference dbRef = FirebaseDatabase.getInstance(App.database).getReference();
						final Map<String, Object> updates = new HashMap<>();
						// For each selected product, a null value under both userItems and pImages
						// removes that node, all in one updateChildren call. The product's stored
						// image name, if it has one, is collected for the delete service.
						final int size = getItemCount();

						ArrayList<String> imgNames = new ArrayList<>();

						for (int i = 0; i < size; i++) {
							updates.put("userItems/" + encodedEmail + "/" + App.language + "/" + adapter.items
									.get(i).getKey(), null);
							updates.put("pImages/" + encodedEmail + "/" + App.language + "/" + adapter.items
									.get(i).getKey(), null);
							if (App.imageNames.get(adapter.items.get(i).getKey()) != null) {
								imgNames.add(App.imageNames.get(adapter.items.get(i).getKey()));
							}
						}

						// Delete images through a service

						Intent intent = new Intent(getActivity(), ImageDeleteService.class);
						intent.putStringArrayListExtra("IMG_NAMES_LIST", imgNames);
						intent.putExtra("ENCODED_EMAIL", App.encodedEmail);
						intent.putExtra("lang", App.language);
						getActivity().startService(intent);

						adapter.items.clear();
						bottomLayout.hide(true);
						listHelper.layoutAllowed = false;
						dbRef.updateChildren(updates);
						itemsLoader.delay = 0;
					}
				});
				builder.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				builder.show();
			}
		});

		// The loader is created only once for the retained fragment. It gets queries for items
		// ordered by name and categories ordered by catName, plus the user node and the image
		// records, and ItemsCallback is set as its callback.
		if (itemsLoader == null) {
			FirebaseDatabase database = FirebaseDatabase.getInstance(App.database);
			DatabaseReference catRef = database.getReference("userCategories").child(encodedEmail).child(App.language);
			Query itemsQuery = database.getReference("userItems").child(encodedEmail).child(App.language).orderByChild("name");
			Query catByNameQuery = catRef.orderByChild("catName");
			DatabaseReference userRef = database.getReference("users").child(encodedEmail);
			DatabaseReference imageRef = database.getReference("pImages").child(App.encodedEmail).child(App.language);

			itemsLoader = new FirebaseItemsLoader(getActivity(), itemsQuery, catByNameQuery, userRef, imageRef,
					App.encodedEmail, App.language, adapter);
			itemsLoader.callback = new ItemsCallback(this);
		}
	}

	/**
	 * Rebuilds items from the loader's products. It keeps only those whose lowercase name words
	 * pass AppUtils.matchesPrefixes against the lowercase query words and that pass the favorites
	 * filter. For example, the query "Red App" becomes the prefixes red and app, and the product
	 * "Red Apple Juice" is split into red, apple and juice before the check. Sorting, colouring
	 * and the index rebuild follow the same steps as ItemsCallback.onDataChanged.
	 */
	public void filterItems(String stringToFilter) {
		items.clear();

		String[] prefixes = stringToFilter.toLowerCase().split(" ");
		String[] parts;
		ArrayList<Product> products = itemsLoader.getItems();

		if (sortType == 0) {
			Collections.sort(products, new NameComparator());
		} else {
			Collections.sort(products, new CatNameByIdComparator(itemsLoader.categoriesByKey));
		}

		int size = products.size();
		int catColorVal;
		for (int j = 0; j < size; j++) {
			String catId = products.get(j).getCatId();
			String productName = products.get(j).getName().toLowerCase();
			parts = productName.split(" ");
			Product p = products.get(j);
			if (AppUtils.matchesPrefixes(parts, prefixes) && (!mainActivity.favoriteActive || p.isFavorite())) {
				catColorVal = ContextCompat.getColor(getActivity(), R.color.no_category);
				if (itemsLoader.getCategory(catId) != null)
					catColorVal = itemsLoader.getCategory(catId).getCatColor();
				items.add(new ParcelableProductRow(p, catColorVal));
			}
		}


		adapter.notifyDataSetChanged();
		if (sortType == 0) fastScroller.buildAlphabetSections();
		else fastScroller.buildCategorySections();
		// Passing true keeps the list visible even when a search finds nothing, so the favorites
		// empty view is never shown for a search.
		updateEmptyState(true);
	}

	@Override
	public LinearLayout getIndexContainer() {
		return sideIndexLayout;
	}

	/**
	 * Changing the field alone does not re-sort the rows on screen, so the loader is asked to
	 * notify its callback.
	 */
	public void setSortType(int sortType) {
		this.sortType = sortType;
		itemsLoader.notifyCallback();
	}

	@Override
	public int getMode() {
		return sortType;
	}

	@Override
	public ActiveListSync getCategoryStore() {
		return itemsLoader;
	}

	@Override
	public ArrayList<ListRow> getItems() {
		// A new list is returned, so callers cannot change items through it. The row objects
		// themselves are shared.
		ArrayList<ListRow> res = new ArrayList<>();
		res.addAll(items);
		return res;
	}


	@Override
	public ListView getListView() {
		return listView;
	}

	/**
	 * Counts the selected rows in adapter.items, not the rows shown.
	 */
	public int getItemCount() {
		return adapter.items.size();
	}

	/**
	 * The empty view appears only when the favorites filter is on, no row is shown and the call
	 * does not come from a search. Every other case shows the list.
	 */
	void updateEmptyState(boolean isInitialCatsEvent) {
		if (mainActivity.favoriteActive && items.size() == 0 && !isInitialCatsEvent) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Any selection shows the bar, raises the fab above it and lets the list helper lay it out. An
	 * empty selection hides the bar again and disallows layout.
	 */
	public void updateBottomLayout() {
		if (getItemCount() > 0) {
			mainActivity.fab.setBottomVisible(true);
			bottomLayout.show(true);
			listHelper.layoutAllowed = true;
		} else {
			bottomLayout.hide(true);
			listHelper.layoutAllowed = false;
		}
	}
}
