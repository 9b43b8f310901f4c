/*
 * Supplies the widget's collection host with a ShopListWidgetFactory built from the application
 * context and the request intent.
 */
package com.ixlenor.listok.widget.list_view;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MyRvService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        return new ShopListWidgetFactory(getApplicationContext(), intent);
    }
}
