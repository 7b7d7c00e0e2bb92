/*
 * Shows one recipe page in a WebView and lets the user share it or toggle it as a favourite. open
 * passes the recipe as Gson JSON under "json", and onCreate decodes it, fetches the page through
 * ParserService on a background thread and loads the HTML on the UI thread. The HTML is also kept
 * in html, which sharing needs; until it arrives, the share item falls through to the default
 * handling. The favourite item's title is recomputed from the stored favourites each time the menu
 * is invalidated.
 */
package evritra.arts.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import evritra.arts.app.parser.ParserService;

public class ItemViewActivity extends AppCompatActivity {

    /**
     * Menu item ids; the tests click the items by these values.
     */
    static final int MENU_SHARE = 1;
    static final int MENU_FAVORITE = 2;

    /**
     * Decoded from the intent's JSON, so it is a new object; matching it against stored favourites
     * depends on NewsPreviewModel comparing by URL.
     */
    private NewsPreviewModel item;
    private WebView webView;
    private String html;

    /*
     * Открыть рецепт: он передаётся в "json"
     * */
    public static void open(Context context, NewsPreviewModel item) {
        Intent intent = new Intent(context, ItemViewActivity.class);
        intent.putExtra("json", new Gson().toJson(item, NewsPreviewModel.class));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        item = new Gson().fromJson(getIntent().getStringExtra("json"), NewsPreviewModel.class);
        setTitle(item.getTitle());
        // The page is fetched off the main thread.
        AsyncTask.execute(() -> {
            try {
                String page = ParserService.getInstance().parseItem(item);
                // html is set on the UI thread, where onOptionsItemSelected also runs, so that
                // method sees either null or the finished page.
                runOnUiThread(() -> {
                    html = page;
                    webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
                });
            } catch (IOException e) {
                // On failure the WebView stays blank and html stays null, so Share does nothing.
                e.printStackTrace();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.share);
        menu.add(Menu.NONE, MENU_FAVORITE, Menu.NONE, R.string.add_favorite);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // contains uses NewsPreviewModel.equals, which compares only URLs.
        boolean isFavorite = FavoriteActivity.loadFavorites(this).contains(item);
        menu.findItem(MENU_FAVORITE).setTitle(isFavorite ? R.string.remove_favorite : R.string.add_favorite);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem menuItem) {
        if (menuItem.getItemId() == MENU_SHARE && html != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, ParserService.getInstance().parseForShare(html));
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
            return true;
        }
        if (menuItem.getItemId() == MENU_FAVORITE) {
            List<NewsPreviewModel> favorites = FavoriteActivity.loadFavorites(this);
            // remove returns true when an entry with the same URL was stored; otherwise the recipe
            // is appended at the end, so one tap toggles the state.
            if (!favorites.remove(item)) {
                favorites.add(item);
            }
            FavoriteActivity.saveFavorites(this, favorites);
            // This makes onPrepareOptionsMenu run again, which switches the title between add and
            // remove.
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
