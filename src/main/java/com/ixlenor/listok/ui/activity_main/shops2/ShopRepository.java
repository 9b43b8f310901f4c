/*
 * Keeps an ordered in-memory copy of the shops under a database query and tells one listener when
 * it changes. The constructor attaches a child listener, which inserts, replaces, moves and
 * deletes entries in shops by key. It also attaches a value listener that calls
 * notifyShopsChanged. The getters return new lists built from shops, with the entry keyed
 * "shareShop" handled separately. detach nulls shops, listener and currentShop and removes both
 * database listeners, so the getters can no longer be used after it.
 */
package com.ixlenor.listok.ui.activity_main.shops2;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.model.Shop;

import java.util.ArrayList;
import java.util.Iterator;

public final class ShopRepository {
	/**
	 * Ordered like the query's children; each entry's key is taken from its snapshot reference.
	 */
	ArrayList<Shop> shops;
	public ArrayList<String> shopNames;
	/**
	 * Optional; notifyShopsChanged does nothing while it is null.
	 */
	public OnShopsChangedListener listener;
	private Query reference;
	/**
	 * Scratch slot holding the last shop parsed by the child listener.
	 */
	Shop currentShop;

	/**
	 * Firebase delivers a change's value event after its child events, so the listener is told
	 * only once shops has already been updated.
	 */
	ValueEventListener valueListener = new ValueEventListener() {
		@Override
		public final void onDataChange(DataSnapshot snapshot) {
			ShopRepository.this.notifyShopsChanged();
		}

		@Override
		public final void onCancelled(DatabaseError error) {
		}
	};

	com.google.firebase.database.ChildEventListener childListener = new com.google.firebase.database.ChildEventListener() {
		@Override
		public final void onChildAdded(DataSnapshot snapshot, String previousKey) {
			// previousKey is the key of the preceding shop, and null means insert at the front. If
			// that shop is at index 2, the new one goes to 3. shopNames is only appended to, so it
			// follows arrival order.
			int index = previousKey != null ? ShopRepository.this.indexOfShop(previousKey) + 1 : 0;
			ShopRepository.this.currentShop = snapshot.getValue(Shop.class);
			ShopRepository.this.currentShop.key = snapshot.getRef().getKey();
			ShopRepository.this.shops.add(index, ShopRepository.this.currentShop);
			ShopRepository.this.shopNames.add(ShopRepository.this.currentShop.getShopName());
		}

		@Override
		public final void onChildChanged(DataSnapshot snapshot, String previousChildName) {
			int index = ShopRepository.this.indexOfShop(snapshot.getRef().getKey());
			ShopRepository.this.currentShop = snapshot.getValue(Shop.class);
			ShopRepository.this.currentShop.key = snapshot.getRef().getKey();
			ShopRepository.this.shops.set(index, ShopRepository.this.currentShop);
		}

		@Override
		public final void onChildRemoved(DataSnapshot snapshot) {
			ShopRepository.this.shops.remove(ShopRepository.this.indexOfShop(snapshot.getRef().getKey()));
		}

		@Override
		public final void onCancelled(DatabaseError error) {
		}

		@Override
		public final void onChildMoved(DataSnapshot snapshot, String previousKey) {
			// The shop is removed before newIndex is found, so previousKey is looked up in the
			// list without it: moving C after A in [A, B, C] gives [A, C, B].
			int oldIndex = ShopRepository.this.indexOfShop(snapshot.getRef().getKey());
			ShopRepository.this.currentShop = snapshot.getValue(Shop.class);
			ShopRepository.this.currentShop.key = snapshot.getRef().getKey();
			ShopRepository.this.shops.remove(oldIndex);
			int newIndex = previousKey == null ? 0 : ShopRepository.this.indexOfShop(previousKey) + 1;
			ShopRepository.this.shops.add(newIndex, ShopRepository.this.currentShop);
		}
	};


	public interface OnShopsChangedListener {
		void onDataChanged();
	}

	public ShopRepository(Query query) {
		this.reference = query;
		this.shops = new ArrayList<>();
		this.shopNames = new ArrayList<>();
		this.reference.addChildEventListener(this.childListener);
		this.reference.addValueEventListener(this.valueListener);
	}

	public final void detach() {
		this.shops = null;
		this.listener = null;
		this.currentShop = null;
		this.reference.removeEventListener(this.childListener);
		this.reference.removeEventListener(this.valueListener);
	}

	/**
	 * Linear scan by key; returns the position, or -1 when no shop has that key.
	 */
	public final int indexOfShop(String key) {
		Iterator<Shop> it = this.shops.iterator();
		int i = 0;
		while (it.hasNext()) {
			if (it.next().key.equals(key)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Same scan as indexOfShop, but returns the shop itself or null.
	 */
	private Shop findShop(String key) {
		for (Shop shop : this.shops) {
			if (shop.key.equals(key)) {
				return shop;
			}
		}
		return null;
	}

	public final void notifyShopsChanged() {
		if (this.listener != null) {
			this.listener.onDataChanged();
		}
	}

	/**
	 * The copy keeps the order of shops, so the index found in shops is also valid for the copy.
	 */
	public final ArrayList<Shop> getShopsWithoutShared() {
		ArrayList<Shop> shopsCopy = new ArrayList<>();
		shopsCopy.addAll(this.shops);
		int sharedIndex = indexOfShop("shareShop");
		if (sharedIndex != -1) {
			shopsCopy.remove(sharedIndex);
		}
		return shopsCopy;
	}

	/**
	 * For example, [A, shareShop, B] becomes [A, B, shareShop]; shops itself is left unchanged.
	 */
	public final ArrayList<Shop> getShopsSharedLast() {
		ArrayList<Shop> shopsCopy = new ArrayList<>();
		shopsCopy.addAll(this.shops);
		Shop sharedShop = findShop("shareShop");
		if (sharedShop != null) {
			shopsCopy.remove(sharedShop);
			shopsCopy.add(sharedShop);
		}
		return shopsCopy;
	}

	/**
	 * Returns default shops in list order, then the "shareShop" entry if there is one. A shop
	 * marked default is taken by the first branch even when its key is "shareShop".
	 */
	public final ArrayList<Shop> getDefaultShops() {
		ArrayList<Shop> defaultShops = new ArrayList<>();
		boolean hasDefault = false;
		int size = this.shops.size();
		Shop sharedShop = null;
		for (int i = 0; i < size; i++) {
			if (this.shops.get(i).isDefShop()) {
				defaultShops.add(this.shops.get(i));
				hasDefault = true;
			} else if (this.shops.get(i).key.equals("shareShop")) {
				sharedShop = this.shops.get(i);
			}
		}
		// With no default shop the result is empty, even if a "shareShop" entry exists.
		if (!hasDefault) {
			return new ArrayList<>();
		}
		if (sharedShop != null) {
			defaultShops.add(sharedShop);
		}
		return defaultShops;
	}
}
