package evritra.arts.app.utils;

import com.example.ads.InterstitialAd;

import java.util.List;

/*
 * Реклама: межстраничная при запуске и места в списках, пока реклама не отключена покупкой
 * */
public class AdHelper {

    /*
     * Место рекламы в списке
     * */
    public static class AdSlot {
    }

    private static final int RECIPES_BETWEEN_ADS = 3;

    private static AdHelper instance;

    private final InterstitialAd interstitialAd = new InterstitialAd();

    private boolean premium = false;

    public static AdHelper getInstance() {
        if (instance == null) {
            instance = new AdHelper();
        }
        return instance;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /*
     * Место рекламы после каждых трёх рецептов
     * */
    public void insertAdsInListItems(List<Object> items) {
        if (premium) {
            return;
        }
        for (int i = RECIPES_BETWEEN_ADS; i <= items.size(); i += RECIPES_BETWEEN_ADS + 1) {
            items.add(i, new AdSlot());
        }
    }

    public void showInterstitialAd() {
        if (!premium) {
            interstitialAd.show();
        }
    }
}
