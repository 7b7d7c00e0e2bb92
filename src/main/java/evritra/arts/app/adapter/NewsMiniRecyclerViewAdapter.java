/*
 * Binds a list that mixes recipe previews and ad slots to a RecyclerView. Recipes inflate
 * news_item, and ad rows are a plain text view built in code. The adapter keeps the caller's list
 * by reference; the caller appends to it and sends the insert notifications. A scroll listener
 * added in the constructor calls onLoadMore whenever the last item is fully visible, and a tapped
 * recipe row calls onListInteraction. Images load on a shared pool of four threads and are set
 * only if the view still wants the same URL.
 */
package evritra.arts.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import evritra.arts.app.NewsPreviewModel;
import evritra.arts.app.R;

/*
 * Рецепты списка и места рекламы, которые AdHelper вставил между ними
 * */
public class NewsMiniRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Any item that is not a NewsPreviewModel counts as an ad.
     */
    private static final int TYPE_NEWS = 0;
    private static final int TYPE_AD = 1;

    // Pictures load on threads of their own, so a slow one never holds up the lists' pages.
    private static final ExecutorService IMAGE_LOADER = Executors.newFixedThreadPool(4);

    /**
     * This is the caller's own list, not a copy.
     */
    private final List<Object> items;
    private final Context context;
    private final NewsListListener listener;

    public NewsMiniRecyclerViewAdapter(List<Object> items, RecyclerView recyclerView, Context context, NewsListListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        // A listener is added on each construction, so a caller that reuses a RecyclerView must
        // clear the old ones, as FavoriteActivity does.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // This is checked on every scroll callback, so it can fire again while the end
                // stays visible; callers guard with a loading flag. Example: with 6 items,
                // position 5 fully visible equals 6 − 1, so a load is requested. With an empty
                // list both sides can be -1 (NO_POSITION), and the condition holds.
                if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == items.size() - 1) {
                    listener.onLoadMore();
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof NewsPreviewModel ? TYPE_NEWS : TYPE_AD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_NEWS) {
            // Passing false lets RecyclerView attach the row itself.
            view = LayoutInflater.from(context).inflate(R.layout.news_item, parent, false);
        } else {
            TextView ad = new TextView(context);
            ad.setText(R.string.ad);
            ad.setPadding(32, 48, 32, 48);
            ad.setBackgroundColor(0xFFFFF3C4);
            // Without these params the ad row would not span the list width.
            ad.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view = ad;
        }
        // ViewHolder is abstract, so an empty subclass is made; rows look up their views by id at
        // bind time.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Ad rows have fixed text, so there is nothing to bind.
        if (!(items.get(position) instanceof NewsPreviewModel)) {
            return;
        }
        NewsPreviewModel item = (NewsPreviewModel) items.get(position);
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.date)).setText(item.getDate());
        ((TextView) view.findViewById(R.id.description)).setText(item.getDescription());
        loadImage(view.findViewById(R.id.image), item.getImageUrl());
        // The listener is set again on every bind, so a recycled row reports its current item.
        view.setOnClickListener(v -> listener.onListInteraction(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /*
     * Заглушка остаётся, если картинку не удалось загрузить
     * */
    private void loadImage(ImageView image, String url) {
        // Shows the placeholder at once, so a recycled row doesn't keep the previous picture while
        // the new one loads.
        image.setImageResource(R.drawable.placeholder);
        // The tag holds the URL most recently asked for. Example: a row bound to A and then
        // recycled to B has tag B, so if A finishes later it is dropped at the check below.
        image.setTag(url);
        IMAGE_LOADER.execute(() -> {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                // Allows at most 5 seconds to connect and 5 seconds between reads.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                try (InputStream in = con.getInputStream()) {
                    // decodeStream returns null for data it can't decode; the null check then
                    // keeps the placeholder.
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // The view is touched only on its UI thread.
                    image.post(() -> {
                        if (bitmap != null && url.equals(image.getTag())) {
                            image.setImageBitmap(bitmap);
                        }
                    });
                }
            } catch (IOException ignored) {
                // the placeholder stays
            }
        });
    }
}
