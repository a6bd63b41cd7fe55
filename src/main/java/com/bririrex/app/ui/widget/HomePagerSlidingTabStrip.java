/*
 * Builds the home screen's bottom tabs as an icon stacked over its page title, and recolors them
 * when the selection moves. addIconTab wraps an icon in a vertical LinearLayout, with the
 * ImageView at child 0 and a TextView at child 1. It does this only when isIconShowText is set and
 * the tab is not the center one; otherwise it passes the bare ImageView to addTab.
 * onPositionChanged later looks the tabs up in tabsContainer by index and uses instanceof to tell
 * the two forms apart. It then swaps icons from the IconTabProvider adapter and sets the text
 * colors.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.ui.util.DisplayUtils;

/**
 * 首页底部tab带文字样式封装
 *
 */
public class HomePagerSlidingTabStrip extends PagerSlidingTabStrip {

    /**
     * Child indices inside a wrapped tab; addIconTab inserts at these slots and onPositionChanged
     * casts the children found there, so both must stay in step.
     */
    private static final int TEXT_POS = 1;
    private static final int IMG_POS = 0;

    private int textUnSelectColor;
    /**
     * Filled on the first onPositionChanged; the tab index picks the color, and index 0 is used
     * for tabs past the array's end.
     */
    private int[] textSelectColors;

    /**
     * 构造方法
     * @param context
     * @param attrs
     * @param defStyle
     */
    public HomePagerSlidingTabStrip(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public HomePagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomePagerSlidingTabStrip(Context context) {
        super(context);
    }

    @Override
    protected void addIconTab(final int position, int resId) {
        ImageView imageButton = new ImageView(getContext());
        View view = imageButton;
        imageButton.setImageResource(resId);
        // Only here does a tab become a LinearLayout; otherwise the bare ImageView is added, and
        // onPositionChanged then only swaps its icon.
        if (isIconShowText && !isCenterPosion(position)) {
            LinearLayout ll = new LinearLayout(getContext());
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER);
            ll.addView(view, IMG_POS, new FrameLayout.LayoutParams(tabImageSize, tabImageSize));
            
            TextView textView = new TextView(getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getContext().getResources().getColor(R.color.widget_home_pager_tab_text_unselect_color));
            // Reads the title from the ViewPager's adapter, so viewPager must already be set and
            // getPageTitle must not return null for this position.
            textView.setText(viewPager.getAdapter().getPageTitle(position).toString());
            FrameLayout.LayoutParams txtParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The top gap is 5dp under GlobalConfig.isCarVersion() and 2dp otherwise; the next
            // check can reset it to 0 and tighten the line spacing.
            txtParams.topMargin = DisplayUtils.dip2px(getContext(), GlobalConfig.isCarVersion() ? 5.0F : 2.0F);
            if (GlobalConfig.isVolvoPekSunnyVersion()) {
                txtParams.topMargin = 0;
                textView.setLineSpacing(0f, 0.8f);
            }
            ll.addView(textView, TEXT_POS, txtParams);
            
            view = ll;
        }
        addTab(position, view);
    }

    @Override
    protected void onPositionChanged(int position) {
        // Colors are resolved once and reused by later calls.
        if(textSelectColors == null){
            Resources res = getContext().getResources();
            textSelectColors = new int[4];
            textSelectColors[0] = res.getColor(R.color.widget_home_pager_tab_text_select_color_0);
            textSelectColors[1] = res.getColor(R.color.widget_home_pager_tab_text_select_color_1);
            textSelectColors[2] = res.getColor(R.color.widget_home_pager_tab_text_select_color_2);
            textSelectColors[3] = res.getColor(R.color.widget_home_pager_tab_text_select_color_3);
            
            textUnSelectColor = res.getColor(R.color.widget_home_pager_tab_text_unselect_color);
        }
        
        if (viewPager.getAdapter() instanceof IconTabProvider) {
            for (int index = 0; index < tabCount; index++) {
                // Each other tab is reset to its unselected icon and text color; the selected tab
                // is styled after the loop.
                if(index != position){//当前选中的位置不做修改
                    View tabView = tabsContainer.getChildAt(index);
                    if(tabView instanceof LinearLayout){
                        ImageView imgView = (ImageView)((ViewGroup)tabView).getChildAt(IMG_POS);
                        imgView.setImageResource(((IconTabProvider) viewPager.getAdapter())
                                .getPageIconResId(index));
                        if(GlobalConfig.isCarVersion()){
                            // In the car version, unselected tabs get a divider background and a
                            // fixed gray text instead of textUnSelectColor.
                            tabView.setBackgroundResource(R.drawable.car_divide);
                            ((TextView)((ViewGroup)tabView).getChildAt(TEXT_POS)).setTextColor(getResources().getColor(R.color.gray_8d959d));
                        }else {
                            ((TextView)((ViewGroup)tabView).getChildAt(TEXT_POS)).setTextColor(textUnSelectColor);
                        }
                    }else {
                        ImageView imgView = (ImageView)tabView;
                        imgView.setImageResource(((IconTabProvider) viewPager.getAdapter())
                                .getPageIconResId(index));
                    }

                }
            }
            // The possibly decremented position below also picks the selected icon and text color,
            // so both come from the tab that is actually styled.
            View tabView = tabsContainer.getChildAt(position);
            //位置越界时取前一个tab
            if(tabView == null){
                position--;
                tabView = tabsContainer.getChildAt(position);
            }
            if(tabView instanceof LinearLayout){
                ImageView imgView = (ImageView)((ViewGroup)tabView).getChildAt(IMG_POS);
                imgView.setImageResource(((IconTabProvider) viewPager.getAdapter())
                        .getPageSelectedIconResId(position));
                if(GlobalConfig.isCarVersion()){
                    // The car version marks the selected tab with a blue background and fixed
                    // light text rather than the textSelectColors palette.
                    tabView.setBackgroundColor(getResources().getColor(R.color.blue_2271f2));
                    ((TextView)((ViewGroup)tabView).getChildAt(TEXT_POS)).setTextColor(getResources().getColor(R.color.white_efecf2));
                }else {
                    int tmpPos = 0;
                    // Positions 0 to 3 get their own color; for example, position 5 fails the
                    // length check and uses textSelectColors[0].
                    if(textSelectColors.length > position){
                        tmpPos = position;
                    }
                    ((TextView)((ViewGroup)tabView).getChildAt(TEXT_POS)).setTextColor(textSelectColors[tmpPos]);
                }

            }else {
                // A bare-icon tab, built when the text wrapper was skipped, only gets its selected
                // icon.
                ImageView imgView = (ImageView)tabView;
                imgView.setImageResource(((IconTabProvider) viewPager.getAdapter())
                        .getPageSelectedIconResId(position));
            }

        }

    }
}
