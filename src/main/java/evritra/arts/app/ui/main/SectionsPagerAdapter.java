/*
 * Gives each MenuItem a NewsListFragment tab, with the item's title as the tab text.
 * FragmentPagerAdapter calls getItem only for positions it has no fragment for yet. Only the
 * visible tab's fragment is resumed.
 */
package evritra.arts.app.ui.main;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import evritra.arts.app.MenuItem;

/*
 * Вкладка на каждую категорию
 * */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private final MenuItem[] menuItems;

    public SectionsPagerAdapter(Context context, FragmentManager fm, MenuItem[] menuItems) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.menuItems = menuItems;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return NewsListFragment.newInstance(menuItems[position]);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return menuItems[position].getTitle();
    }

    @Override
    public int getCount() {
        return menuItems.length;
    }
}
