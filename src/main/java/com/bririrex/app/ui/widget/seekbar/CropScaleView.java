/*
 * Draws a five-minute zoomed scale behind the crop slider and turns the crop area's position on
 * screen into real times and a clip file name. The middle of the scale stands for centerTime, and
 * each pixel is scaleTime milliseconds, computed in onDraw from the width left after one thumb.
 * Pixel offsets from the middle become real timestamps through the attached TotalScaleView, which
 * steps across the recorded files using their compressRaito. The thumbs, crop area, text view,
 * cropSeekBar and totalScaleView are set from outside. The time methods need them set and need one
 * draw to have run with a measured thumb.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 左右两边的进度刻度视图
 */
public class CropScaleView extends View {
	private int width, height;// 子件宽高
	private int paddingVer;// 上下间距
	TotalScaleView totalScaleView;
	private View cropAreaView;// 被剪辑的区域view
	TimeCropSeekBar cropSeekBar;
	private TextView cropText;
	private View cropLeftThumb,cropRightThumb;
	/**
	 * Cleared only after cropSeekBar has received its default crop width, so that width is applied
	 * on the first draw where both the thumb width and cropSeekBar are available.
	 */
	private boolean isFirstOnLayout = true;//默认剪辑宽度只设置一次

	/**五分钟内有6个分钟刻度，每分钟有5个秒刻度**/
	private int minuteScaleW = 0;//分钟刻度的宽
	private int msScaleW = 0;//秒钟刻度的宽
	/**
	 * Set in onDraw; buildCropVideo, getCropLeftTime, getCropRightTime and getDurationTime
	 * multiply pixel distances by it, so they give 0 until a draw has run.
	 */
	private int scaleTime;// 每个像素代表的毫秒数

	private final static int ms_max = 6;// 刻度的最大数量
	private final static int minute_max = 5;
	private final static int minute_scale_time = 60*1000;// 分钟刻度毫秒数
	private final static String LOCK_VIDEO_SUFFIX_MP4 = ".mp4";
	private final static String LOCK_VIDEO_SUFFIX_FLV = ".flv";
	/**默认剪辑区域代表的时长，单位为毫秒**/
	private final static int DEFAULT_CROP_DURATION = 60*1000;
	/**
	 * Real time in milliseconds that the middle of the scale represents; the five labels sit at
	 * -2.5, -1.5, -0.5, +0.5 and +1.5 minutes from it.
	 */
	private long centerTime = System.currentTimeMillis();
	private Paint linePaint = new Paint();
	private Paint textPaint = new Paint();
	private int[] scaleLoc = new int[2];//刻度视图在窗口中的坐标
	private DeviceService devSer;
	
	public CropScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		int lineColor = getResources().getColor(R.color.widget_seekbar_dial);// 刻度颜色
		int textColor = getResources().getColor(R.color.widget_seekbar_text);// 刻度文字颜色
		linePaint.setColor(lineColor);
		linePaint.setStrokeWidth(2);// 画笔设置为2个像素
		textPaint.setColor(textColor);
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_8));// 刻度文字大小

		devSer = AppLib.getInstance().devMgr;
	}
	
	/**取第i个刻度对应的文字**/
	private String getTextByScaleNum(int i) {
		if (totalScaleView==null) {
			return "";
		}
		// For i = 0 the offset is (0 - 2.5) * 60000 = -150000 ms, and for i = 4 it is +90000 ms;
		// the offset is played time and is mapped to real time by totalScaleView.
		long timeOffset = ((long)((i - minute_max / 2.0f) * minute_scale_time));
		return TimeUtils.formatTime(totalScaleView.getRealTimeByPlayTime(centerTime, timeOffset), false);
	}

	void setCropTextView(TextView view) {
		this.cropText = view;
	}

	void setCropThumbs(View leftThumb, View rightThumb) {
		this.cropLeftThumb = leftThumb;
		this.cropRightThumb = rightThumb;
	}
	
	void setCropAreaView(View cropAreaView) {
		this.cropAreaView = cropAreaView;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Zero sizes are ignored so a pass before measurement does not wipe the last good size;
		// the window position is re-read only on a size change and is the reference for every crop
		// offset.
		if((width != getWidth() || height != getHeight()) && getWidth() != 0 && getHeight() != 0) {
			width = getWidth();
			height = getHeight();
			getLocationInWindow(scaleLoc);
		}
	}

	/**
	 * @see android.view.View#onDraw(Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int thumbWidth = 0;
		if (cropLeftThumb != null) {
			if (cropLeftThumb.getWidth() == 0) {
				//如果拖动滑块的宽度还未获取到，10ms后重绘
				postInvalidateDelayed(10);
				return;
			}
			int scaleWidth = width - cropLeftThumb.getWidth();// 减去拖动滑块的宽度
			paddingVer = height / 4;
			minuteScaleW = scaleWidth / minute_max;// 分钟刻度之间的像素宽度
			msScaleW = minuteScaleW / ms_max;// 秒钟刻度之间的像素宽度
			// 统一的左右偏移1/2侧滑块宽度 保证绘制中间线位于两个滑块中间
			thumbWidth = cropLeftThumb.getWidth() / 2;
			// With a scaleWidth of 1000 px the five minutes give 300000 / 1000 = 300 ms per pixel,
			// so the default one-minute crop is 60000 / 300 = 200 px; integer division drops any
			// remainder.
			scaleTime = minute_scale_time * minute_max / scaleWidth;//每个像素代表的毫秒值
			if (isFirstOnLayout) {
				if (cropSeekBar!=null) {
					cropSeekBar.setDefaultCropSelectlay(DEFAULT_CROP_DURATION/scaleTime);
					isFirstOnLayout = false;
				}
			}
		}
		// 绘制分钟刻度
		for (int i = 0; i < ms_max; i++) {
			canvas.drawLine(minuteScaleW * i + thumbWidth, 0, minuteScaleW * i + thumbWidth, height, linePaint);
			if (i == minute_max) {// 只需要5个
				break;
			}
			canvas.drawText(getTextByScaleNum(i), minuteScaleW * i + thumbWidth + 2, height - 2, textPaint);
			// 绘制秒钟刻度，秒钟刻度不需要写文字
			for (int scale = 1; scale < ms_max; scale++) {
				canvas.drawLine(minuteScaleW * i + thumbWidth + msScaleW * scale, paddingVer, minuteScaleW * i + thumbWidth + msScaleW * scale, height - paddingVer, linePaint);
			}
		}
		super.onDraw(canvas);
	}
	
	/**设置中心时间，用于绘制刻度文字**/
	public void setCenterTime(long time) {
		VLog.v("tag", "setProgressByTime setCenterTime="+time);
		if(time != centerTime) {
			centerTime = time;
			invalidate();
		}
	}
	
	/**生成剪切视频的方法**/
	VVideo buildCropVideo(Device dev, boolean isLocking) {
		// cropAreaView在窗口中的坐标
		int[] cropLoc = new int[2];
		cropAreaView.getLocationInWindow(cropLoc);
		// Offsets are pixels from the middle of this scale times scaleTime, so a crop edge left of
		// the middle is negative; the /1000*1000 steps truncate toward zero to whole seconds.
		long pos = (cropLoc[0] - (scaleLoc[0] + width / 2)) * scaleTime;
		long pos2 = (cropLoc[0] + cropAreaView.getWidth() - (scaleLoc[0] + width / 2)) * scaleTime;
		pos = pos / 1000 * 1000;
		pos2 = pos2 / 1000 * 1000;
		long dura = (pos2 - pos) / 1000;
		// Caps the clip at 300 s by pulling the end in: pos 0 and pos2 360000 give dura 360, so
		// pos2 drops by 60000 to 300000 and dura becomes 300.
		if (dura > DEFAULT_CROP_DURATION/1000 * 5) {
			pos2 -= (dura - DEFAULT_CROP_DURATION/1000 * 5) * 1000;
			dura = DEFAULT_CROP_DURATION/1000 * 5;
		}
		// Both ends go through the file list, so realDura in seconds can differ from the played
		// dura where files are compressed or separated by gaps.
		long startPos = totalScaleView.getRealTimeByPlayTime(centerTime, pos);
		long endPos = totalScaleView.getRealTimeByPlayTime(centerTime, pos2);
		long realDura = (endPos - startPos) / 1000;
		// 剪辑文件名：L_开始时间_真实时长_剪辑时长
		String cropName = "L_"+format(startPos)+"_"+realDura+"_"+dura;
		if (dev.isPostCamDev()) {
			cropName += "_A";
		}
		if (isLocking) {
			cropName += "_S";// 锁定的
		}
		
		// .flv is chosen only when a device is connected and reports no mp4 support; with no
		// connected device the name ends in .mp4.
		if (devSer.getCurConnectDev() != null && !devSer.getCurConnectDev().isSupportMp4()) {
			cropName += LOCK_VIDEO_SUFFIX_FLV;
		} else {
			cropName += LOCK_VIDEO_SUFFIX_MP4;
		}
		VVideo vVideo = new VVideo(cropName, dev);
		vVideo.isLocked = true;
		return vVideo;
	}
	
	void updateDurationText() {
		cropText.setText(getDurationTime());
	}
	
	public String format(long duration){
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // The timestamp is rendered in GMT+0, so the name shows its digits without a local-zone
        // shift.
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return format.format(new Date(duration));
    }

	/**根据进度条开始位置获取时间**/
	long getCropLeftTime() {
		// cropAreaView在窗口中的坐标
		int[] cropLoc = new int[2];
		cropAreaView.getLocationInWindow(cropLoc);
		long pos = (cropLoc[0] - (scaleLoc[0] + width / 2)) * scaleTime;
		pos = pos / 1000 * 1000;
		return totalScaleView.getRealTimeByPlayTime(centerTime, pos);
	}

	/**根据进度条结束位置获取时间**/
	long getCropRightTime() {
		// cropAreaView在窗口中的坐标
		int[] cropLoc = new int[2];
		cropAreaView.getLocationInWindow(cropLoc);
		long pos2 = (cropLoc[0] + cropAreaView.getWidth() - (scaleLoc[0] + width / 2)) * scaleTime;
		// Always adds a second before truncating, so 5300 ms and 5000 ms both become 6000 ms.
		pos2 = (pos2 + 1000) / 1000 * 1000; // 进位到下一秒
		return totalScaleView.getRealTimeByPlayTime(centerTime, pos2);
	}

	String getDurationTime() {
		// Uses the crop area's pixel width, clamped to at least 1 s and at most 300 s to match the
		// cap in buildCropVideo; updateDurationText needs cropText set first.
		long duration = cropAreaView.getWidth() * scaleTime;
		if (duration < 1000) {
			duration = 1000;
		} else if (duration >= DEFAULT_CROP_DURATION/1000 * 5 * 1000) {
			duration = DEFAULT_CROP_DURATION/1000 * 5 * 1000;
		}
		return TimeUtils.format(duration, "mm:ss",true);
	}
}
