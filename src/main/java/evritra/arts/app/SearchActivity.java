/*
 * Shows search results for a query. The query arrives as the "text" extra from the main screen or
 * is submitted again through this screen's own SearchView. Each search runs
 * ParserService.parseSearch on a background thread via AsyncTask.execute and lets AdHelper insert
 * ad entries into the results. On the UI thread it then hides the progress bar and binds the list
 * to a new NewsMiniRecyclerViewAdapter. A failure hides the loader and shows a toast, and tapping
 * an item opens ItemViewActivity.
 */
package evritra.arts.app;

import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;

import evritra.arts.app.adapter.NewsListListener;
import evritra.arts.app.adapter.NewsMiniRecyclerViewAdapter;
import evritra.arts.app.parser.ParserService;
import evritra.arts.app.utils.AdHelper;

public class SearchActivity extends AppCompatActivity implements NewsListListener {

    /**
     * List shared with the adapter; it holds news items with ad entries inserted among them, which
     * is why its element type is Object.
     */
    ArrayList<Object> news = new ArrayList<>();
    RecyclerView recyclerView;
    private NewsMiniRecyclerViewAdapter adapter;
    ProgressBar loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        loader = findViewById(R.id.progressBarSearch);
        recyclerView = findViewById(R.id.search_list);
        // The list stays hidden until the first results are bound, and the progress bar shows
        // meanwhile.
        recyclerView.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing extra or an empty string starts no search, so the list stays hidden.
            searchText = bundle.getString("text", "");
            if (!searchText.isEmpty()) {
                setTitle(searchText);
                AsyncTask.execute(() -> {
                    try {
                        // Results are appended on the worker thread, and all view changes are
                        // posted through runOnUiThread.
                        news.addAll(ParserService.getInstance().parseSearch(searchText));
                        AdHelper.getInstance().insertAdsInListItems(news);
                        runOnUiThread(() -> {
                            loader.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            recyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
                            recyclerView.setItemAnimator(new DefaultItemAnimator());
                            adapter = new NewsMiniRecyclerViewAdapter(news, recyclerView, SearchActivity.this, SearchActivity.this);
                            recyclerView.setAdapter(adapter);
                            initScrollListener();
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception, not only IOException, ends in showLoadError here.
                        runOnUiThread(this::showLoadError);
                    }
                });
            }
        }
    }

    /*
     * Поиск не удался: загрузка скрыта, показанный список остаётся
     * */
    private void showLoadError() {
        loader.setVisibility(View.GONE);
        Toast.makeText(this, R.string.load_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Guards the bottom-of-list trigger and is set right after loadMore is called.
     */
    private boolean isLoading = false;

    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (!isLoading) {
                    // Fires when the last entry, ads included, is fully visible; with 20 entries
                    // that is position 19.
                    if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() == news.size() - 1) {
                        //bottom of list!
                        loadMore();
                        isLoading = true;
                    }
                }
            }
        });
    }

    private void loadMore() {
    }

    @Override
    public void onLoadMore() {

    }

    android.view.MenuItem searchItem;
    String searchText;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Remembered so that expanding the search action later refills the field.
                searchText = text;
                if (!searchText.isEmpty()) {
                    setTitle(searchText);
                    loader.setVisibility(View.VISIBLE);
                    AsyncTask.execute(() -> {
                        try {
                            // Results are collected in a separate list off the UI thread; news is
                            // cleared and refilled only on the UI thread, just before the new
                            // adapter is bound.
                            ArrayList<Object> found = new ArrayList<>(ParserService.getInstance().parseSearch(searchText));
                            AdHelper.getInstance().insertAdsInListItems(found);
                            runOnUiThread(() -> {
                                news.clear();
                                news.addAll(found);
                                loader.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                recyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                adapter = new NewsMiniRecyclerViewAdapter(news, recyclerView, SearchActivity.this, SearchActivity.this);
                                recyclerView.setAdapter(adapter);
                                initScrollListener();
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            runOnUiThread(SearchActivity.this::showLoadError);
                        }
                    });
                } else {
                    // An empty query starts no search and resets the title to the generic search
                    // label, and the results already shown stay.
                    setTitle(R.string.search);
                }

                // Returning false leaves the SearchView free to run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                return false;
            }
        });

        searchItem.setOnActionExpandListener(new android.view.MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(android.view.MenuItem item) {
                if (searchText != null) {
                    searchView.onActionViewExpanded();
                    searchView.setQuery(searchText, false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(android.view.MenuItem item) {
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onListInteraction(NewsPreviewModel item) {
        // Opens the detail screen for the tapped item.
        ItemViewActivity.open(this, item);
    }
}
