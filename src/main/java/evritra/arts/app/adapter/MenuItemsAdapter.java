/*
 * A drawer adapter over a fixed MenuItem array; ArrayAdapter shows each item's toString, its
 * title.
 */
package evritra.arts.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import evritra.arts.app.MenuItem;

public class MenuItemsAdapter extends ArrayAdapter<MenuItem> {

    public MenuItemsAdapter(Context context, int layout, MenuItem[] items) {
        super(context, layout, items);
    }
}
