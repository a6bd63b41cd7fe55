/*
 * Shows a full-screen, single-page camera connection guide with background art chosen by locale
 * and a pulsing highlight. After that it either opens device search or runs a permission chain
 * that ends in a Wi-Fi settings dialog. onCreate builds a DeviceGuidePage and copies its first
 * entries into imageIds and preImages, which set the ViewPager's page count. The adapter creates
 * and caches WelcomeFragments in pages. Page changes and horizontal swipes update curIndex, which
 * picks the tip texts shown under the pager. The highlight restarts itself from its own end
 * listener, so destroyView must run, from onDestroyView and onDestroy, to stop it.
 */
package com.bririrex.app.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.DeviceConnectUtils;
import com.bririrex.app.ui.util.PermissionUtils;
import com.bririrex.app.ui.widget.dialog.DialogUitls;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements StorageMgr's dialog listener so the permission request started by the start button
 * can show and close its dialog through PermissionUtils.
 */
public class CameraGuideActivity extends AbsDftActivity implements View.OnClickListener, StorageMgr.showPermissionDialogListener {

    private static final String TAG = CameraGuideActivity.class.getSimpleName();


    private Button nextBtn;
    private TextView tvTipBig;
    private TextView tvTipSmall;
    private ViewPager viewPager;
    /**
     * X of the last ACTION_DOWN in pixels, compared with the ACTION_UP x in onTouchEvent.
     */
    private float lastX;
    /**
     * Minimum horizontal travel, in pixels, between down and up for a touch to count as a swipe.
     */
    private static final int SLIDE_DIS = 20;

    public  static final int CAMERA_GUIDE_COUNT = 3;
    private static final int INDEX_CAMERA = 0;
    private static final int INDEX_CONNECT = 1;

    private static final int GUIDE_NUM_EASY = 1;
    private static final int GUIDE_NUM = 2;

    /**
     * Selected pager position; the page-change listener writes it, and onTouchEvent reads it to
     * decide whether a swipe has anywhere to go.
     */
    private int curIndex = INDEX_CAMERA;
    /**
     * Nothing here sets it true, so every array in getGuidePage has GUIDE_NUM (2) slots.
     */
    private boolean isEasyMode = false;
    /**
     * Fragments cached by position by the adapter so onDestroy can stop their animations; it must
     * exist before the adapter is attached.
     */
    private List<WelcomeFragment> pages;
    /**
     * Per-page image ids; its size is the adapter's page count, so with one entry the pager has
     * exactly one page.
     */
    private List<Integer> imageIds = null;

    private List<Integer> preImages ;
    private DeviceGuidePage deviceGuidePage;
    private ViewGroup directorLayout;

    /**
     * Four parallel arrays indexed by guide page position.
     */
    private static class DeviceGuidePage{
        private int[] guideImgs;
        private int[] guidePreImgs;
        private SpannableStringBuilder[] descriptions;
        private SpannableStringBuilder[] descriptionSmalls;
    }

    /**
     * Only slot 0 is filled, so slot 1 keeps image 0 and null texts, which updateTextAndBtn turns
     * into hidden tip views. The value 2 in guideImgs is the id WelcomeFragment checks before it
     * sets its background and animation. The background is picked by exact match on
     * GlobalConfig.curLocale: zh_CN, then ja_JP, otherwise the US art, so zh_TW, for example, gets
     * the US image.
     */
    private DeviceGuidePage getGuidePage() {
        DeviceGuidePage deviceGuidePage = new DeviceGuidePage();
        deviceGuidePage.guideImgs = new int[isEasyMode ? GUIDE_NUM_EASY : GUIDE_NUM];
        deviceGuidePage.guidePreImgs = new int[isEasyMode ? GUIDE_NUM_EASY : GUIDE_NUM];
        deviceGuidePage.descriptions = new SpannableStringBuilder[isEasyMode ? GUIDE_NUM_EASY : GUIDE_NUM];
        deviceGuidePage.descriptionSmalls = new SpannableStringBuilder[isEasyMode ? GUIDE_NUM_EASY : GUIDE_NUM];

        deviceGuidePage.guideImgs[0] = 2;
        deviceGuidePage.descriptions[0] = new SpannableStringBuilder(getString(R.string.camera_guide_2_big));
        deviceGuidePage.descriptionSmalls[0] = new SpannableStringBuilder(getString(R.string.camera_guide_2_small));
        if (GlobalConfig.curLocale.equals(Locale.SIMPLIFIED_CHINESE)) {
            deviceGuidePage.guidePreImgs[0] = R.drawable.camera_cn_guide_2_bg;
        } else if (GlobalConfig.curLocale.equals(Locale.JAPAN)) {
            deviceGuidePage.guidePreImgs[0] = R.drawable.camera_jp_guide_2_bg;
        } else {
            deviceGuidePage.guidePreImgs[0] = R.drawable.camera_us_guide_2_bg;
        }
        return deviceGuidePage;
    }

    /**
     * Builds a plain explicit intent with no extras; nothing in the activity reads extras.
     */
    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, CameraGuideActivity.class);
        return intent;
    }

    /**
     * Fragment pager over imageIds; the FragmentManager calls getItem only for positions it holds
     * no fragment for, and pages keeps each one made.
     */
    class pagerAdapter extends FragmentPagerAdapter {

        pagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return imageIds.size();
        }

        /**
         * pages.add(position, ...) needs position <= pages.size(), so positions must first be
         * requested in order from 0; with a single page only position 0 occurs.
         */
        @Override
        public synchronized Fragment getItem(int position) {
            WelcomeFragment fragment;
            if (position >= pages.size()) {
                fragment = new WelcomeFragment();
                fragment.setImgId(imageIds.get(position));
                fragment.setPreImg(preImages.get(position));
                pages.add(position, fragment);
            } else {
                fragment = pages.get(position);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    /**
     * Static with a no-arg constructor so the system can recreate it; a recreated instance gets
     * its ids back from the saved state in onCreate, not from the setters.
     */
    public static class WelcomeFragment extends Fragment {
        private int imgId;
        private int preImgID;
        private View ivShapeCameraGuideClickConnect;
        private AnimatorSet alphaAnimatorSet;
        private AnimatorSet scaleXAnimatorSet;

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.camera_guide_fragment_2_layout, null);
            // Only image id 2 gets the background and highlight animation; any other id shows the
            // bare layout.
            if (imgId == 2) {
                ivShapeCameraGuideClickConnect = view.findViewById(R.id.iv_shape_camera_guide_click_connect);
                View guidePreBg = view.findViewById(R.id.iv_camera_guide_2_bg);
                guidePreBg.setBackgroundResource(preImgID);
                cameraGuide2BgAnimation();
            }
            return view;
        }

        /**
         * The alpha set fades 0.3 to 0 over 360 ms, then 0 to 0.3 over 520 ms.
         * play(in).after(200).after(out) starts the fade-in only after both the 200 ms delay and
         * the fade-out have ended, i.e. at 360 ms, so it finishes near 880 ms. The scale set grows
         * the view from 0 to full size in X and Y together over 1080 ms.
         */
        private void cameraGuide2BgAnimation() {
            ObjectAnimator alphaAnimIn = ObjectAnimator.ofFloat(ivShapeCameraGuideClickConnect, "alpha",
                    0.0f, 0.3f);
            alphaAnimIn.setDuration(520);

            ObjectAnimator alphaAnimOut = ObjectAnimator.ofFloat(ivShapeCameraGuideClickConnect, "alpha", 0.3f
                    , 0f);
            alphaAnimOut.setDuration(360);

            alphaAnimatorSet = new AnimatorSet();
            alphaAnimatorSet.play(alphaAnimIn).after(200).after(alphaAnimOut);
            alphaAnimatorSet.start();

            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(ivShapeCameraGuideClickConnect, "scaleX",
                    0.0f, 1.0f);
            scaleXAnim.setDuration(1080);

            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(ivShapeCameraGuideClickConnect, "scaleY",
                    0.0f, 1.0f);
            scaleYAnim.setDuration(1080);

            scaleXAnimatorSet = new AnimatorSet();
            scaleXAnimatorSet.play(scaleXAnim).with(scaleYAnim);
            scaleXAnimatorSet.start();
            // Added after start, the listener still receives the end callback, and that callback
            // is what keeps the loop running.
            scaleXAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Builds and starts fresh sets, replacing both fields, so the pulse repeats
                    // every 1080 ms until destroyView stops the newest sets.
                    cameraGuide2BgAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        /**
         * Called from onDestroyView and from the activity's onDestroy for each cached page. The
         * fields are nulled, so a second call does nothing.
         */
        public void destroyView() {
            try {
                if (alphaAnimatorSet != null) {
                    alphaAnimatorSet.cancel();
                    alphaAnimatorSet.removeAllListeners();
                    alphaAnimatorSet = null;
                }
                // Listeners are removed before cancel because cancel reports onAnimationEnd, which
                // would otherwise restart the loop.
                if (scaleXAnimatorSet != null) {
                    scaleXAnimatorSet.removeAllListeners();
                    scaleXAnimatorSet.cancel();
                    scaleXAnimatorSet = null;
                }
            } catch (Exception e) {
                VLog.e(TAG, e.toString());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A recreated fragment gets no setter calls, so the ids come from the bundle; the
            // current field value is the fallback if a key is missing.
            if (savedInstanceState != null) {
                imgId = savedInstanceState.getInt("imgId", imgId);
                preImgID = savedInstanceState.getInt("preImgID", preImgID);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("imgId", imgId);
            outState.putInt("preImgID", preImgID);
        }

        @Override
        public void onDestroyView() {
            destroyView();
            super.onDestroyView();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Closes the external and location permission dialogs each time the page resumes.
            PermissionUtils.closeExternalDlg(getActivity());
            PermissionUtils.closeLocationDlg(getActivity());
        }

        public void setPreImg(int guidePreImgs) {
            this.preImgID = guidePreImgs;
        }

        public void setImgId(int img) {
            imgId = img;
        }
    }

    /**
     * Copies slot 0 of deviceGuidePage into the one-element lists the adapter reads, so
     * deviceGuidePage and directorLayout must already be set; the director view is hidden.
     */
    private void initData(){
        imageIds = new ArrayList<Integer>(1);
        preImages = new ArrayList<>(1);
        imageIds.add(deviceGuidePage.guideImgs[0]);
        preImages.add(deviceGuidePage.guidePreImgs[0]);
        directorLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both window settings come before setContentView, because requestWindowFeature throws
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        VApplication.getApplication().curActivity = this;
        setContentView(R.layout.camera_guide_activity_layout);

        directorLayout = (ViewGroup) findViewById(R.id.director);
        viewPager = (ViewPager) findViewById(R.id.welcome_pager);
        nextBtn = (Button) findViewById(R.id.start_button);
        tvTipBig = (TextView) findViewById(R.id.tv_tip_big);
        tvTipSmall = (TextView) findViewById(R.id.tv_tip_small);
        ImageView tvClose = (ImageView) findViewById(R.id.tv_close);
        nextBtn.setOnClickListener(this);
        if (tvClose != null) {
            tvClose.setOnClickListener(this);
        }
        // Order matters: initData reads deviceGuidePage and directorLayout, and pages must exist
        // before the adapter's getItem runs.
        deviceGuidePage = getGuidePage();
        initData();
        pages = new ArrayList<>(isEasyMode ? GUIDE_NUM_EASY : GUIDE_NUM);
        pagerAdapter adapter = new pagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int index) {
                curIndex = index;
                updateTextAndBtn(curIndex);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Fills the tips for the initial position, since onPageSelected does not fire for the page
        // shown first.
        updateTextAndBtn(curIndex);
    }

    /**
     * Each tip view shows the text for curIndex or is hidden when that slot is null; the button
     * text is the same on every page.
     */
    private void updateTextAndBtn(int curIndex) {
        VLog.v(TAG, "updateTextAndBtn curIndex:" + curIndex);
        SpannableStringBuilder sbBigTip = deviceGuidePage.descriptions[curIndex];
        SpannableStringBuilder sbSmallTip = deviceGuidePage.descriptionSmalls[curIndex];
        if (sbBigTip != null) {
            tvTipBig.setVisibility(View.VISIBLE);
            tvTipBig.setText(sbBigTip);
        } else {
            tvTipBig.setVisibility(View.GONE);
        }

        if (sbSmallTip != null) {
            tvTipSmall.setVisibility(View.VISIBLE);
            tvTipSmall.setText(sbSmallTip);
        } else {
            tvTipSmall.setVisibility(View.GONE);
        }
        nextBtn.setText(getApplicationContext().getString(R.string.camera_guide_connect_wifi));
    }

    @Override
    protected void onDestroy() {
        // Stops each cached page's animation loop before the list is cleared and the page listener
        // detached.
        for(WelcomeFragment page : pages){
            page.destroyView();
        }
        pages.clear();
        viewPager.setOnPageChangeListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                float x = event.getX();
                if (Math.abs(x - lastX) > SLIDE_DIS) {
                    if (x - lastX < 0) {
                        if (curIndex == INDEX_CONNECT) {
                            return false;
                        }
                        viewPager.setCurrentItem(INDEX_CONNECT);
                    } else {
                        if (curIndex == INDEX_CAMERA) {
                            return false;
                        }
                        viewPager.setCurrentItem(INDEX_CAMERA);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void showDialog(List<String> permissions) {
        PermissionUtils.showFilPermissionDialog(this, permissions);
    }

    @Override
    public void dismissDialog() {
        PermissionUtils.closeExternalDlg(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // When DeviceConnectUtils.unsupportedHandlerWIFIApi() is true, the tap chains
            // callbacks: StorageMgr's permission request and directory creation, then the location
            // permission request, then the Wi-Fi settings dialog, and the activity stays open.
            // Otherwise it opens DeviceSearchActivity and finishes itself.
            case R.id.start_button:
                if (DeviceConnectUtils.unsupportedHandlerWIFIApi()) {
                    // Registers this activity so StorageMgr can show and close its dialog through
                    // showDialog and dismissDialog.
                    AppLib.getInstance().phoneMgr.storeMgr.setShowPermissionDialogListener(this);
                    AppLib.getInstance().phoneMgr.storeMgr.requestPermissionAndCreateDir(this, () -> PermissionUtils.requestLocationPermission(CameraGuideActivity.this, () -> DialogUitls.showSettingWiFiDialog(CameraGuideActivity.this, true)));
                } else {
                    Intent it = new Intent(CameraGuideActivity.this, DeviceSearchActivity.class);
                    startActivity(it);
                    finish();
                }
                break;
            case R.id.tv_close:
                finish();
                break;
        }
    }
}
