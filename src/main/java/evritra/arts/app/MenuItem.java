/*
 * An immutable drawer and tab entry: a title, a category page URL and fid, and an id that is read
 * only by the copy constructor. SectionsPagerAdapter uses the title as tab text, and
 * NewsListFragment receives the url and fid.
 */
package evritra.arts.app;

public class MenuItem {

    private final int id;
    private final String title;
    private final String url;
    private final String fid;

    public MenuItem(int id, String title, String url, String fid) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.fid = fid;
    }

    /**
     * Makes a field-for-field copy.
     */
    public MenuItem(MenuItem item) {
        this(item.id, item.title, item.url, item.fid);
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getFid() {
        return fid;
    }

    /*
     * The drawer's ArrayAdapter shows this text
     * */
    @Override
    public String toString() {
        return title;
    }
}
