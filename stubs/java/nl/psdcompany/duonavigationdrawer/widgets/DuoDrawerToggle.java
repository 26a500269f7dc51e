/*
 * Stand-in for nl.psdcompany.duonavigationdrawer.widgets.DuoDrawerToggle (the "Duo navigation
 * drawer" library): a small stand-in written for this app, not the library.
 *
 * A DrawerLayout.DrawerListener whose drawer callbacks do nothing (subclasses override them).
 * With a Toolbar it owns the toolbar's navigation button: while the drawer indicator is enabled
 * the button shows a framework menu icon and a click opens/closes the drawer; while it is
 * disabled the button shows the icon the toolbar had when the toggle was made (the app's back
 * arrow) and a click calls the activity's onBackPressed(). syncState() sets icon and click
 * listener again (AppCompat's setSupportActionBar replaces the click listener; the app calls
 * syncState() in onPostCreate, after it).
 */
package nl.psdcompany.duonavigationdrawer.widgets;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import nl.psdcompany.duonavigationdrawer.views.DuoDrawerLayout;

public class DuoDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DuoDrawerLayout drawerLayout;
    private final Toolbar toolbar;
    private final Drawable upIcon;
    private boolean indicatorEnabled = true;

    /** The two string ids (open/close descriptions) are used as the button's description. */
    public DuoDrawerToggle(Activity activity, DuoDrawerLayout drawerLayout, Toolbar toolbar,
                           int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.upIcon = toolbar != null ? toolbar.getNavigationIcon() : null;
        if (toolbar != null && openDrawerContentDescRes != 0) {
            toolbar.setNavigationContentDescription(openDrawerContentDescRes);
        }
        syncState();
    }

    /** Home with the indicator enabled opens or closes the drawer and returns true. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home && indicatorEnabled) {
            toggle();
            return true;
        }
        return false;
    }

    private void toggle() {
        if (drawerLayout == null) return;
        if (drawerLayout.isDrawerOpen()) drawerLayout.closeDrawer();
        else drawerLayout.openDrawer();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /** Sets the toolbar's navigation icon and click listener for the indicator's state. */
    public void syncState() {
        if (toolbar == null) return;
        // A fixed framework icon stands in for the library's animated drawer icon.
        toolbar.setNavigationIcon(indicatorEnabled
                ? toolbar.getContext().getResources().getDrawable(android.R.drawable.ic_menu_sort_by_size, null)
                : upIcon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (indicatorEnabled) toggle();
                else activity.onBackPressed();
            }
        });
    }

    public boolean isDrawerIndicatorEnabled() {
        return indicatorEnabled;
    }

    /** Same value as isDrawerIndicatorEnabled(): Votacao1Fragment writes `drawerIndicatorEnabled`. */
    public boolean getDrawerIndicatorEnabled() {
        return indicatorEnabled;
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        indicatorEnabled = enabled;
        syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }
}
