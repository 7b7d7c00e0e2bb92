/*
 * Loads recipes.txt once when started, then answers each request on a pooled thread. Query values
 * are decoded as windows-1251, and the path picks a category page, a search or a recipe. Anything
 * else, or a recipe id out of range, gets 404 with no body. Category pages hold five recipes each,
 * so page 2 shows the category's sixth to tenth. Search keeps the recipes whose title contains
 * every word of kw, ignoring case.
 */
package recipesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/*
 * Stand-in for the recipe site that ParserService reads, which these machines can't reach: an HTTP
 * server on 127.0.0.1 that builds the site's category pages (fid, page), search page (kw, sent in
 * windows-1251) and recipe pages (rid) from stubs/site/recipes.txt, in windows-1251 and in the
 * markup that ParserService's selectors read. Image addresses point at it but are not served.
 * */
public class RecipeSite {

    static final int PAGE_SIZE = 5;
    private static final Charset CP1251 = Charset.forName("windows-1251");

    // A line of recipes.txt: fid|date|title|description|ingredients;...|steps;... Its id is its line number.
    private final List<String[]> recipes = new ArrayList<>();

    private RecipeSite(List<String> lines) {
        for (String line : lines) {
            recipes.add(line.split("\\|"));
        }
    }

    public static HttpServer start(int port) throws IOException {
        RecipeSite site = new RecipeSite(Files.readAllLines(Paths.get("stubs/site/recipes.txt")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", site::answer);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Recipe site stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], CP1251) : "");
        }
        String images = "//" + exchange.getRequestHeaders().getFirst("Host") + "/img/";
        String path = exchange.getRequestURI().getPath();
        int rid = query.getOrDefault("rid", "").matches("\\d+") ? Integer.parseInt(query.get("rid")) : 0;
        StringBuilder body = new StringBuilder("<html><head><meta charset=\"windows-1251\"></head><body>\n");
        if (path.equals("/recipes/bytype/")) {
            List<Integer> ids = new ArrayList<>();
            for (int id = 1; id <= recipes.size(); id++) {
                if (recipes.get(id - 1)[0].equals(query.get("fid"))) {
                    ids.add(id);
                }
            }
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            body.append("<div class=\"recipe_list_new\">\n");
            for (int id : ids.subList(Math.min((page - 1) * PAGE_SIZE, ids.size()), Math.min(page * PAGE_SIZE, ids.size()))) {
                String[] recipe = recipes.get(id - 1);
                body.append("<div class=\"recipe_l\">\n<div class=\"title\"><a href=\"/recipes/recipe.php?rid=").append(id)
                        .append("\">").append(recipe[2]).append("</a></div>\n<img src=\"").append(images).append(id)
                        .append(".jpg\">\n<div class=\"ingr_str\">").append(recipe[1])
                        .append("</div>\n<div class=\"announce\"><p>").append(recipe[3]).append("</p></div>\n</div>\n");
            }
            body.append("</div>\n");
        } else if (path.equals("/search/content/")) {
            String[] words = query.getOrDefault("kw", "").toLowerCase().trim().split("\\s+");
            body.append("<dl>\n");
            for (int id = 1; id <= recipes.size(); id++) {
                String[] recipe = recipes.get(id - 1);
                boolean matches = true;
                for (String word : words) {
                    matches &= recipe[2].toLowerCase().contains(word);
                }
                if (matches) {
                    body.append("<dd class=\"rcplist_rcp_wi2\"><a href=\"/recipes/recipe.php?rid=").append(id)
                            .append("\"><img src=\"").append(images).append(id).append(".jpg\"></a>\n<div class=\"rcp_wi_title\">")
                            .append(recipe[2]).append("</div>\n<div class=\"post__description\">").append(recipe[3]).append("</div></dd>\n");
                }
            }
            body.append("</dl>\n");
        } else if (path.equals("/recipes/recipe.php") && rid >= 1 && rid <= recipes.size()) {
            String[] recipe = recipes.get(rid - 1);
            body.append("<table class=\"recipe_new\"><tr><td><h1>").append(recipe[2]).append("</h1></td></tr>\n<tr><td><p>")
                    .append(recipe[3]).append("</p><img src=\"").append(images).append(rid).append(".jpg\"></td></tr></table>\n")
                    .append("<div>\n<table class=\"ingr_block\">\n");
            for (String ingredient : recipe[4].split(";")) {
                body.append("<tr><td>").append(ingredient).append("</td></tr>\n");
            }
            // The steps are lines of text, one a line, as the site's own text runs over lines.
            body.append("</table>\n<div id=\"how\">\n");
            String[] steps = recipe[5].split(";");
            for (int step = 0; step < steps.length; step++) {
                body.append(step + 1).append(". ").append(steps[step]).append('\n');
            }
            body.append("</div>\n</div>\n");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] page = body.append("</body></html>\n").toString().getBytes(CP1251);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=windows-1251");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
    }
}
