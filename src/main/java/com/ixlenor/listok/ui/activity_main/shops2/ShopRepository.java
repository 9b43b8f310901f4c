package com.ixlenor.listok.ui.activity_main.shops2;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ixlenor.listok.model.Shop;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps shops in the order the reference reports them. Both listeners are registered in the
 * constructor and removed in detach.
 */
public final class ShopRepository {
	ArrayList<Shop> shops;
	public ArrayList<String> shopNames;
	public OnShopsChangedListener listener;
	private Query reference;
	Shop currentShop;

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
		public final void onChildAdded(DataSnapshot snapshot, String str) {
			// str is the key of the preceding shop, and null means insert at the front. If that
			// shop is at index 2, the new one goes to 3. shopNames is only appended to, so it
			// follows arrival order.
			int indexOfShop = str != null ? ShopRepository.this.indexOfShop(str) + 1 : 0;
			ShopRepository.this.currentShop = snapshot.getValue(Shop.class);
			ShopRepository.this.currentShop.key = snapshot.getRef().getKey();
			ShopRepository.this.shops.add(indexOfShop, ShopRepository.this.currentShop);
			ShopRepository.this.shopNames.add(ShopRepository.this.currentShop.getShopName());
		}

		@Override
		public final void onChildChanged(DataSnapshot snapshot, String previousChildName) {
			int indexOfShop = ShopRepository.this.indexOfShop(snapshot.getRef().getKey());
			ShopRepository.this.currentShop = snapshot.getValue(Shop.class);
			ShopRepository.this.currentShop.key = snapshot.getRef().getKey();
			ShopRepository.this.shops.set(indexOfShop, ShopRepository.this.currentShop);
		}

		@Override
		public final void onChildRemoved(DataSnapshot snapshot) {
			ShopRepository.this.shops.remove(ShopRepository.this.indexOfShop(snapshot.getRef().getKey()));
		}

		@Override
		public final void onCancelled(DatabaseError error) {
		}

		@Override
		public final void onChildMoved(DataSnapshot snapshot, String str) {
			int indexOfShop = ShopRepository.this.indexOfShop(snapshot.getRef().getKey());
			ShopRepository.this.currentShop = snapshot.getValue(Shop.class);
			ShopRepository.this.currentShop.key = snapshot.getRef().getKey();
			ShopRepository.this.shops.remove(indexOfShop);
			// The previous shop's index is looked up after the moved shop is removed, so it refers
			// to the shortened list.
			int indexOfShop2 = str == null ? 0 : ShopRepository.this.indexOfShop(str) + 1;
			ShopRepository.this.shops.add(indexOfShop2, ShopRepository.this.currentShop);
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

	/**
	 * shops becomes null here, so indexOfShop and the getters throw NullPointerException
	 * afterwards.
	 */
	public final void detach() {
		this.shops = null;
		this.listener = null;
		this.currentShop = null;
		this.reference.removeEventListener(this.childListener);
		this.reference.removeEventListener(this.valueListener);
	}

	/**
	 * Returns -1 when no shop has this key. Every stored shop must have a non-null key.
	 */
	public final int indexOfShop(String str) {
		Iterator<Shop> it = this.shops.iterator();
		int i = 0;
		while (it.hasNext()) {
			if (it.next().key.equals(str)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	private Shop findShop(String str) {
		for (Shop shop : this.shops) {
			if (shop.key.equals(str)) {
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
	 * Works on a copy, so removing "shareShop" leaves shops unchanged.
	 */
	public final ArrayList<Shop> getShopsWithoutShared() {
		ArrayList<Shop> arrayList = new ArrayList<>();
		arrayList.addAll(this.shops);
		int indexOfShop = indexOfShop("shareShop");
		if (indexOfShop != -1) {
			arrayList.remove(indexOfShop);
		}
		return arrayList;
	}

	/**
	 * "shareShop", if present, is moved to the end of the copy.
	 */
	public final ArrayList<Shop> getShopsSharedLast() {
		ArrayList<Shop> arrayList = new ArrayList<>();
		arrayList.addAll(this.shops);
		Shop findShop = findShop("shareShop");
		if (findShop != null) {
			arrayList.remove(findShop);
			arrayList.add(findShop);
		}
		return arrayList;
	}

	/**
	 * Default shops in order, followed by "shareShop". The result is empty when no default shop
	 * exists, even if "shareShop" does.
	 */
	public final ArrayList<Shop> getDefaultShops() {
		ArrayList arrayList = new ArrayList();
		boolean hasDefault = false;
		int size = this.shops.size();
		Shop shop = null;
		for (int i = 0; i < size; i++) {
			if (this.shops.get(i).isDefShop()) {
				arrayList.add(this.shops.get(i));
				hasDefault = true;
			} else if (this.shops.get(i).key.equals("shareShop")) {
				shop = this.shops.get(i);
			}
		}
		if (!hasDefault) {
			return new ArrayList<>();
		}
		if (shop != null) {
			arrayList.add(shop);
		}
		return arrayList;
	}
}
