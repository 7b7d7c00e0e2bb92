package evritra.arts.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import recipesite.RecipeSite;

/*
 * Starts the recipe-site stand-in once and points the app's site setting at it; waits for the
 * app's background work, running the main looper meanwhile.
 * */
public final class AppTestSupport {

    static HttpServer site;

    public static void startSite() throws IOException {
        if (System.getProperty("evritra.arts.app.site") == null) {
            site = RecipeSite.start(0);
            int port = site.getAddress().getPort();
            System.setProperty("evritra.arts.app.site", "http://127.0.0.1:" + port);
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static MainActivity launchMain() throws IOException {
        startSite();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /*
     * The list of a category's tab, once loaded
     * */
    public static RecyclerView categoryList(MainActivity activity, int position) throws InterruptedException {
        String tag = "android:switcher:" + R.id.view_pager + ":" + position;
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /*
     * The title of each row, as the list's adapter binds it; an ad slot's row gives its own text
     * */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(R.id.title);
            rows.add(String.valueOf((title != null ? title : (TextView) holder.itemView).getText()));
        }
        return rows;
    }
}
