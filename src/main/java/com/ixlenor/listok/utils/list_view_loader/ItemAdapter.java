/*
 * ArrayAdapter over ListRow items that passes 0 as its row layout resource and carries a public
 * ImageLoader set from outside.
 */
package com.ixlenor.listok.utils.list_view_loader;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.ixlenor.listok.ui.activity_active_list.items2.ListRow;

import java.util.List;

public class ItemAdapter extends ArrayAdapter<ListRow> {
	public ImageLoader loader;

	public ItemAdapter(Context c, List<ListRow> rows) {
		super(c, 0, rows);
	}
}
