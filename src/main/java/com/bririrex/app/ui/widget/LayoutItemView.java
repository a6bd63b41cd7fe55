/*
 * Inflates the layout_item row into this FrameLayout and shows left text, right text, a right
 * image and a warning icon, configured from XML attributes. The three-argument constructor first
 * reads the attributes into fields and only then inflates. This order matters because initView
 * copies those fields onto the child views. The public setters later change the right-side views
 * and the warning icon directly.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.util.VViewInflate;

public class LayoutItemView extends FrameLayout {
	private ImageView ivLayoutItemRight;
	private ImageView ivLayoutItemRightWarn;
	private TextView tvLayoutItemLeft;
	private TextView tvLayoutItemRight;
	private int mLeftTextColor;
	private int mRightTextColor;
	private int mRightTextSize;
	private int mLeftTextSize;
	private String mLiftText;
	private String mRightText;
	private boolean setLeftVisibility;
	private boolean setRightVisibility;
	private boolean setRightImageViewVisibility;

	public LayoutItemView(Context context) {
		this(context, null);
	}
	/**
	 * 初始化TypedArray
	 * @param context
	 * @param attrs
	 */
	private void initTypedArray(Context context, AttributeSet attrs) {
		// Attributes are read by index within the LayoutItemView styleable: 0 to 2 are the left
		// text, color and size; 3 to 5 are the same for the right; 6, 7 and 8 are the visibility
		// of the left text, right image and right text.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LayoutItemView);
		mLeftTextColor = array.getColor(1, getResources().getColor(R.color.comm_text_color_black));
		// Sizes are read as plain ints, defaulting to 15 and 14, and later passed to
		// setTextSize(float), which treats them as sp.
		mLeftTextSize = array.getInt(2, 15);
		mLiftText = array.getString(0);
		
		mRightTextColor = array.getColor(4, getResources().getColor(R.color.comm_text_color_black));
		mRightTextSize = array.getInt(5, 14);
		mRightText = array.getString(3);
		// Each view is shown unless its flag is explicitly false.
		setLeftVisibility = array.getBoolean(6, true);
		setRightVisibility = array.getBoolean(8, true);
		setRightImageViewVisibility = array.getBoolean(7, true);
		// recycle must follow the last read; the values survive in the fields.
		array.recycle();
	}
	/**
	 * 初始化控件
	 * @param context
	 */
	private void initView(Context context) {
		View view = VViewInflate.inflate(context, R.layout.layout_item, null);
		ivLayoutItemRight = (ImageView) view.findViewById(R.id.iv_layout_item_right);
		ivLayoutItemRightWarn = (ImageView) view.findViewById(R.id.iv_layout_item_right_warn);
		tvLayoutItemLeft = (TextView) view.findViewById(R.id.tv_layout_item_left);
		tvLayoutItemRight = (TextView) view.findViewById(R.id.tv_layout_item_right);
		this.addView(view);
		setViewVisibility(tvLayoutItemLeft, setLeftVisibility);
		setViewVisibility(tvLayoutItemRight, setRightVisibility);
		setViewVisibility(ivLayoutItemRight, setRightImageViewVisibility);
		
		tvLayoutItemLeft.setTextColor(mLeftTextColor);
		tvLayoutItemLeft.setText(mLiftText);
		tvLayoutItemLeft.setTextSize(mLeftTextSize);
		
		tvLayoutItemRight.setTextColor(mRightTextColor);
		tvLayoutItemRight.setText(mRightText);
		tvLayoutItemRight.setTextSize(mRightTextSize);
	}
	/**
	 * false means GONE, so a hidden view takes no space in the row.
	 */
	private void setViewVisibility(View view, boolean showFlg) {
		if(showFlg){
			view.setVisibility(View.VISIBLE);
		}else {
			view.setVisibility(View.GONE);
		}
	}
	public void setRightImageViewVisibility(boolean showFlg) {
		ivLayoutItemRight.setVisibility(showFlg ? View.VISIBLE : View.GONE);
	}
	public void setRightText(String rightText) {
		tvLayoutItemRight.setText(rightText);
	}
	public void setRightTextColor(int rightTextColor) {
		tvLayoutItemRight.setTextColor(rightTextColor);
	}
	public void setRightTextVisibility(boolean showFlg) {
		tvLayoutItemRight.setVisibility(showFlg ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The warning icon keeps whatever visibility layout_item gives it until this is called.
	 */
	public void setWarnFlag(boolean warnFlg) {
		setViewVisibility(ivLayoutItemRightWarn, warnFlg);
	}


	public LayoutItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LayoutItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initTypedArray(context, attrs);
		initView(context);
	}
	
}
