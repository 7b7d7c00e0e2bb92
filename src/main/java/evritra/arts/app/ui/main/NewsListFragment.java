/*
 * Shows one category's recipes, loaded a page at a time through ParserService. Arguments carry the
 * category's url and fid. The first view creation loads page one, and reaching the end of the list
 * loads the next page. Each page is fetched on a background thread, gets ad slots from AdHelper,
 * and is appended on the main thread to news, which the adapter shares. isLoading is read and
 * written only on the main thread and keeps at most one load running.
 */
package evritra.arts.app.ui.main;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;

import evritra.arts.app.ItemViewActivity;
import evritra.arts.app.MenuItem;
import evritra.arts.app.NewsPreviewModel;
import evritra.arts.app.adapter.NewsListListener;
import evritra.arts.app.adapter.NewsMiniRecyclerViewAdapter;
import evritra.arts.app.parser.ParserService;
import evritra.arts.app.utils.AdHelper;

/*
 * Рецепты одной категории; в конце списка подгружается следующая страница
 * */
public class NewsListFragment extends Fragment implements NewsListListener {

    /**
     * Belongs to the fragment, not the view, so a recreated view gets a new adapter over the rows
     * already loaded.
     */
    private final ArrayList<Object> news = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecyclerView recyclerView;
    private boolean isLoading = false;

    static NewsListFragment newInstance(MenuItem item) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", item.getUrl());
        bundle.putString("fid", item.getFid());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(new NewsMiniRecyclerViewAdapter(news, recyclerView, inflater.getContext(), this));
        // Fetches only when nothing is loaded and no load is running, so recreating the view
        // doesn't reload.
        if (news.isEmpty() && !isLoading) {
            load(false);
        }
        return recyclerView;
    }

    private void load(boolean more) {
        isLoading = true;
        String url = requireArguments().getString("url");
        String fid = requireArguments().getString("fid");
        AsyncTask.execute(() -> {
            // If parsing throws, page stays empty: zero rows are inserted, and isLoading is still
            // reset so a later scroll can retry.
            ArrayList<Object> page = new ArrayList<>();
            try {
                ParserService parser = ParserService.getInstance();
                page.addAll(more ? parser.loadMoreNews(url, fid) : parser.parseNews(url, fid));
                // Ads are placed within this page only, so the spacing restarts with each page.
                // Example: five recipes become recipes 1–3, an ad, then recipes 4–5; a page of two
                // recipes gets no ad.
                AdHelper.getInstance().insertAdsInListItems(page);
            } catch (IOException e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                news.addAll(page);
                // The first new index is the old size. Example: 6 rows plus a page of 2 notifies
                // an insert of 2 at index 6.
                recyclerView.getAdapter().notifyItemRangeInserted(news.size() - page.size(), page.size());
                isLoading = false;
            });
        });
    }

    @Override
    public void onListInteraction(NewsPreviewModel item) {
        ItemViewActivity.open(requireContext(), item);
    }

    @Override
    public void onLoadMore() {
        // Drops repeated end-of-list callbacks while a page is loading.
        if (!isLoading) {
            load(true);
        }
    }
}
