/*
 * Shows a short, button-less notice of text plus an image in a fixed-size dialog that, when shown
 * without an argument, is passed a default display time of 3. The default constructor sizes the
 * dialog from the screen and centres its window; the other takes explicit pixel sizes.
 */
package com.bririrex.app.ui.widget.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.util.VViewInflate;

@SuppressLint("InflateParams")
public class InfoToastDialog extends VDialog {
	private TextView	infoTv;
	private ImageView infoImg;
	/**
	 * Passed as showTimeSecond when show() is called with no argument.
	 */
	private int timeOut = 3;
	private int dlgWidth;
	private int dlgHeight;
	public InfoToastDialog(Context context) {
		super(context,R.style.DialogStyle,"general_no_button_dlg");
		View dlgView = VViewInflate.inflate(context,R.layout.dialog_info_toast_layout,null);
		infoTv = dlgView.findViewById(R.id.info_toast_text);
		infoImg = dlgView.findViewById(R.id.info_toast_img);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width is 30% of the shorter screen side and height 15% of the longer: 1080x1920 gives
		// 324x288 in either orientation.
		dlgWidth = (int)(dm.widthPixels * 0.3);
		dlgHeight = (int)(dm.heightPixels * 0.15);
		if(dm.widthPixels > dm.heightPixels){
			dlgWidth = (int)(dm.heightPixels * 0.3);
			dlgHeight = (int)(dm.widthPixels * 0.15);
		}
		setContentView(dlgView, new ViewGroup.LayoutParams(dlgWidth, dlgHeight));
		// Only this constructor centres the window; the sized constructor leaves window placement
		// to VDialog.
		setWindowWrapCenter();
	}
	public InfoToastDialog(Context context,int width,int height) {
		super(context,R.style.DialogStyle, "general_no_button_dlg");
		View dlgView = VViewInflate.inflate(context,R.layout.dialog_info_toast_layout,null);
		infoTv = dlgView.findViewById(R.id.info_toast_text);
		infoImg = dlgView.findViewById(R.id.info_toast_img);
		dlgWidth = width;
		dlgHeight = height;
		setContentView(dlgView, new ViewGroup.LayoutParams(dlgWidth, dlgHeight));
	}
	
	public void setDlgText(String text) {
		infoTv.setText(text);
	}

	public void setDlgImg(int drawrable) {
		infoImg.setImageResource(drawrable);
	}

	@Override
	public void show(int showTimeSecond) {
		super.show(showTimeSecond);
	}
	
	@Override
	public void show() {
		// Every untimed show becomes a timed one using timeOut.
		show(timeOut);
	}
}
