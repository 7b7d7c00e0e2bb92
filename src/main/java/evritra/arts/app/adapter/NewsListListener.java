/*
 * Callbacks from a recipe list: a row was tapped, or the end was reached.
 */
package evritra.arts.app.adapter;

import evritra.arts.app.NewsPreviewModel;

public interface NewsListListener {

    void onListInteraction(NewsPreviewModel item);

    void onLoadMore();
}
