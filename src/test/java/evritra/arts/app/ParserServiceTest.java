/*
 * Checks that ParserService keeps a separate page counter for each category, using the local
 * recipe site that AppTestSupport starts.
 */
package evritra.arts.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import evritra.arts.app.parser.ParserService;

public class ParserServiceTest {

    @Test
    public void eachCategoryKeepsItsOwnPageCounter() throws Exception {
        AppTestSupport.startSite();
        ParserService parser = ParserService.getInstance();
        MenuItem soups = parser.getMenuItems(null)[0];
        MenuItem drinks = parser.getMenuItems(null)[6];
        parser.parseNews(soups.getUrl(), soups.getFid());
        assertEquals(2, parser.loadMoreNews(soups.getUrl(), soups.getFid()).size());
        parser.parseNews(drinks.getUrl(), drinks.getFid());
        // Zero means the soups counter moved past the page that gave 2 items. If parsing drinks
        // had reset a shared counter, those 2 items would come back here.
        assertEquals(0, parser.loadMoreNews(soups.getUrl(), soups.getFid()).size());
    }
}
