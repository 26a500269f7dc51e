/*
 * Stand-in for com.rd.PageIndicatorView (the page indicator library): a small stand-in written
 * for this app, not the library. Draws `count` dots in a row, centred; the dot at `selection`
 * is drawn dark grey, the others light grey. setViewPager follows the pager: its page changes
 * set the selection, and its adapter's count (also after notifyDataSetChanged or a new adapter)
 * sets the count.
 */
package com.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Draws a centred row of dots, one per page, with the selected dot darker. setViewPager keeps the
 * count and selection in step with a ViewPager by listening for page selections, adapter swaps and
 * the adapter's data-set changes. followAdapter moves the data-set observer to whichever adapter
 * the pager holds now, so an old adapter stops updating the row. Dot radius and gap come only from
 * screen density, because the attribute set is passed on to View and nothing else reads it.
 */
public class PageIndicatorView extends View {

    private static final int COLOR_SELECTED = 0xFF555555;
    private static final int COLOR_UNSELECTED = 0xFFCCCCCC;

    private int count;
    private int selection;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;

    private ViewPager viewPager;
    private PagerAdapter observedAdapter;

    private final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setSelection(position);
        }
    };

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            followAdapter();
        }
    };

    private final ViewPager.OnAdapterChangeListener adapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            followAdapter();
        }
    };

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = context.getResources().getDisplayMetrics().density;
        radius = 3 * dp;
        gap = 8 * dp;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        requestLayout();
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    public void setSelection(int selection) {
        this.selection = selection;
        invalidate();
    }

    /** Follows this pager from now on; null stops following. */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
            viewPager.removeOnAdapterChangeListener(adapterChangeListener);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            pager.addOnAdapterChangeListener(adapterChangeListener);
        }
        followAdapter();
    }

    private void followAdapter() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        if (adapter != observedAdapter) {
            if (observedAdapter != null) observedAdapter.unregisterDataSetObserver(adapterObserver);
            if (adapter != null) adapter.registerDataSetObserver(adapterObserver);
            observedAdapter = adapter;
        }
        if (viewPager != null) {
            setCount(adapter != null ? adapter.getCount() : 0);
            setSelection(viewPager.getCurrentItem());
        }
    }

    private float rowWidth() {
        return count <= 0 ? 0 : count * 2 * radius + (count - 1) * gap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) Math.ceil(rowWidth()) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) return;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        float innerW = getWidth() - left - getPaddingRight();
        float innerH = getHeight() - top - getPaddingBottom();
        float x = left + (innerW - rowWidth()) / 2 + radius;
        float y = top + innerH / 2;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? COLOR_SELECTED : COLOR_UNSELECTED);
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + gap;
        }
    }
}
