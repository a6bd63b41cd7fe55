/*
 * Shows a two-step guide overlay on an Activity, once per device. showPlayGuide checks a
 * per-device flag in VParams, stores it, and opens the switch-video overlay. That overlay's next
 * button replaces it with the playback overlay, which has a sliding finger and a time readout that
 * counts backwards. The guide is hidden by the "known" button or by an optional timer; both paths
 * cancel every animator and the timer, dismiss the overlay and notify the callback. After destroy,
 * a later hide still cleans up but skips the callback.
 */
package com.bririrex.app.ui.handlerbean;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.util.GlideUtils;
import com.bririrex.app.ui.util.WindowUtils;
import com.bririrex.app.ui.widget.ShowcaseCoordinator;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @ClassName PlaybackGuideHandler
 * @Description 回放引导
 */
public class PlaybackGuideHandler {

    private Activity context;
    private Device device;
    private Timer mGuideCountDownTimer;
    /**
     * Shared prefix of the per-device VParams key, so changing it affects every instance and makes
     * earlier stored flags unreachable.
     */
    public static String guideFlag = "all";
    private ObjectAnimator alphaAnimator;
    private TranslateAnimation translateAnimation;
    private ValueAnimator valueAnimator;
    /**
     * Bound to the main looper so the timer thread's hide call and the onGuideShow callback run on
     * the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by destroy; it stops hidePlayGuide from calling onGuideHide on a finished screen.
     */
    private boolean isFinish = false;
    private ShowcaseCoordinator showcaseCoordinator;
    private ObjectAnimator switchAlphaAnimator;
    /**
     * Set once the guide is shown and never cleared in this class, so isShowGuide keeps returning
     * true for this instance afterwards.
     */
    private boolean isShowingGuide = false;
    private static final boolean DEBUG_SHOW = false;

    public PlaybackGuideHandler(Activity context, Device device) {
        this.context = context;
        this.device = device;
        setDevice(device);
    }

    /**
     * Each animation is cancelled, its listeners are dropped and its field is nulled, because the
     * create methods only build an animation when its field is null.
     */
    private void cancelAnimation() {
        if (translateAnimation != null) {
            translateAnimation.cancel();
            translateAnimation.setAnimationListener(null);
            translateAnimation = null;
        }
        if (valueAnimator != null) {
            valueAnimator.cancel();
            valueAnimator.removeAllUpdateListeners();
            valueAnimator = null;
        }
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
            alphaAnimator = null;
        }
        if (switchAlphaAnimator != null) {
            switchAlphaAnimator.cancel();
            switchAlphaAnimator = null;
        }
    }

    /**
     * Second step of the guide. Returns early without animations if the coordinator gives no
     * layout.
     */
    private void createPlaybackGuide() {
        showcaseCoordinator = new ShowcaseCoordinator.Builder(context, R.layout.guide_live_playback).build();
        final ViewGroup showcaseLayout = showcaseCoordinator.getShowcaseLayout();
        if (showcaseLayout == null) return;
        final TextView timeView = showcaseLayout.findViewById(R.id.tv_playback_time);
        final ImageView fingerView = showcaseLayout.findViewById(R.id.iv_guide_playback_finger);
        final TextView knownView = showcaseLayout.findViewById(R.id.tv_guide_known);

        // The view is not laid out yet, so an UNSPECIFIED measure gives its natural width, which
        // is used as the slide distance.
        fingerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int rightWidth = fingerView.getMeasuredWidth();

        // 手指动画
        if (translateAnimation == null) {
            // The finger slides from its own width to the right back to 0. For example, a 48 px
            // wide finger moves 48 px left every 2 s, forever.
            translateAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 1.0f * rightWidth,
                    Animation.ABSOLUTE, 0F,
                    Animation.ABSOLUTE, 0F,
                    Animation.ABSOLUTE, 0F);

            translateAnimation.setDuration(2000);
            translateAnimation.setRepeatCount(TranslateAnimation.INFINITE);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                int repeatCount = 0;
                @Override
                public void onAnimationStart(Animation animation) {
                    fingerView.setVisibility(View.VISIBLE);
                    knownView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    repeatCount ++;
                    // The counter reaches 1 only at the end of the first 2 s pass, so the "known"
                    // button fades in once and not on every loop.
                    if (repeatCount == 1) {
                        setAlpha(knownView);
                        knownView.setVisibility(View.VISIBLE);
                    }
                }
            });
            fingerView.startAnimation(translateAnimation);
        }

        // 时间动画
        if (valueAnimator == null) {
            // Runs 0 to 180000 ms (three minutes) every 2 s, repeating.
            valueAnimator = ValueAnimator.ofInt(0, 60 * 3 * 1000);
            valueAnimator.setDuration(2000);
            valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    // Subtracting from a fixed timestamp makes the text run backwards. A value of
                    // 90000 shows that timestamp minus 90 seconds.
                    String text = TimeUtils.formatFull(1558317820000L - value, false);
                    timeView.setText(text);
                }
            });
            valueAnimator.start();
        }

        knownView.setOnClickListener(onDismissBtnListener);
        // Passing null still makes the layout clickable, so taps on the backdrop are consumed
        // instead of reaching views underneath.
        showcaseLayout.setOnClickListener(null);
    }

    /**
     * First step of the guide. It forces portrait before building the overlay.
     */
    private void createSwitchGuide() {
        // 竖屏
        WindowUtils.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        showcaseCoordinator = new ShowcaseCoordinator.
                Builder(context, R.layout.guide_live_switch_video).build();
        final ViewGroup showcaseLayout = showcaseCoordinator.getShowcaseLayout();
        if (showcaseLayout == null) return;
        final ImageView switchBtn = showcaseLayout.findViewById(R.id.iv_guide_switch_btn);
        final ImageView fingerView = showcaseLayout.findViewById(R.id.iv_guide_dynamic_finger);
        final TextView nextView = showcaseLayout.findViewById(R.id.tv_guide_next);
        GlideUtils.loadImageResource(context, R.drawable.ic_dynamic_finger, fingerView);

        if (switchAlphaAnimator == null) {
            // Pulses the switch button between full and half opacity every 800 ms until the next
            // button cancels it.
            switchAlphaAnimator = ObjectAnimator.ofFloat(switchBtn, "alpha", 1F, 0.5F);
            switchAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
            switchAlphaAnimator.setDuration(800);
            switchAlphaAnimator.start();
        }

        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchAlphaAnimator != null) {
                    switchAlphaAnimator.cancel();
                    switchAlphaAnimator = null;
                }
                // The field is then overwritten by createPlaybackGuide, so hidePlayGuide later
                // dismisses the second overlay, not this one.
                showcaseCoordinator.dismiss();
                createPlaybackGuide();
            }
        });
        showcaseLayout.setOnClickListener(null);
    }

    private View.OnClickListener onDismissBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hidePlayGuide();
        }
    };

    /**
     * Only the first call creates and runs the 1 s fade-in. Later calls do nothing until
     * cancelAnimation nulls the field.
     */
    private void setAlpha(View view) {
        if (alphaAnimator == null) {
            alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0F, 1F);
            alphaAnimator.setDuration(1000);
            alphaAnimator.start();
        }
    }

    /**
     * Any running timer is replaced. The task ticks every 1000 ms on the timer thread starting at
     * once, measuring time from the task's creation. With a duration of 5000, the ticks at 0 to 4
     * s return, and the tick at about 5 s posts the hide to the main thread.
     */
    private void startTimer(final long duration) {
        if (mGuideCountDownTimer != null) {
            mGuideCountDownTimer.cancel();
        }
        mGuideCountDownTimer = new Timer("guide_count_down_timer");
        mGuideCountDownTimer.schedule(new TimerTask() {
            long startTime = System.currentTimeMillis();
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - startTime) < duration) {
                    return;
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hidePlayGuide();
                    }
                });
            }
        }, 0 , 1000);
    }

    private void stopTimer() {
        if (mGuideCountDownTimer != null) {
            mGuideCountDownTimer.cancel();
            mGuideCountDownTimer = null;
        }
    }

    /**
     * The flag is set before cleanup so that any hide still pending from the timer skips the
     * callback. The overlay itself is not dismissed here.
     */
    public void destroy() {
        isFinish = true;
        cancelAnimation();
        stopTimer();
    }

    public void hidePlayGuide() {
        // Animations and the timer are stopped before the dismiss, so no callback touches the
        // overlay views after they are gone.
        cancelAnimation();
        stopTimer();
        if (showcaseCoordinator != null) {
            showcaseCoordinator.dismiss();
        }
        if (isFinish) return;
        if (callback != null) {
            callback.onGuideHide();
        }
    }

    /**
     * A true result means the guide should not be shown again. With a null device there is no
     * stored flag, so the result is false unless the guide is already showing or the version check
     * returns true.
     */
    public boolean isShowGuide() {
        if (GlobalConfig.isVolvoPekSunnyVersion()) {
            return true;
        }
        if (isShowingGuide) {
            return true;
        }
        if (device == null) {
            return false;
        }
        // For example, the prefix "all" and the uuid "abc" give the key "allabc_tagboolean", which
        // reads as FALSE when missing.
        if ((Boolean) VParams.getParam(String.format("%s_tagboolean", guideFlag + device.devUuid), Boolean.FALSE)) {
            return true;
        } else {
            return false;
        }
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void showPlayGuide(long duration) {
        // Skips entirely when the guide was already shown or is showing.
        if (isShowGuide()) return;
        createSwitchGuide();
        if (device != null) {
            // The flag is stored as soon as the guide appears, so it is not shown again for this
            // device even if it is never finished.
            VParams.putParam(String.format("%s_tagboolean", guideFlag + device.devUuid), true);
        }
        // A zero or negative duration means no auto-hide; only the "known" button closes the
        // guide.
        if (duration > 0) {
            startTimer(duration);
        }
        isShowingGuide = true;
        // Posting delays onGuideShow until after this call returns, even when this call is already
        // on the main thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onGuideShow();
                }
            }
        });
    }

    /**
     * May be null. Every use checks it first.
     */
    private GuideCallback callback;

    public void setGuideCallback(GuideCallback callback) {
        this.callback = callback;
    }

    public interface GuideCallback {
        void onGuideHide();
        boolean isPreview();
        void onGuideShow();
    }
}
