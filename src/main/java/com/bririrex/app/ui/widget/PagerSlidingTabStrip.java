/*
 * setViewPager hooks an internal page listener into the pager and builds one tab per page. That
 * listener keeps currentPosition and the offset in step with swipes, scrolls the strip to centre
 * the indicator, redraws, and forwards each call to the listener given to setOnPageChangeListener.
 * A tab click notifies the click listener, then moves the pager. Subclasses change the look of
 * tabs through addIconTab, addTextTab and onPositionChanged. setViewPager must come before
 * notifyDataSetChanged, which reads the pager's adapter.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fennera.peksunny.R;

/**
 * ViewPager的标签栏：每页一个标签（适配器实现IconTabProvider时为图标，否则为标题文字），
 * 点击标签切换页面，页面切换时标签跟随（onPositionChanged）。
 * <p>
 * Attributes (styleable PagerSlidingTabStrip): pstsIndicatorColor and pstsIndicatorHeight for
 * the line under the current tab (none by default), pstsIconShowText, pstsTabImageSize and
 * pstsTabTextSize for the tabs that subclasses build.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /** 适配器提供每页的普通与选中图标 */
    public interface IconTabProvider {
        int getPageIconResId(int position);

        int getPageSelectedIconResId(int position);
    }

    /** 标签被点击 */
    public interface OnPageClickListener {
        void onClick(int position);
    }

    /**
     * The scroll view's single child; it holds the tabs in page order, so child index equals page
     * index.
     */
    protected final LinearLayout tabsContainer;
    protected ViewPager viewPager;
    protected int tabCount;
    /**
     * Page the indicator starts from. During a swipe this is the left page of the visible pair,
     * and currentPositionOffset (0 up to below 1) is the share moved toward the next page.
     */
    public int currentPosition;
    private float currentPositionOffset;
    /** 图标标签下是否显示标题 */
    protected boolean isIconShowText;
    protected int tabImageSize;
    protected int tabTextSize;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private OnPageClickListener pageClickListener;
    /**
     * When false and the tab count is odd, the middle tab acts as a button that does not change
     * page; see isCenterPosion.
     */
    private boolean pagerCanSelectCenterItem = true;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            View tab = tabsContainer.getChildAt(position);
            if (tab != null) {
                // Centres the point the indicator has reached: tab left 200, tab width 100, offset
                // 0.5 and strip width 400 give scroll x 200 + 50 - 150 = 100.
                smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
            }
            // onDraw reads the two fields just set, so the indicator follows the finger.
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            // The offset is cleared so onDraw does not stretch the indicator toward the next tab
            // after a selection.
            currentPositionOffset = 0;
            onPositionChanged(position);
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill viewport lets the weighted tabs spread over the full width; setWillNotDraw(false)
        // is needed because onDraw paints the indicator.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
        indicatorPaint.setColor(a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor,
                getResources().getColor(R.color.blue_2271f2)));
        // The default height is 0, so onDraw returns before drawing, and no line appears unless
        // the attribute is set.
        indicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, 0);
        isIconShowText = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsIconShowText, true);
        // Defaults are 24dp for icons and 11sp for text, both converted to pixels here.
        tabImageSize = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabImageSize, (int) (24 * density));
        tabTextSize = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabTextSize,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        a.recycle();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Removing first stops a repeated setViewPager on the same pager from registering the
        // listener twice.
        pager.removeOnPageChangeListener(pageListener);
        pager.addOnPageChangeListener(pageListener);
        // Read before the tabs are built, so the first selected look matches the pager's page.
        currentPosition = pager.getCurrentItem();
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        pageClickListener = listener;
    }

    /** false时点击中间标签不切换页面，只回调OnPageClickListener */
    public void setPagerCanSelectCenterItem(boolean canSelect) {
        pagerCanSelectCenterItem = canSelect;
    }

    public boolean isPagerCanSelectCenterItem() {
        return pagerCanSelectCenterItem;
    }

    /**
     * 是否为中间的特殊标签：只有中间标签不可选中（setPagerCanSelectCenterItem(false)）且标签数为奇数时才有
     */
    public boolean isCenterPosion(int position) {
        // With 5 tabs the centre index is 5 / 2 = 2; with 4 tabs no position qualifies.
        return !pagerCanSelectCenterItem && tabCount % 2 == 1 && position == tabCount / 2;
    }

    /** 按适配器重建所有标签 */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        // Requires setViewPager to have run and the pager to have an adapter.
        tabCount = viewPager.getAdapter().getCount();
        for (int i = 0; i < tabCount; i++) {
            // The adapter type decides, so every tab in one build is of the same kind.
            if (viewPager.getAdapter() instanceof IconTabProvider) {
                addIconTab(i, ((IconTabProvider) viewPager.getAdapter()).getPageIconResId(i));
            } else {
                CharSequence title = viewPager.getAdapter().getPageTitle(i);
                addTextTab(i, title == null ? "" : title.toString());
            }
        }
        // New tabs start unselected, so the selected look is applied again here.
        onPositionChanged(currentPosition);
        invalidate();
    }

    protected void addIconTab(int position, int resId) {
        ImageView tab = new ImageView(getContext());
        tab.setImageResource(resId);
        tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addTab(position, tab);
    }

    protected void addTextTab(int position, String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        // The size is given in pixels because tabTextSize was already converted in the
        // constructor.
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
        addTab(position, tab);
    }

    /**
     * 加入标签：点击时回调OnPageClickListener，并切换到该页（不可选中的中间标签除外）
     */
    protected void addTab(final int position, View tab) {
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told first, even for a centre tab that does not change page.
                if (pageClickListener != null) {
                    pageClickListener.onClick(position);
                }
                if (!isCenterPosion(position)) {
                    viewPager.setCurrentItem(position);
                }
            }
        });
        // Width 0 with weight 1 gives every tab an equal share of the container.
        tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    /**
     * 选中页改变时更新标签外观；这里把选中标签标为selected，文字标签换选中颜色
     */
    protected void onPositionChanged(int position) {
        for (int i = 0; i < tabCount; i++) {
            View tab = tabsContainer.getChildAt(i);
            // The loop runs to tabCount, so tabCount must match the children that
            // notifyDataSetChanged built.
            tab.setSelected(i == position);
            if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(getResources().getColor(i == position ? R.color.blue_2271f2 : R.color.gray_8d959d));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (indicatorHeight <= 0 || tab == null) {
            return;
        }
        float left = tab.getLeft(), right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // Both edges move toward the next tab: left 0 and right 100, next tab 100..250 and offset
        // 0.4 give 40..160.
        if (next != null && currentPositionOffset > 0) {
            left += currentPositionOffset * (next.getLeft() - left);
            right += currentPositionOffset * (next.getRight() - right);
        }
        // Drawn along the bottom of the strip, indicatorHeight pixels tall.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
