/*
 * Stand-in for nl.psdcompany.duonavigationdrawer.views.DuoDrawerLayout (the "Duo navigation
 * drawer" library): a small stand-in written for this app, not the library.
 *
 * A RelativeLayout holding two children found by tag after inflation: the one tagged "menu"
 * (android:tag="menu") and the one tagged "content". Closed: the content is VISIBLE and the menu
 * GONE. Open: the menu is VISIBLE and the content GONE. There are no gestures and no animation;
 * the lock mode only matters to gestures, so openDrawer()/closeDrawer() work whatever it is
 * (setting LOCK_MODE_LOCKED_CLOSED closes an open drawer, LOCK_MODE_LOCKED_OPEN opens it).
 * The content scale is kept but not drawn.
 */
package nl.psdcompany.duonavigationdrawer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

public class DuoDrawerLayout extends RelativeLayout {

    private View menu;
    private View content;
    private boolean open;
    private int lockMode = DrawerLayout.LOCK_MODE_UNLOCKED;
    private float contentScaleOpen = 1f;
    private DrawerLayout.DrawerListener listener;

    public DuoDrawerLayout(Context context) {
        super(context);
    }

    public DuoDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DuoDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findChildren();
        applyVisibility();
    }

    private void findChildren() {
        if (menu == null) menu = findViewWithTag("menu");
        if (content == null) content = findViewWithTag("content");
    }

    private void applyVisibility() {
        if (menu != null) menu.setVisibility(open ? View.VISIBLE : View.GONE);
        if (content != null) content.setVisibility(open ? View.GONE : View.VISIBLE);
    }

    public boolean isDrawerOpen() {
        return open;
    }

    /** Shows the menu, hides the content and tells the listener (slide 1, then opened). */
    public void openDrawer() {
        setOpen(true);
    }

    /** Shows the content, hides the menu and tells the listener (slide 0, then closed). */
    public void closeDrawer() {
        setOpen(false);
    }

    private void setOpen(boolean open) {
        findChildren();
        if (this.open == open) return;
        this.open = open;
        applyVisibility();
        if (listener != null) {
            View drawer = menu != null ? menu : this;
            listener.onDrawerSlide(drawer, open ? 1f : 0f);
            if (open) listener.onDrawerOpened(drawer);
            else listener.onDrawerClosed(drawer);
        }
    }

    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        if (lockMode == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) closeDrawer();
        else if (lockMode == DrawerLayout.LOCK_MODE_LOCKED_OPEN) openDrawer();
    }

    /**
     * Only stored here; the library scales the content by this when the drawer opens.
     */
    public void setContentScaleOpen(float contentScaleOpen) {
        this.contentScaleOpen = contentScaleOpen;
    }

    /** One listener: a second call replaces the first. */
    public void setDrawerListener(DrawerLayout.DrawerListener listener) {
        this.listener = listener;
    }
}
