/*
 * An immutable preview of one recipe, with title, date, page URL, image URL and description. Lists
 * show it and favourites store it as JSON.
 */
package evritra.arts.app;

public class NewsPreviewModel {

    private final String title;
    private final String date;
    private final String url;
    private final String imageUrl;
    private final String description;

    public NewsPreviewModel(String title, String date, String url, String imageUrl, String description) {
        this.title = title;
        this.date = date;
        this.url = url;
        this.imageUrl = imageUrl;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    /*
     * A recipe is known by its URL, so the favourites find it again
     * */
    @Override
    public boolean equals(Object o) {
        // Only url counts, so a copy decoded from JSON equals the stored entry. url must be
        // non-null, because both equals and hashCode dereference it.
        return o instanceof NewsPreviewModel && url.equals(((NewsPreviewModel) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
