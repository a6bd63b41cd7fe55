/*
 * Makes a Gallery look like a cover-flow strip. Each child gets a static 3D transform worked out
 * from its center's distance to the strip center: rotation about the vertical axis up to
 * mMaxRotationAngle, a z push from mMaxZoom, and optionally a drop (circle mode), fading and
 * shrinking. The selected child is drawn last so it overlaps its neighbors. Selection is clamped
 * to the adapter count and can be delayed, and touch can be switched off.
 */
package com.bririrex.app.ui.widget.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import com.bririrex.app.sdk.widget.WeakHandler;

/**
 * 默认有2个特性，一个是中间坡面凸出来层叠效果，一个是透明度，这是页面渲染效果，特殊情况自己拓展
 */
public class CoverFlow extends Gallery {
    /**
     * Shared by every child transform; each use is wrapped in save and restore so one child's
     * camera moves do not carry into the next.
     */
    private Camera mCamera = new Camera();
    /** 坡面的倾斜度，角度，默认是60 */
    private int mMaxRotationAngle = 60;
    /** 中间坡面凸出来程度。负值，越大效果越明显。默认是-380 */
    private int mMaxZoom = -380;
    private int mCoveflowCenter;
    private boolean mAlphaMode = false;
    private boolean mCircleMode = false;
    private SpinnerAdapter adapter;
    private boolean isEnableScroll = true;
    
	/**
	 * The child's signed distance from the view center, clamped to -1..1. It is written in
	 * getChildStaticTransformation and read right after in transformImageBitmap, so it always
	 * belongs to the child being drawn.
	 */
	float centerOffset;

	/**
	 * Scale for a child at the edge. Only values in (0, 1] take effect; the default 0 leaves
	 * scaling off and keeps the gentler zoom slope.
	 */
	private float unselectedScale;
    // 用于延时设置选中项
    protected WeakHandler<CoverFlow> handler = new WeakHandler<CoverFlow>(this) {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };
    
    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this the Gallery never calls getChildStaticTransformation, and the children are
        // drawn flat.
        setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context) {
        super(context);
        setStaticTransformationsEnabled(true);
    }
    /**
     * Get the max rotational angle of the image
     * 
     * @return the mMaxRotationAngle
     */
    public int getMaxRotationAngle() {
        return mMaxRotationAngle;
    }

    public boolean getAlphaMode() {
        return mAlphaMode;
    }

    public boolean getCircleMode() {
        return mCircleMode;
    }

    /**
     * Get the max zoom ，negative value
     * 
     * @return the mMaxZoom
     */
    public int getMaxZoom() {
        return mMaxZoom;
    }

    private int getSize() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public void setScrollEnable(boolean enable) {
    	isEnableScroll = enable;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mCoveflowCenter = getCenterOfCoverflow();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        if (Build.VERSION.SDK_INT >= 16) {
            child.invalidate();
        }
		final int childCenter = getCenterOfView(child);
		final int childWidth = child.getWidth();
		int rotationAngle = 0;
		
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		
		if (unselectedScale > 0 && unselectedScale <= 1) {
			// Example: a 1000 px view with 200 px children divides by 600, so a child centered at
			// 800 gets (800 - 500) / 600 = 0.5.
			centerOffset = Math.min(1, Math.max(-1, (1f / ((getWidth() + childWidth) / 2)) * (childCenter - (getWidth() / 2))));
		}
        if (childCenter == mCoveflowCenter) {
            transformImageBitmap((ImageView) child, t, 0);
        }
        else {
			// Half a child width off center already gives the full angle: with center 500 and 200
			// px children, a child at 550 gets -30 degrees and one at 600 gets -60. Children
			// farther out are clamped to ±mMaxRotationAngle.
			rotationAngle = (int) ((mCoveflowCenter - childCenter) / (childWidth / 2f) * mMaxRotationAngle);
            if (Math.abs(rotationAngle) > mMaxRotationAngle) {
                rotationAngle = (rotationAngle < 0) ? -mMaxRotationAngle : mMaxRotationAngle;
            }
            transformImageBitmap((ImageView) child, t, rotationAngle);
        }

        return true;
    }


    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Children left of the selection are drawn in natural order, those right of it from the
        // far end inward, and the selected one last. With 5 children and the selection at index 2,
        // the order is 0, 1, 4, 3, 2.
        int firstPosition = getFirstVisiblePosition();
        int selectedIndex = getSelectedItemPosition() - firstPosition;
        // A selection that maps to a negative child index falls back to plain order.
        if (selectedIndex < 0) {
            return i;
        }
        if (i == childCount - 1) {
            return selectedIndex;
        }
        if (i >= selectedIndex) {
            return childCount - 1 - (i - selectedIndex);
        }
        return i;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With scrolling off, both touch hooks return false, so the events are not consumed here.
        if (isEnableScroll) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnableScroll) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	boolean onScroll = super.onScroll(e1, e2, distanceX, distanceY);
    	if (scrollListener != null) {
			scrollListener.onScrolled();
		}
    	return onScroll;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if (adapter != null) {
            this.adapter = adapter;
            super.setAdapter(adapter);
        }
    }

    @Override
    public void setSelection(int position) {
        // Negative positions and empty adapters are ignored. Positions past the end go to the last
        // item, so 9 with 5 items selects 4.
        int count = getSize();
        if (position < 0) {
            return;
        }
        if (count <= 0) {
            return;
        }
        if (position >= count) {
            position = count - 1;
        }
        super.setSelection(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        int count = getSize();
        if (position < 0) {
            return;
        }
        if (count <= 0) {
            return;
        }
        if (position >= count) {
            position = count - 1;
        }
        super.setSelection(position, animate);
    }

    public void setSelection(final int position, final boolean animate, long delay) {
        if (delay <= 0) {
            setSelection(position, animate);
            return;
        }
        // The clamping runs when the task fires, against the item count at that time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSelection(position, animate);
            }
        }, delay);
    }

    /**
     * 是否启用透明度
     * 
     * @param mAlphaMode
     *            true 启用
     */
    public void setAlphaMode(boolean mAlphaMode) {
        this.mAlphaMode = mAlphaMode;
    }

    public void setCircleMode(boolean mCircleMode) {
        this.mCircleMode = mCircleMode;
    }

    /**
     * 设置最大角度
     * 
     * @param mMaxRotationAngle
     *            角度，单位为度
     */
    public void setMaxRotationAngle(int mMaxRotationAngle) {
        this.mMaxRotationAngle = mMaxRotationAngle;
    }

    /**
     * 设置最大的拉近
     * 
     * @param mMaxZoom
     *            负值，越大效果越明显。默认是-380
     */
    public void setMaxZoom(int mMaxZoom) {
        this.mMaxZoom = mMaxZoom;
    }

    private int getCenterOfCoverflow() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    private static int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    /**
     * Transform the Image Bitmap by the Angle passed
     * 
     * @param child
     *            ImageView the ImageView whose bitmap we want to rotate
     * @param t
     *            transformation
     * @param rotationAngle
     *            the Angle by which to rotate the Bitmap
     */
    private void transformImageBitmap(ImageView child, Transformation t, int rotationAngle) {
        mCamera.save();
        final Matrix imageMatrix = t.getMatrix();
        final int imageHeight = child.getLayoutParams().height;
        final int imageWidth = child.getLayoutParams().width;
        final int rotation = Math.abs(rotationAngle);

        mCamera.translate(0.0f, 0.0f, 0.0f);
        // As the angle of the view gets less, zoom in
        if (rotation <= mMaxRotationAngle) {
        	// The centered child gets the full mMaxZoom, and each degree of rotation eases it by
        	// 1.5 (2.5 with edge scaling). At the default -380, a 60 degree child ends at -290.
        	float zoomAmount = 0;
        	if (unselectedScale > 0 && unselectedScale <= 1)
        		zoomAmount = mMaxZoom + (rotation * 2.5f);
        	else
        		zoomAmount = mMaxZoom + (rotation * 1.5f);
            mCamera.translate(0, 0, zoomAmount);
            if(mCircleMode) {
                // Circle mode drops children by 155 up to 40 degrees and by less beyond that, 105
                // at 60 degrees. Both formulas give 155 at 40 degrees.
                if (rotation < 40) {
                    mCamera.translate(0, 155f, 0);
                } else {
                    mCamera.translate(0, 155 + (100f - (rotation * 2.5f)), 0);
                }
            }
            if (mAlphaMode) {
                child.setAlpha(255 - rotation * 1);
            }
        }

        mCamera.rotateY(rotationAngle);
        mCamera.getMatrix(imageMatrix);
        if (unselectedScale > 0 && unselectedScale <= 1) {

			// Shrinks linearly with distance: offset 0.5 and unselectedScale 0.8 give 0.9.
			final float scale = 1 + Math.abs(centerOffset) * (unselectedScale - 1);
			imageMatrix.postScale(scale, scale);
		}
        // These move the origin to the image center before the camera matrix and back after it, so
        // rotation and scale pivot on the middle of the child, not its top-left corner. The size
        // is taken from the layout params, not the measured size.
        imageMatrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
        imageMatrix.postTranslate((imageWidth / 2), (imageHeight / 2));
        mCamera.restore();
    }

	public void setUnselectedScale(final float unselectedScale) {
		this.unselectedScale = unselectedScale;
	}

  
    /**
     * 滚动监听
     */
    public interface OnScrollListener {
    	void onScrolled();
    }
    
    public OnScrollListener scrollListener;
}
