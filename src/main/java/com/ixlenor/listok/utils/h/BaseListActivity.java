/*
 * A Fragment that also meets ListContainer; FastScroller takes one as its host.
 */
package com.ixlenor.listok.utils.h;

import android.support.v4.app.Fragment;

public abstract class BaseListActivity extends Fragment implements ListContainer {
}
