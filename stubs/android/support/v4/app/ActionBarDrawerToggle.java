/* Replacement for android.support.v4.app.ActionBarDrawerToggle, which support-v4 r7 (the only support
 * library served) does not have. A small working version written from PageViewActivity: it listens to
 * the DrawerLayout (stubs/android/support/v4/widget/DrawerLayout.java), shows the drawer image and the
 * open/close description on the action bar's home button, and the home item opens or closes the
 * LEFT/START drawer. */
package android.support.v4.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity mActivity;
    private final DrawerLayout mDrawerLayout;
    private final int mDrawerImageResource;
    private final int mOpenDrawerContentDescRes;
    private final int mCloseDrawerContentDescRes;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;
        mDrawerImageResource = drawerImageRes;
        mOpenDrawerContentDescRes = openDrawerContentDescRes;
        mCloseDrawerContentDescRes = closeDrawerContentDescRes;
    }

    /**
     * Brings the action bar's home button in line with the drawer's state.
     */
    public void syncState() {
        ActionBar actionBar = mActivity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(mDrawerImageResource);
            actionBar.setHomeActionContentDescription(mDrawerLayout.isDrawerOpen(Gravity.START)
                    ? mCloseDrawerContentDescRes : mOpenDrawerContentDescRes);
        }
    }

    /**
     * Opens or closes the drawer when the item is the home button.
     *
     * @return {@code true} if the item was handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START);
            } else {
                mDrawerLayout.openDrawer(Gravity.START);
            }
            return true;
        }
        return false;
    }

    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    public void onDrawerClosed(View drawerView) {
        syncState();
    }
}
