/*
 * Fetches recipe listings, search results and single recipe pages over HTTP, parses them with
 * Jsoup and turns them into preview models or a self-contained HTML string for display. Every
 * fetch goes through parse, which decodes the response as windows-1251; parseJson instead decodes
 * with the platform default and takes the Jsoup input from a JSON "html" field. parseNews and
 * parseSearch load the first page of a list and set that list's counter in pages to 2, and
 * loadMoreNews reads that counter to request the next page. initData loads the page template and
 * creates the preview cache, and it must run before getItems is used.
 */
package evritra.arts.app.parser;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import evritra.arts.app.MenuItem;
import evritra.arts.app.NewsPreviewModel;

/**
 * Process-wide holder of the parsed state, reached through getInstance.
 */
public class ParserService {

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static ParserService instance;

    // The recipe site's address; the system property points the app at another host.
    private static final String SITE = System.getProperty("evritra.arts.app.site", "https://www.russianfood.com");

    /**
     * Cache of preview lists keyed by a filter string; it stays null until initData assigns it.
     */
    private ConcurrentHashMap<String, ArrayList<NewsPreviewModel>> itemsPreview;

    /**
     * True only while initData is running.
     */
    private boolean loading = false;

    /**
     * Page shell with {top_content} and {other_content} placeholders; it stays null if reading the
     * asset failed, and parseItem then assigns a built-in copy.
     */
    private String htmlTemplate;

    /**
     * Next page number to request, keyed by category fid or by "search".
     */
    private HashMap<String, Integer> pages = new HashMap<>();

    public static ParserService getInstance() {
        if (instance == null) {
            instance = new ParserService();
        }
        return instance;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Synchronized on the instance, though only this getter is; the map itself is a
     * ConcurrentHashMap.
     */
    public synchronized ConcurrentHashMap<String, ArrayList<NewsPreviewModel>> getItemsPreview() {
        return itemsPreview;
    }

    /**
     * The last argument is the fid used as the page-counter key, the same fid as in the URL, so each
     * category keeps its own counter.
     */
    private MenuItem[] menuItems = new MenuItem[]{
            new MenuItem(1, "Первые блюда", SITE + "/recipes/bytype/?fid=2&sort=id", "2"),
            new MenuItem(2, "Вторые блюда", SITE + "/recipes/bytype/?fid=3&sort=id", "3"),
            new MenuItem(3, "Заготовки", SITE + "/recipes/bytype/?fid=8&sort=id", "8"),
            new MenuItem(4, "Закуски", SITE + "/recipes/bytype/?fid=6&sort=id", "6"),
            new MenuItem(5, "Из теста", SITE + "/recipes/bytype/?fid=5&sort=id", "5"),
            new MenuItem(6, "Маринад", SITE + "/recipes/bytype/?fid=1535&sort=id", "1535"),
            new MenuItem(7, "Напитки", SITE + "/recipes/bytype/?fid=4&sort=id", "4"),
            new MenuItem(8, "\u041f\u0440\u0438\u043f\u0440\u0430\u0432\u044b", SITE + "/recipes/bytype/?fid=69&sort=id", "69"),
            new MenuItem(9, "Сладости", SITE + "/recipes/bytype/?fid=7&sort=id", "7"),
            new MenuItem(10, "Соусы", SITE + "/recipes/bytype/?fid=9&sort=id", "9")
    };

    /**
     * The context argument is unused; the same array is returned on every call.
     */
    public MenuItem[] getMenuItems(Context context) {
        return menuItems;
    }

    public void initData(Context context) {
        loading = true;
        // The template is read from the app assets as UTF-8, and try-with-resources closes the
        // stream.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open("template.html"), StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined without their line breaks, so the stored template is a single
                // line.
                builder.append(line);
            }

            htmlTemplate = builder.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs even if the template read failed, because the IOException is only printed, so the
        // cache always exists after this call.
        itemsPreview = new ConcurrentHashMap<>();
        loading = false;
    }

    /**
     * Fetches the next page for a category and advances its counter only when the page had
     * results, so an empty page is requested again next time.
     */
    public ArrayList<NewsPreviewModel> loadMoreNews(String uri, String fid) throws IOException {
        ArrayList<NewsPreviewModel> list = new ArrayList<>();

        // For example, after parseNews(url, "3") the counter is 2, so this requests url +
        // "&page=2"; if any recipes come back the counter becomes 3.
        Document document = parse(uri + "&page=" + pages.get(fid));

        Elements articles = document.select(".recipe_list_new > .recipe_l");

        for (Element article : articles) {
            list.add(parsePreview(article));
        }

        if(!list.isEmpty()){
            pages.put(fid, pages.get(fid) + 1);
        }

        return list;
    }

    /**
     * Runs a site keyword search and returns previews of the first results page.
     */
    public ArrayList<NewsPreviewModel> parseSearch(String q) throws IOException {
        ArrayList<NewsPreviewModel> list = new ArrayList<>();
        // Seeds the "search" counter at 2, the same way parseNews does for a category.
        pages.put("search", 2);

        // The query is URL-encoded as windows-1251, the same charset parse uses to decode
        // responses.
        Document document = parse(SITE + "/search/content/?kw=" + URLEncoder.encode(q, "windows-1251"));

        Elements articles = document.select("dd.rcplist_rcp_wi2");

        for (Element article : articles) {
            list.add(parseSearchPreview(article));
        }

        return list;
    }

    /**
     * Loads the first page of a category and resets that fid's counter, so the next loadMoreNews
     * asks for page 2.
     */
    public ArrayList<NewsPreviewModel> parseNews(String url, String fid) throws IOException {
        ArrayList<NewsPreviewModel> list = new ArrayList<>();

        pages.put(fid, 2);

        Document document = parse(url);

        Elements articles = document.select(".recipe_list_new > .recipe_l");

        for (Element article : articles) {
            list.add(parsePreview(article));
        }

        return list;
    }

    /**
     * Downloads a recipe page, cleans it and fills the template with the recipe table row and the
     * ingredient, step-image and method blocks.
     */
    public String parseItem(NewsPreviewModel item) throws IOException {
        Document doc = parse(item.getUrl());

        // Removing every href leaves links in the output inert.
        doc.select("a").removeAttr("href");

        Elements iframes = doc.select("iframe");
        if (iframes != null) {
            for (Element iframe : iframes) {
                if (!iframe.attr("src").contains("https")) {
                    iframe.attr("src", "https:" + iframe.attr("src"));
                }
            }
        }

        Elements scripts = doc.select("script");
        if (scripts != null) {
            for (Element script : scripts) {
                // Inline scripts have an empty src and are skipped, so only external script URLs
                // get the prefix.
                if (!script.attr("src").isEmpty() && !script.attr("src").contains("https")) {
                    script.attr("src", "https:" + script.attr("src"));
                }
            }
        }

        // Each selector below removes a block that is not wanted in the output; an empty selection
        // makes remove do nothing.
        Elements articles = doc.select(".article-side");
        if (articles != null) {
            articles.remove();
        }

        Elements instagramPosts = doc.select(".item-instagram");
        if (instagramPosts != null) {
            instagramPosts.remove();
        }

        Elements bottomInfo = doc.select(".gallery-single__bottom");
        if (bottomInfo != null) {
            bottomInfo.remove();
        }

        Elements source = doc.select(".sub_title");
        if (source != null) {
            source.remove();
        }

        Elements gallery = doc.select(".js-gallery-post-single");
        if (gallery != null) {
            gallery.remove();
        }

        Elements surveys = doc.select(".survey");
        if (surveys != null) {
            surveys.remove();
        }

        Elements sections = doc.select(".post__section");
        if (sections != null) {
            sections.remove();
        }

        Elements videos = doc.select(".viqeo-embed");
        if (videos != null) {
            videos.remove();
        }

        Elements images = doc.select("img");
        if (images != null) {
            for (Element image : images) {
                // Only sources that start with "//" are prefixed, so absolute and relative image
                // paths keep their value.
                if (image.attr("src").startsWith("//")) {
                    image.attr("src", "https:" + image.attr("src"));
                }
            }
        }

        // The second row of the recipe table becomes the top content; its inner HTML goes inside
        // the template's tr.
        Element topContent = doc.selectFirst("table.recipe_new > tbody > tr:nth-child(2)");
        Element ingrBlock = doc.selectFirst("table.ingr_block");
        Element stepImages = doc.selectFirst("table.step_images");
        // The method block is looked up only inside the ingredient table's parent, so it is null
        // when there is no ingredient table.
        Element how = ingrBlock != null ? ingrBlock.parent().selectFirst("#how") : null;

        String topHtml = topContent.html();
        String restContent = "";
        // Blocks are appended in a fixed order: ingredients, then step images, then method; a
        // missing block adds nothing.
        if(ingrBlock != null) restContent += ingrBlock.outerHtml();
        if(stepImages != null) restContent += stepImages.outerHtml();
        if(how != null) restContent += how.outerHtml();

        // Built-in template used when the asset could not be read; it also links the stylesheet
        // from the Android assets.
        if(htmlTemplate == null){
            htmlTemplate = "<!DOCTYPE html>\n" +
                    "<html xmlns:og=\"http://ogp.me/ns#\" lang=\"ru\" class=\"no-js\">\n" +
                    "<head>\n" +
                    "    <meta charset=\"UTF-8\">\n" +
                    "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\">\n" +
                    "    <meta http-equiv=\"X-UA-Compatible\" content=\"ie=edge\">\n" +
                    "    <link href=\"file:///android_asset/styles.css\" rel=\"stylesheet\">\n" +
                    "    <style>\n" +
                    "        a{color: inherit !important; text-decoration:none !important;}\n" +
                    "        strong {color: inherit !important;}\n" +
                    "    </style>\n" +
                    "</head>\n" +
                    "<body class=\"\">\n" +
                    "<table class=\"recipe_new\" style=\"margin-top:65px\">\n" +
                    "    <tbody>\n" +
                    "        <tr>\n" +
                    "            {top_content}\n" +
                    "        </tr>\n" +
                    "    </tbody>\n" +
                    "</table>\n" +
                    "{other_content}\n" +
                    "</body>\n" +
                    "</html>";
        }

        // String.replace swaps every occurrence of each placeholder, and the top content is
        // inserted before the rest.
        return htmlTemplate
                .replace("{top_content}", topHtml)
                .replace("{other_content}", restContent);
    }

    /**
     * Parses the given HTML and returns only its text content, with all tags removed.
     */
    public String parseForShare(String html){
        return Jsoup.parse(html).text();
    }

    /**
     * Builds a preview from one category list entry, using an empty string for any part that is
     * missing.
     */
    private NewsPreviewModel parsePreview(Element news) {
        Element date = news.selectFirst(".ingr_str");
        Element previewContent = news.selectFirst(".announce > p");
        Element titleElement = news.selectFirst(".title > a");
        Element imageElement = news.selectFirst("img");

        String title = "";
        String url = "";
        if (titleElement != null) {
            title = titleElement.text();
            // The href is appended to the site address, so it is expected to be a path such as
            // "/recipes/x".
            url = SITE + titleElement.attr("href");
        }
        String imageUrl = imageElement != null ? "https:" + imageElement.attr("src") : "";
        String description = previewContent != null ? previewContent.text() : "";
        String dateText = date != null ? date.text() : "";

        return new NewsPreviewModel(title, dateText, url, imageUrl, description);
    }

    /**
     * Builds a preview from one search result; the date field is always empty for search results.
     */
    private NewsPreviewModel parseSearchPreview(Element news) {
        String description = "";
        String url = "";
        String title = "";
        String imageUrl = "";

        // Any exception while reading the entry is printed, and the fields gathered so far are
        // still returned.
        try {
            Element linkElement = news.selectFirst("a");
            Element titleElement = news.selectFirst(".rcp_wi_title");
            Element imageElement = news.selectFirst("img");
            Element descriptionElement = news.selectFirst(".post__description");

            if (linkElement != null) {
                url = SITE + linkElement.attr("href");
            }
            if (descriptionElement != null) {
                description = descriptionElement.text();
            }
            if (titleElement != null) {
                title = titleElement.text();
            }
            if (imageElement != null) {
                // Every "alt2" in the src is replaced with "sm" before the "https:" prefix is
                // added.
                imageUrl = "https:" + imageElement.attr("src").replace("alt2", "sm");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new NewsPreviewModel(title, "", url, imageUrl, description);
    }

    /**
     * Returns null when no list is stored under the filter.
     */
    public ArrayList<NewsPreviewModel> getItems(String filter) {
        return itemsPreview.get(filter);
    }

    /**
     * Sends a plain GET with a mobile browser User-Agent and parses the body as HTML.
     */
    public Document parse(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) (new URL(url)).openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.97 Mobile Safari/537.36");

        StringBuilder content = new StringBuilder();
        // The body is decoded as windows-1251 whatever charset the server declares; a non-success
        // status makes getInputStream throw an IOException.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "windows-1251"))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // The line breaks that readLine strips are added back, so the parsed text keeps
                // its line structure.
                content.append(inputLine).append('\n');
            }
        }

        return Jsoup.parse(content.toString());
    }

    /**
     * Sends an XMLHttpRequest-style GET with the given Referer and expects a JSON object carrying
     * HTML.
     */
    public Document parseJson(String url, String referer) throws IOException, JSONException {
        HttpURLConnection con = (HttpURLConnection) (new URL(url)).openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.97 Mobile Safari/537.36");
        con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        con.setRequestProperty("Referer", referer);

        StringBuilder content = new StringBuilder();
        // No charset is given, so the platform default is used, and lines are joined without
        // separators.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
        }

        JSONObject json = new JSONObject(content.toString());

        // getString throws a JSONException when the "html" key is absent, and that exception
        // propagates to the caller.
        return Jsoup.parse(json.getString("html"));
    }

}
