/*
 * Shows the saved favourite recipes as a list and owns their storage, which other screens share.
 * loadFavorites reads a JSON array under "items" in the "favorites" preferences file and falls
 * back to an empty array; saveFavorites writes the whole list back. ItemViewActivity uses both to
 * add or remove one recipe. onResume rebuilds the adapter from a fresh load every time, so a
 * change made on the recipe screen shows when the user comes back.
 */
package evritra.arts.app;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import evritra.arts.app.adapter.NewsListListener;
import evritra.arts.app.adapter.NewsMiniRecyclerViewAdapter;

public class FavoriteActivity extends AppCompatActivity implements NewsListListener {

    private RecyclerView recyclerView;

    /*
     * Избранное хранится в SharedPreferences как JSON
     * */
    static List<NewsPreviewModel> loadFavorites(Context context) {
        String json = context.getSharedPreferences("favorites", MODE_PRIVATE).getString("items", "[]");
        return new Gson().fromJson(json, new TypeToken<ArrayList<NewsPreviewModel>>() {
        }.getType());
    }

    static void saveFavorites(Context context, List<NewsPreviewModel> favorites) {
        context.getSharedPreferences("favorites", MODE_PRIVATE).edit().putString("items", new Gson().toJson(favorites)).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        setContentView(recyclerView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each adapter's constructor adds another scroll listener to this RecyclerView, so old
        // ones are cleared first or they would pile up with every resume.
        recyclerView.clearOnScrollListeners();
        // Copying into an ArrayList<Object> gives the adapter the element type it takes.
        recyclerView.setAdapter(new NewsMiniRecyclerViewAdapter(new ArrayList<>(loadFavorites(this)), recyclerView, this, this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onListInteraction(NewsPreviewModel item) {
        ItemViewActivity.open(this, item);
    }

    @Override
    public void onLoadMore() {
    }
}
