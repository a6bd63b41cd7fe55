/*
 * Plays a looping two-step guide that shows how to connect to a device. A handler alternates
 * messages 0 and 1 every 2000 ms, and each step swaps in a screenshot-style bitmap and places a
 * pulsing click indicator over it. The bitmaps are drawn off-screen from guide layouts at display
 * size. Each one is cropped to its top width-by-width square and cached. onResume starts the loop;
 * onPause shows the first image again, hides the indicator and destroys the handler.
 */
package com.bririrex.app.ui.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.util.DisplayUtils;

public class GuideConnectDeviceFragment extends AbsTabFragment {
    
    private ImageView guideIv;
    private ImageView guideClickIv;
    private TextView tipTv;
    private TextView accountTipTv;

    /**
     * Cached guide images, each built on first request and reused afterwards.
     */
    private Bitmap guide1,guide2,guide3;
    /**
     * guide3View is kept so confirmBtn can be found for setXYClick.
     */
    View guide3View,confirmBtn;

    /**
     * Each message schedules the other 2000 ms later, so the two steps repeat until the handler is
     * destroyed.
     */
    private WeakHandler<GuideConnectDeviceFragment> uiHandler = new WeakHandler<GuideConnectDeviceFragment>(this) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                case 0:
                    tipTv.setText(R.string.guide_tip_connect_device_click);
                    accountTipTv.setVisibility(View.GONE);
                    guideIv.setImageBitmap(getGuideBitmap1());
                    // The indicator is centred at 92.1% of the parent's width and 6.6% of its
                    // height.
                    setClick(0.921f,0.066f);
                    sendEmptyMessageDelayed(1,2000);
                    break;
                case 1:
                    // Margins are cleared before the second step positions the indicator again.
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) guideClickIv.getLayoutParams();
                    mlp.topMargin  = 0;
                    mlp.leftMargin = 0;
                    guideClickIv.setLayoutParams(mlp);
                    tipTv.setText(R.string.guide_tip_connect_device_wifi);
                    accountTipTv.setVisibility(View.VISIBLE);
                    guideIv.setImageBitmap(GlobalConfig.isGooglePublish?getGuideBitmap3():getGuideBitmap2());
                    guideIv.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.window_horizontal_open_enter));
                    tipTv.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.window_horizontal_open_enter));
                    accountTipTv.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.window_horizontal_open_enter));
                    // The Google-publish image has its indicator placed on the measured confirm
                    // button; the other image uses a fixed ratio point.
                    if(GlobalConfig.isGooglePublish)
                        setXYClick();
                    else
                        setClick(0.859F,0.315F);

                    sendEmptyMessageDelayed(0,2000);
                    break;
            }
        }
    };
    
    private void cancelClick() {
        guideClickIv.clearAnimation();
        guideClickIv.setVisibility(View.INVISIBLE);
    }
    
    private Bitmap getGuideBitmap1(){
        if (guide1==null) {
            // The layout has no parent, so it is measured and laid out at exact display size by
            // hand before it can draw to a canvas.
            View contentView = LayoutInflater.from(activity).inflate(R.layout.layout_guide_connect_device_1, null);
            DisplayMetrics dm=DisplayUtils.getDisplaySize(activity);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            contentView.measure(View.MeasureSpec.makeMeasureSpec(width,
                    View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height,
                            View.MeasureSpec.EXACTLY));
            contentView.layout(0, 0, width, height);
            // RGB_565 has no alpha channel and uses two bytes per pixel.
            Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(temp);
            contentView.draw(canvas);
            // 只取上半部分

            guide1=Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
            canvas = new Canvas(guide1);
            // Only the top width-by-width square of the full render is copied. On a 1080x2340
            // display, the region (0,0)-(1080,1080) becomes the 1080x1080 image.
            canvas.drawBitmap(temp, new Rect(0, 0, temp.getWidth(), temp.getWidth()), new Rect(0, 0, guide1.getWidth(), guide1.getHeight()), new Paint());
        }        
        return guide1;
    }

    private Bitmap getGuideBitmap2(){
        if (guide2==null) {
            View contentView = LayoutInflater.from(activity).inflate(R.layout.layout_guide_connect_device_2, null);
            // The device-name and password fields are filled with fixed text before the capture.
            setFadeData(contentView);
            DisplayMetrics dm=DisplayUtils.getDisplaySize(activity);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            contentView.measure(View.MeasureSpec.makeMeasureSpec(width,
                    View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height,
                            View.MeasureSpec.EXACTLY));
            contentView.layout(0, 0, width, height);
            Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(temp);
            contentView.draw(canvas);
            // 只取上半部分

            guide2=Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
            canvas = new Canvas(guide2);
            canvas.drawBitmap(temp, new Rect(0, 0, temp.getWidth(), temp.getWidth()), new Rect(0, 0, guide1.getWidth(), guide1.getHeight()), new Paint());
        }        
        return guide2;
    }

    private Bitmap getGuideBitmap3(){
        if (guide3==null) {
            guide3View = LayoutInflater.from(activity).inflate(R.layout.layout_guide_connect_device_3, null);
            DisplayMetrics dm=DisplayUtils.getDisplaySize(activity);
            LinearLayout linearLayout = guide3View.findViewById(R.id.dialog_layout);
            View title = guide3View.findViewById(R.id.title_tips);
            // INVISIBLE keeps the title's space in the layout but leaves it out of the image.
            title.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
            // The dialog box is set to 80% of the screen width before measuring; for example, 1080
            // px gives 864 px.
            params.width = (int) (getResources().getDisplayMetrics().widthPixels *0.8);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            guide3View.measure(View.MeasureSpec.makeMeasureSpec(width,
                    View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height,
                            View.MeasureSpec.EXACTLY));
            guide3View.layout(0, 0, width, height);
            Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(temp);
            guide3View.draw(canvas);

            guide3=Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
            canvas = new Canvas(guide3);
            canvas.drawBitmap(temp, new Rect(0, 0, temp.getWidth(), temp.getWidth()), new Rect(0, 0, guide3.getWidth(), guide3.getHeight()), new Paint());
        }
        // confirmBtn is looked up again on every call from the retained view, including when the
        // cached bitmap is returned.
        confirmBtn = guide3View.findViewById(R.id.confirm_btn);
        return guide3;
    }
    
    private void resetAnim(){
        guideIv.setImageBitmap(getGuideBitmap1());
        cancelClick();
        // Destroying the handler ends the message loop; onResume restarts it with message 0.
        uiHandler.destroy();
    }
    
    /**
     * xRatio, 屏幕宽方向上的缩放系数
     * 
     * yRatio, 屏幕高方向上的缩放系数
     */
    private void setClick(float xRatio,float yRatio){
        guideClickIv.setVisibility(View.VISIBLE);
        View parent = (View) guideClickIv.getParent();
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) guideClickIv.getLayoutParams();
        // The margin puts the indicator's centre on the ratio point. With a parent 600 px wide, an
        // indicator 80 px wide and a ratio of 0.921: 552.6 - 40 = 512.6, truncated to 512. Both
        // sizes are measured values, so they are 0 before the first layout.
        mlp.leftMargin = (int) (-guideClickIv.getMeasuredWidth() / 2 + parent.getMeasuredWidth() *xRatio);
        mlp.topMargin = (int) (-guideClickIv.getMeasuredHeight() / 2 + parent.getMeasuredHeight() *yRatio);
        guideClickIv.setLayoutParams(mlp);
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.anim_click);
        // The click animation pulses back and forth without end, taking 1 second each way.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setDuration(1000);
        guideClickIv.startAnimation(anim);
    }

    /**
     * Google发布版本中确认按钮的Click位置
     */
    private void setXYClick(){
        guideClickIv.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) guideClickIv.getLayoutParams();
        // The horizontal position is measured back from the guide image's right edge: subtract
        // px2dip(dp2px(32)), then half the indicator's width, then half the button's width.
        mlp.leftMargin = guideIv.getWidth()
                - DisplayUtils.px2dip(getContext(),DisplayUtils.dp2px(this.getContext(), 32))
                - guideClickIv.getWidth()/2
                - confirmBtn.getWidth()/2;
        // Adding the Y of the button, its parent and its grandparent gives the button's offset
        // inside the off-screen guide3View, then half the indicator height is added.
        mlp.topMargin = (int) (((View) confirmBtn.getParent().getParent()).getY() + ((View)confirmBtn.getParent()).getY() + confirmBtn.getY() + guideClickIv.getHeight()/2);
        guideClickIv.setLayoutParams(mlp);
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.anim_click);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setDuration(1000);
        guideClickIv.startAnimation(anim);
    }
    
    private void setFadeData(View contentView){
        TextView currDevice = (TextView) contentView.findViewById(R.id.curr_dev_text);
        currDevice.setText("DVR IV_XXXX");

        EditText pwd = (EditText) contentView.findViewById(R.id.pwd_input);
        pwd.setText("1234567890");

    }
    
    private void startGuideAnim(){
        // Message 0 starts the alternating loop at the first step.
        uiHandler.sendEmptyMessage(0);
    }
    
    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }
    
    @Override
    public void tabFragmentAppear(boolean isVisibleToUser) {
        
    }
    
    @Override
    public String getTitle() {
        return null;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_guide_connect_device, container, false);
        
        guideIv = (ImageView) rootView.findViewById(R.id.guide_img);
        guideClickIv = (ImageView) rootView.findViewById(R.id.guide_click);
        tipTv = (TextView) rootView.findViewById(R.id.connect_device_tip);
        accountTipTv = (TextView) rootView.findViewById(R.id.connect_device_account_tip);

        View imgContainer = rootView.findViewById(R.id.container_guide_img);
        ViewGroup.LayoutParams lp = imgContainer.getLayoutParams();
        DisplayMetrics dm = DisplayUtils.getDisplaySize(activity);
        // The image container is 66% of the shorter screen side. Its height is that width minus
        // twice the horizontal padding plus the top padding. A 1080 px shorter side gives a width
        // of 712, since 712.8 is truncated.
        int len = Math.min(dm.widthPixels,dm.heightPixels);
        lp.width  = (int) (len * 0.66F);
        Resources resources = activity.getResources();
        lp.height = lp.width - resources.getDimensionPixelSize(R.dimen.phone_model_padding_horizontal)*2 + resources.getDimensionPixelSize(R.dimen.phone_model_padding_top);
        return rootView;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stopping the loop on pause leaves no steps queued while the fragment is hidden.
        resetAnim();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        startGuideAnim();
    }
}
