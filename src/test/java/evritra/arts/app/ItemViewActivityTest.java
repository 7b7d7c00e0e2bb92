/*
 * Robolectric tests of the recipe screen opened from the first category tab: page content, sharing
 * and favourites. openFirstRecipe launches the main screen against the local recipe site, taps the
 * first row, builds the recipe activity from the intent that tap started, and waits until the
 * WebView has received HTML. The favourites test adds a recipe, reaches the favourites screen
 * through a newly launched main screen, opens the recipe from there, then removes it again.
 */
package evritra.arts.app;

import static evritra.arts.app.AppTestSupport.categoryList;
import static evritra.arts.app.AppTestSupport.launchMain;
import static evritra.arts.app.AppTestSupport.rows;
import static evritra.arts.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ItemViewActivityTest {

    private static ItemViewActivity openFirstRecipe() throws Exception {
        MainActivity main = launchMain();
        categoryList(main, 0).getChildAt(0).performClick();
        // The started intent carries the recipe JSON, so building from it runs onCreate with that
        // extra.
        ItemViewActivity recipe = Robolectric.buildActivity(ItemViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The last loadDataWithBaseURL call is the UI-thread step after parsing, so after this
        // both the page and html are ready.
        waitFor(() -> shadowOf(webView(recipe)).getLastLoadDataWithBaseURL() != null);
        return recipe;
    }

    private static WebView webView(ItemViewActivity recipe) {
        // The WebView is the only child of the content frame, because it was set as the whole
        // content view.
        return (WebView) ((ViewGroup) recipe.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void recipeFromACategoryShowsItsIngredientsAndSteps() throws Exception {
        ItemViewActivity recipe = openFirstRecipe();
        assertEquals("Борщ украинский", recipe.getTitle());
        String html = shadowOf(webView(recipe)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Свёкла — 2 шт.") && html.contains("Добавить овощи и варить 30 минут."));
    }

    @Test
    public void shareSendsTheRecipeAsTextWithWordsOfSeparateLinesApart() throws Exception {
        ItemViewActivity recipe = openFirstRecipe();
        // Share works here only because openFirstRecipe has already waited for the HTML.
        shadowOf(recipe).clickMenuItem(ItemViewActivity.MENU_SHARE);
        // createChooser wraps the send intent under EXTRA_INTENT.
        Intent send = shadowOf(recipe).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The numbered steps must come out joined by spaces.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("1. Сварить бульон из говядины. 2. Добавить овощи"));
    }

    @Test
    public void favouriteIsListedFromTheDrawerAfterARestartOpensAndCanBeRemoved() throws Exception {
        ItemViewActivity recipe = openFirstRecipe();
        shadowOf(recipe).clickMenuItem(ItemViewActivity.MENU_FAVORITE);

        MainActivity main = launchMain();
        ((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, 10, 10);
        // The drawer entry at position 10 started FavoriteActivity.
        ActivityController<FavoriteActivity> favorites = Robolectric.buildActivity(FavoriteActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        RecyclerView list = (RecyclerView) ((ViewGroup) favorites.get().findViewById(android.R.id.content)).getChildAt(0);
        // rows binds every position itself, so this holds before the list lays out any children.
        assertEquals(Collections.singletonList("Борщ украинский"), rows(list));
        // Clicking needs laid-out child views.
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        assertEquals(ItemViewActivity.class.getName(), shadowOf(favorites.get()).getNextStartedActivity().getComponent().getClassName());

        // The same recipe is still open, and its URL matches the stored entry, so this second
        // click removes it.
        shadowOf(recipe).clickMenuItem(ItemViewActivity.MENU_FAVORITE);
        // onResume reloads from preferences and sets a new adapter, so getAdapter below returns
        // the fresh one.
        favorites.pause().resume();
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
