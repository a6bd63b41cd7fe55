/*
 * Turns raw touches into calls on one of two controllers: the VMediaController when it is set,
 * otherwise the VyRemoteMediaCtrller. Every event goes to one GestureDetector built in init, with
 * this class as its listener. So flings, scrolls and taps return here, and each one acts on the
 * active controller. Any touch also resets that controller's auto-hide count. The surface and
 * frame views set through setmFrameSurfaceView get single taps passed on when a soft key bar is
 * present.
 */
package com.bririrex.app.ui.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.car.CarLiveMediaCtrller;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.TouchUtils;

/**
 * 处理播放器上的手势：横向滑动显示回放缩略图，纵向滑动调节亮度/音量，
 * 单击控制控制层的显示隐藏(通过show()或者hide()方法)
 */
public class MediaCtrlLineLayouter extends LinearLayout implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{
	
	private static final String TAG= "MediaCtrlLineLayouter";
	private VMediaController mediaCtrl;
	private VyRemoteMediaCtrller remoteMediaCtr;
	private FrameSurfaceView mFrameSurfaceView;
	private FrameVerticalShowView frameVerShow;
	private FrameHorizontalShowView frameHorShow;
	private GestureDetector mGestureDetector;
	@SuppressLint("NewApi")
	public MediaCtrlLineLayouter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MediaCtrlLineLayouter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MediaCtrlLineLayouter(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Safe to call again: the detector is created only once.
	 */
	public void init(Context mContext) {
		if (mGestureDetector == null) {
			mGestureDetector = new GestureDetector(mContext, this);
		}
	}
	
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        
        // 30 is the threshold passed to VideoGestureDetector; a fling that is not horizontal
        // returns false and does nothing.
        boolean isHoriSwipe = VideoGestureDetector.isHorizental(e1, e2, 30);
        if (!isHoriSwipe) {
            return false;
        }
        
        // A controller of neither type still has the horizontal fling consumed, because the method
        // returns true.
        if (mediaCtrl instanceof VyLiveMediaCtrller) {
            ((VyLiveMediaCtrller)mediaCtrl).showThumbPlayback(true, true, true);
        }
        if (mediaCtrl instanceof CarLiveMediaCtrller) {
            ((CarLiveMediaCtrller)mediaCtrl).showThumbPlayback(true, true);
        }
        return true;
    }


	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
	    boolean isVerSwipe = VideoGestureDetector.isVertical(e1, e2, 30);
	    if(isVerSwipe && null != mediaCtrl){

            if (TouchUtils.isTouchOnViewLeft(this, e1)) {
                // Android's distanceY is the previous y minus the current y, so it is positive
                // when the finger moves up. It is divided by 4 and truncated: a 10 px step sends
                // 2, and a step under 4 px sends 0.
                mediaCtrl.setLightness((int) (distanceY / 4));
            } else {
                mediaCtrl.setVolume((int) (distanceY / 4));
            }

	    }
		// Returns false even after an adjustment.
		return false;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent arg0) {
		return false;
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0) {
		return false;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
    public boolean onSingleTapUp(MotionEvent e) {
		VLog.v(TAG, "onSingleTapUp(MotionEvent e)");
		// The local controller wins; the remote one is used only when mediaCtrl is null.
		if(null != mediaCtrl){
			if (mediaCtrl.isShowing()) {
				if (mediaCtrl.isSupportHide()) {
					mediaCtrl.hide(true);
				}
			// With a soft key bar, the tap that hides the layer is also given to the surface and
			// both frame views so they can act if it hit their buttons.
			if(DisplayUtils.hasSoftKey()){
					if(null != mFrameSurfaceView)
						mFrameSurfaceView.clickedChildMedia(e);
					if(null != frameVerShow)
						frameVerShow.clickedMediaSwitch(e);
					if(null != frameHorShow)
						frameHorShow.clickedMediaSwitch(e);
			}
			}else {
				mediaCtrl.show();
			}
		} else if (null != remoteMediaCtr) {
			VLog.v(TAG, "remoteMediaCtr.isShowing():" + remoteMediaCtr.isShowing());
			if (remoteMediaCtr.isShowing()) {
				if (remoteMediaCtr.isSupportHide()) {
					remoteMediaCtr.hide(true);
				}
			}else {
				remoteMediaCtr.show();
			}
		}

        return true;
    }
	
	@Override
	public void onLongPress(MotionEvent arg0) {
	}
	
	@Override
    public void onShowPress(MotionEvent e) {
    }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Never intercepts, so children handle touches first and this view sees only the events
		// they leave unconsumed.
		return false;
	}
	
	
    /**
     * 控制控制层的显示隐藏(通过子类实现的show()或者hide()方法)
     * @param event 手势操作类型（单击、双击、滑动）
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if(null != mediaCtrl){
	        // Resets the hide count before gesture handling, for every action.
	        mediaCtrl.hideCounter = 0;
	    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    		// ACTION_DOWN must return true or the rest of the gesture never arrives, so the
	    		// detector's result is ignored here.
	    		mGestureDetector.onTouchEvent(event);
	            return true;
	        } else {
	            return mGestureDetector.onTouchEvent(event);
	        }
    	} else if (null != remoteMediaCtr) {
    		VLog.v(TAG, "null != remoteMediaCtr:");
    		remoteMediaCtr.mRefreshCount = 0;
    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    		mGestureDetector.onTouchEvent(event);
	            return true;
	        } else {
	            return mGestureDetector.onTouchEvent(event);
	        }
    	}
        // With no controller set, touches are not handled.
        return false;
    }

    

    /**
     * 设置媒体播放器
     */
    public void setMediaCtrl(VMediaController mediaCtrl) {
        this.mediaCtrl = mediaCtrl;
    }

    public void setRemtoteMediaCtr(VyRemoteMediaCtrller mediaCtrl) {
        this.remoteMediaCtr = mediaCtrl;
    }

    /**
     * 设置surface
     */
    public void setmFrameSurfaceView(FrameSurfaceView surface,FrameVerticalShowView v,FrameHorizontalShowView h) {
        // Any argument may be null; onSingleTapUp checks each before use.
        this.mFrameSurfaceView = surface;
		this.frameVerShow = v;
		this.frameHorShow = h;
    }
}
