/*
 * Drives the search flow end to end under Robolectric. A query typed in MainActivity's toolbar
 * starts SearchActivity, which fills its list from the local recipe site. The single test then
 * searches again from the search screen's own action bar, opens a result, stops the site to force
 * a failed load, and submits an empty query. The steps share the activity, its list and the static
 * site, so their order matters.
 */
package evritra.arts.app;

import static evritra.arts.app.AppTestSupport.launchMain;
import static evritra.arts.app.AppTestSupport.rows;
import static evritra.arts.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import recipesite.RecipeSite;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SearchActivityTest {

    /**
     * Expands the search action so its SearchView is open before a query is set on it.
     */
    private static SearchView searchView(Toolbar toolbar) {
        android.view.MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    @Test
    public void toolbarSearchListsMatchesANewQueryReplacesThemAndEmptyOneTitlesSearch() throws Exception {
        MainActivity main = launchMain();
        // Runs the main-thread tasks queued by the launch before the toolbar is used.
        shadowOf(Looper.getMainLooper()).idle();
        searchView(main.findViewById(R.id.toolbar)).setQuery("грибной СУП", true);
        // Submitting only records the intent to start SearchActivity, so the test builds that
        // activity from the intent itself.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = search.findViewById(R.id.search_list);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(Collections.singletonList("Грибной суп"), rows(list));
        assertEquals("грибной СУП", search.getTitle());

        RecyclerView.Adapter firstResults = list.getAdapter();
        SearchView searchView = searchView(search.findViewById(R.id.action_bar));
        searchView.setQuery("маринад", true);
        // Waiting for a new adapter stops rows left from the first search from passing the check.
        waitFor(() -> list.getAdapter() != firstResults && list.getChildCount() > 0);
        assertEquals(Arrays.asList("Маринад для шашлыка", "Маринад для курицы"), rows(list));
        list.getChildAt(0).performClick();
        String json = shadowOf(search).getNextStartedActivity().getStringExtra("json");
        assertTrue(new Gson().fromJson(json, NewsPreviewModel.class).getUrl().endsWith("/recipes/recipe.php?rid=16"));

        int port = AppTestSupport.site.getAddress().getPort();
        // Stopping the site makes the next load fail. The port is kept so the site can start again
        // on it.
        AppTestSupport.site.stop(0);
        searchView.setQuery("суп", true);
        waitFor(() -> search.loader.getVisibility() == View.GONE);
        // Restarts the shared static site once the failed load has finished.
        AppTestSupport.site = RecipeSite.start(port);
        assertEquals("Не удалось загрузить", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Маринад для шашлыка", "Маринад для курицы"), rows(list));

        // SearchView does not submit an empty query itself, so its private listener is called
        // directly.
        SearchView.OnQueryTextListener listener = ReflectionHelpers.getField(searchView, "mOnQueryChangeListener");
        listener.onQueryTextSubmit("");
        assertEquals("Поиск", search.getTitle());
        shadowOf(search).clickMenuItem(android.R.id.home);
        assertTrue(search.isFinishing());
    }
}
