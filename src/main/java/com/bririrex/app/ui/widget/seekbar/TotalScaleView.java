/*
 * Draws the whole playback timeline as day segments with ten-minute ticks and maps between thumb
 * pixel positions and file timestamps in seconds. setDataSource copies the files on the UI thread,
 * phraseData sums recorded seconds per day, and updatePlaybackFileScale derives scaleTime (ms per
 * pixel) and gives each file a pixel range cropStart..cropEnd. onDraw repeats that scaling before
 * drawing. getTimeByProgress and getScaleByTime convert between pixels and times inside those
 * ranges. getRealTimeByPlayTime walks the files with their compressRaito to turn a played offset
 * into real time for the crop scale.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.livemgr.mode.PlaybackFileInfo;
import com.bririrex.app.sdk.contast.DateFormateConstant;
import com.bririrex.app.ui.util.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class TotalScaleView extends View {
	private static String TAG = "TotalScaleView";
	/**
	 * Files in the order given to setDataSource; the fallback searches in getScaleByTime and
	 * getTimeByProgress stop at the first later file, so they expect ascending start times.
	 */
	private List<PlaybackFileInfo> datas = new ArrayList<>();
	/**
	 * Recorded seconds per day key; their sum sets scaleTime and each value sets that day's drawn
	 * width.
	 */
	private HashMap<String, Long> dayTimes = new HashMap<>();
	/**
	 * Start time-of-day label per day key, drawn in place of the key outside the car version.
	 */
	private HashMap<String, String> shortDayTimes = new HashMap<>();
	private View thumbView;
	private int width, height;// 子件宽高
	private int thumbWidth;
	private int[] scaleLoc = new int[2];//刻度视图在窗口中的坐标
	private final Paint linePaint = new Paint();
	private final Paint lineHourPaint = new Paint();
	private final Paint textPaint = new Paint();
	private final Paint eventPaint = new Paint();
	private final Paint blankPaint = new Paint();
	private int scaleTime; // 每个像素代表的毫秒数
	private int paddingVer;// 上下间距
	ArrayList<String> sortedDayKeys = new ArrayList<>();
	private boolean controlShowDay = true;
	private boolean showBlankPaint = true;

	public TotalScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		int lineColor = getResources().getColor(R.color.widget_seekbar_dial);// 刻度颜色
		int textColor = getResources().getColor(R.color.widget_seekbar_text);// 刻度文字颜色
		linePaint.setColor(lineColor);
		linePaint.setStrokeWidth(3);// 画笔设置为3个像素
		lineHourPaint.setColor(lineColor);
		lineHourPaint.setStrokeWidth(2);// 画笔设置为2个像素
		textPaint.setColor(textColor);
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_8));
		eventPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// scaleLoc is re-read only on a size change, and getProgress measures the thumb against
		// it.
		if(width != getWidth() || height != getHeight()) {
			width = getWidth();
			height = getHeight();
			paddingVer = height / 4;
			getLocationInWindow(scaleLoc);
		}
		if (thumbView != null) {
			thumbWidth = thumbView.getMeasuredWidth();
		}
	}
	
	void setThumbView(View thumbView) {
		this.thumbView = thumbView;
	}

	public void setShowBlankPaint(boolean showBlankPaint) {
		this.showBlankPaint = showBlankPaint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The file pixel ranges are recomputed on every draw; with no data or a timeline shorter
		// in ms than the pixel count, only the default drawing happens.
		if (!updatePlaybackFileScale()) {
			super.onDraw(canvas);
			return;
		}
		if(showBlankPaint){
			float blankX = thumbView.getX();
			blankPaint.setColor(getResources().getColor(R.color.color_330074FF));
			// Shades the part of the timeline from the thumb's centre to the right edge.
			canvas.drawRect(blankX + thumbWidth/2, getHeight(), getWidth(), 0, blankPaint);
		}
		drawEventFlag(canvas);
		sortedDayKeys.clear();
		sortedDayKeys.addAll(dayTimes.keySet());
		// Days are drawn in sorted key order, and totalTime accumulates milliseconds so each day
		// starts where the previous day's width ended, shifted by half a thumb.
		Collections.sort(sortedDayKeys);
		// 总进度
		long totalTime = 0;
		for(String key : sortedDayKeys) {
			// 找到当前日期线段的起始绘制的x坐标
			int keyScale = (int) totalTime / scaleTime + thumbWidth/2;
			// 绘制当前日期的左边分隔线
			canvas.drawLine(keyScale, height/5, keyScale, height-height/5, linePaint);
			// 绘制当前日期的时分文字
			long time = dayTimes.get(key) * 1000;
			totalTime += time;
			// 当前日期时长超过20分钟或只有一天时，显示日期文字
			if (((time > (1000 * 60 * 20) && controlShowDay) || (dayTimes.size() == 1 && controlShowDay))) {
				if(GlobalConfig.isCarVersion()){
					canvas.drawText(key, keyScale + 2, paddingVer, textPaint);
				}else{
					String shortTime = shortDayTimes.get(key);
					String tempKey;
					if(shortTime!=null) {
						tempKey = shortTime;
						canvas.drawText(tempKey, keyScale + 2, height - 2, textPaint);
					}else{
						canvas.drawText(key, keyScale + 2, height - 2, textPaint);
					}
				}
			}
			// 按小时绘制小刻度，每10分钟一个，每小时6个
			while (time >= 0) {
				int scaleHour = 6;
				if (time < 1000 * 60 * 60) {// 一个小时之内
					scaleHour = 6 * (int) time / (1000 * 60 * 60);
				}
				for (int i = 0; i < scaleHour; i++) {
					keyScale += (10 * 60 * 1000 / scaleTime);
					if (i < 5) {
						canvas.drawLine(keyScale, height/3, keyScale, height-height/3, lineHourPaint);
					} else {
						canvas.drawLine(keyScale, paddingVer, keyScale, height-paddingVer, lineHourPaint);
					}
				}
				time -= 60 * 60 * 1000;
			}
		}
		super.onDraw(canvas);
	}

	/**
	 * Each file's warning times are placed in proportion within its pixel span, so a warning
	 * halfway between startTime and startTime + duration lands mid-span as a 5 px bar with a 10 px
	 * darker head. Nothing is drawn unless the GlobalConfig version check passes.
	 */
	private void drawEventFlag(Canvas canvas) {
		if (!GlobalConfig.isVolvoPekSunnyVersion()) {
			return;
		}
		for (int i = 0; i < datas.size(); i++) {
			PlaybackFileInfo playbackFileInfo = datas.get(i);
			if (playbackFileInfo.warnTimeList.isEmpty()) {
				continue;
			}
			float pointRatio = getPointRatio(datas, i);
			float viewWidth = (getPaddingLeft() + pointRatio * getWidth());
			float lineWidth = (float) (playbackFileInfo.cropEnd - playbackFileInfo.cropStart + 1) / getMax() * getWidth();
			for (Long warnTime : playbackFileInfo.warnTimeList) {
				float offsetX = (float) (warnTime - playbackFileInfo.startTime) / (float) playbackFileInfo.duration;
				float sX = viewWidth + offsetX * lineWidth;
				eventPaint.setColor(ContextCompat.getColor(getContext(), R.color.red_eb4040));
				canvas.drawRect(sX, 0, sX + 5, 10, eventPaint);
				eventPaint.setColor(ContextCompat.getColor(getContext(), R.color.red_edd3d3));
				canvas.drawRect(sX, 10, sX + 5, getHeight(), eventPaint);
			}
		}
	}

	public void setControlShowDay(boolean controlShowDay) {
		this.controlShowDay = controlShowDay;
	}
	
	/**让thumbView的位置滑动到progress位置**/
	public void setProgress(int progress) {
		// progress is a pixel offset used as the thumb's left margin, clamped to 0..getMax() so
		// the margin plus thumbWidth stays within width; the thumb's params must be
		// RelativeLayout.LayoutParams.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbView.getLayoutParams();
		params.leftMargin = progress;
		if (progress <= 0) {// 如果刻度线在最左侧，它的位置就是0
			params.leftMargin = 0;
		} else if (progress >= getMax()) {// 如果刻度线到最右侧，它的位置就是getMax()
			params.leftMargin = getMax();
		}
		thumbView.setLayoutParams(params);
	}
	
	/**让thumbView的位置滑动到对应时间time的位置**/
	public void setProgressByTime(int time) {
		setProgress(getScaleByTime(time));// 在总数据中匹配对应的开始值，让进度定位到对应的位置
	}
	
	/**
	 * time is in seconds, and a file matches within 10 s of its ends; e.g. start 1000, duration
	 * 600, range 0..200 and time 1300 give 300 * 1000 / 600 = 500 per mille and scale 100.
	 */
	int getScaleByTime(long time) {// 返回时间对应的进度值
		//计算time值所在的刻度位置
		// 在总数据中匹配对应的开始值，让进度定位到对应的位置
		int scale = 0;
		if (datas != null && datas.size() > 0) {
			boolean isFindScale = false;
			for (PlaybackFileInfo ci : datas) {
				if (ci.startTime - 10 <= time && ci.endTime + 10 >= time) {
					long timeOffset = time - ci.startTime;// 当前时间偏移秒数
					long percent = timeOffset * 1000 / ci.duration;// 获取时间段比例
					scale = ci.cropStart + (ci.cropEnd - ci.cropStart) * (int) percent / 1000;
					isFindScale = true;
					break;
				}
			}
			if (!isFindScale) {//如果没有找到当前时间，就取相邻片段的边界，都没有则取最大
				PlaybackFileInfo cropInfo = null;
				// Starts at getMax() so a time after every file maps to the right end; a time in a
				// gap takes the next file's cropStart only if that is the first file, otherwise
				// the previous file's cropEnd.
				scale = getMax();
				for (PlaybackFileInfo ci : datas) {
					if (ci.startTime > time) {
						if (cropInfo == null) {
							scale = ci.cropStart;
						} else {
							scale = cropInfo.cropEnd;
						}
						break;
					}
					cropInfo = ci;
				}
			}
		}else{
			scale = getMax();
		}
		return scale;
	}
	
	/**获取当前进度值**/
	public int getProgress() {
		// thumbView在窗口中的坐标
		int[] cropLoc = new int[2];
		thumbView.getLocationInWindow(cropLoc);
		// Thumb centre measured from this view's left edge in window coordinates.
		long pos = (cropLoc[0] + thumbWidth / 2 - scaleLoc[0]);
		return (int) pos;
	}

	public int getMax() {
		// Usable pixel width: the thumb's left margin never exceeds this.
		return width - thumbWidth;
	}

	/**
	 * The work is posted to the UI thread, which alone reads and draws the lists, maps and crop
	 * fields it changes; the redraw is posted with postInvalidate.
	 */
	synchronized void setDataSource(List<PlaybackFileInfo> files) {
		// files is read when the runnable runs, not at call time, so changes the caller makes to
		// the list before then are copied too.
		post(new Runnable() {
			@Override
			public void run() {
				datas.clear();
				datas.addAll(files);
				phraseData();
				updatePlaybackFileScale();
				postInvalidate();
			}
		});
	}

	/**处理数据**/
	private void phraseData(){
		// Files with a non-positive start or end are left out of the day totals and are still kept
		// in datas for pixel ranges.
		dayTimes.clear();
		shortDayTimes.clear();
		String key;
		for (PlaybackFileInfo dataInfo : datas) {
			if(dataInfo.startTime <= 0 || dataInfo.endTime <=0) {
				continue;
			}
			key = formatDate(dataInfo.startTime);
			if(dataInfo.splitTimeList == null || dataInfo.splitTimeList.isEmpty()) {
				if (dayTimes.containsKey(key)) {
					dayTimes.put(key, dayTimes.get(key) + dataInfo.endTime - dataInfo.startTime);
				} else {
					dayTimes.put(key , dataInfo.endTime - dataInfo.startTime);
				}
				//保存起始时间用于显示，只显示<时分>
				shortDayTimes.put(key,formatDateTime(dataInfo.startTime));
			}else{
				long temp = dataInfo.startTime;//记录每个分段的起始时间
				for (Long splitTime : dataInfo.splitTimeList) {
					key = formatDate(splitTime);
					if (dayTimes.containsKey(key)) {
						dayTimes.put(key, dayTimes.get(key) + splitTime-temp);
					} else {
						dayTimes.put(key , splitTime - temp);
					}
					//保存起始时间用于显示，只显示<时分>
					shortDayTimes.put(key,formatDateTime(temp));
					temp = splitTime;
				}
				// The tail after the last split goes to the last split's day, and that day's label
				// is then reset to the file's own start time.
				dayTimes.put(key, dayTimes.get(key) + dataInfo.endTime - temp);
				//保存起始时间用于显示，只显示<时分>
				shortDayTimes.put(key,formatDateTime(dataInfo.startTime));
			}
		}
	}
	

	/**更新进度条比例**/
	private boolean updatePlaybackFileScale() {
		// 计算总时长
		long totalTime = 0;
		for (Long time : dayTimes.values()) {
			totalTime += time;
		}
		int scaleTotal = getMax();
		if (scaleTotal == 0) {
			scaleTotal = DisplayUtils.getDisplaySize(getContext()).widthPixels - DisplayUtils.dip2px(getContext(), 30);
		}
		if (totalTime == 0) {
			return false;
		}
		// 3600 recorded seconds over 1200 px give 3600000 / 1200 = 3000 ms per pixel; before
		// layout the width falls back to screen width minus 30 dp.
		scaleTime = (int) (totalTime * 1000 / scaleTotal);
		if (scaleTime == 0) {
			return false;
		}
		// 按照时长和比例计算各段的起始和结束范围
		int scaleStart = 0;
		// Each file gets duration * 1000 / scaleTime pixels with one pixel left between files: at
		// 3000 ms/px a 600 s file spans 0..200 and the next starts at 201.
		for (PlaybackFileInfo info : datas) {
			info.cropStart = scaleStart;
			scaleStart += ((int) (info.duration * 1000 / scaleTime));
			info.cropEnd = scaleStart;
			scaleStart++;
		}
		return true;
	}

	/**格式化秒级时间戳为日期**/
	private String formatDate(long time) {
		// Both wrappers take seconds and always format in GMT+0.
		return formatDate(time * 1000, false);
	}

	public String formatDateTime(long millisTime) {
		return formatDateTime(millisTime * 1000, false);
	}

	private SimpleDateFormat simpleDateFormat;
	private SimpleDateFormat dateFormat;
	private String formatDateTime(long millisTime,boolean localZone)
	{
		// The formatter is created once, so the zone chosen on the first call applies to every
		// later call whatever localZone is passed.
		if(simpleDateFormat == null)
		{
			simpleDateFormat = new SimpleDateFormat(DateFormateConstant.getDayTime(), GlobalConfig.curLocale);
			if(!localZone)
			{
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			}
		}
		return simpleDateFormat.format(millisTime);
	}
	public String formatDate(long millisTime,boolean localZone)
	{
		if(dateFormat == null)
		{
			dateFormat = new SimpleDateFormat(DateFormateConstant.getDate(), GlobalConfig.curLocale);
			if(!localZone)
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		}
		return dateFormat.format(millisTime);
	}

	/**
	 * 根据 触点当前时间计算 其对应的百分比进度
	 */
	private float getPointRatio(List<PlaybackFileInfo> mDatas,  int index){
		return (float)(mDatas.get(index).cropStart + 1) / (float)getMax();
	}

	/**
	 * 获取播放时间戳
	 */
	long getTimeByProgress(int progressTemp) {
		// With no files this returns the current local wall-clock time in seconds.
		long playtime = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
		playtime /= 1000;
		// 遍历列表 寻找播放时间点是否在片段中
		if(datas != null && !datas.isEmpty()){
			boolean isFindTimeInfo = false; // 标识是否已经找到时间片段
			for (PlaybackFileInfo ci : datas) {
				if(progressTemp >= ci.cropStart && progressTemp <= ci.cropEnd){
					isFindTimeInfo = true;
					playtime = ci.startTime;
					if(ci.cropEnd==ci.cropStart || progressTemp == ci.cropStart){
						playtime = ci.startTime;
					}else if(progressTemp==ci.cropEnd){
						playtime = ci.startTime + ci.duration;
					}else {
						// For range 0..200 and progress 50: 50 * 1000 / 200 = 250 per mille, so a
						// 600 s file gives startTime + 150.
						int posTemp =  progressTemp - ci.cropStart;
						posTemp = posTemp * 1000/ (ci.cropEnd - ci.cropStart);
						playtime = ci.startTime + ci.duration * posTemp / 1000;
					}
					break;
				}
			}
			if (!isFindTimeInfo) { // 播放时间点未在片段中 且 未寻找到匹配 即认为是在列表起始时间或尾部
				PlaybackFileInfo globalEnd = datas.get(datas.size() - 1);
				// Past the last file this returns its endTime; anything else unmatched (before the
				// first file, or a one-pixel gap between files) returns the next file's startTime.
				if(progressTemp>globalEnd.cropEnd){
					playtime = globalEnd.endTime;
				}else{
					playtime = datas.get(0).startTime;
					for (PlaybackFileInfo ci : datas) {
						if (ci.cropStart > progressTemp) {
							playtime = ci.startTime;
							break;
						}
					}
				}
			}
		}
		return playtime;
	}

	long getCurrentTime() {
		return getTimeByProgress(getProgress());
	}

	/**根据播放时间偏移获取真实时间，毫秒**/
	public long getRealTimeByPlayTime(long lastRealTime,long duration){
		// lastRealTime and duration are in ms, and so is the result; a zero duration or an empty
		// list skips the file walk.
		if(datas ==null ||  datas.isEmpty()){
			return lastRealTime+duration;
		}
		if(duration == 0){
			return lastRealTime;
		}
		lastRealTime = lastRealTime / 1000;
		long realTimeResult;
		// The offset is rounded to whole seconds; the walk then works in seconds, and only the
		// result is scaled back to ms.
		float roundt = (float)duration / 1000;
		long  tempStart = Math.round(roundt);
		PlaybackFileInfo playbackFileInfo = null;
		for (PlaybackFileInfo ci : datas) {
			if (ci.startTime<=lastRealTime && lastRealTime<=ci.endTime) {
				playbackFileInfo = ci;
				break;
			}
		}
		if (playbackFileInfo!=null) {
			long value = Math.abs(tempStart);
			int index = datas.indexOf(playbackFileInfo);
			while (true) {
				// Forward walk: a file's remaining played seconds are its remaining real seconds
				// divided by compressRaito. E.g. anchor at the start of a 1000..1100 file with
				// ratio 2 and offset 30 s: 30 < round(100 / 2) = 50, so the result is (1000 + 30 *
				// 2) * 1000 = 1060000 ms.
				if (tempStart > 0) {
					long offsetValue = (playbackFileInfo.endTime - lastRealTime);
					// 取大、小、相等
					long valueDiv = Math.round((float) offsetValue / playbackFileInfo.compressRaito);
					if (value == valueDiv) {
						realTimeResult = playbackFileInfo.endTime * 1000;
						break;
					} else if (value > valueDiv) {
						// Moving on jumps the anchor to the next file's start, so gaps between
						// files use no played time; past the last file the offset is extrapolated
						// with that file's ratio.
						if (++index < datas.size()) {
							playbackFileInfo = datas.get(index);
							lastRealTime = playbackFileInfo.startTime;
						} else {
							realTimeResult = (lastRealTime * 1000 + (long) (1000 * (value * playbackFileInfo.compressRaito)));
							break;
						}
						value -= valueDiv;
					} else {
						realTimeResult = (lastRealTime * 1000 + (long) (1000 * (value * playbackFileInfo.compressRaito)));
						break;
					}
				} else {
					// Backward walk mirrors the forward one, measuring from the file start and
					// jumping to the previous file's end.
					long offsetValue = (lastRealTime - playbackFileInfo.startTime);
					// 取大、小、相等
					long valueDiv = Math.round((float) offsetValue / playbackFileInfo.compressRaito);
					if (value == valueDiv) {
						realTimeResult = playbackFileInfo.startTime * 1000;
						break;
					} else if (value > valueDiv) {
						if (--index >= 0) {
							playbackFileInfo = datas.get(index);
							lastRealTime = playbackFileInfo.endTime;
						} else {
							realTimeResult = (lastRealTime * 1000 - (long) (1000 * (value * playbackFileInfo.compressRaito)));
							break;
						}
						value -= valueDiv;
					} else {
						realTimeResult = (lastRealTime * 1000 - (long) (1000 * (value * playbackFileInfo.compressRaito)));
						break;
					}
				}
			}
		}else {
			// An anchor outside every file is shifted linearly and loses its sub-second part.
			realTimeResult = (lastRealTime+tempStart)*1000;
		}
		return realTimeResult;
	}

	/**获取锚点时间之后剩余的播放时长，单位秒**/
	public long getPlayTimeByAnchorTime(long lastRealTime){
		// Returns real seconds left: the rest of the file holding the anchor plus every later
		// file's endTime minus startTime, with no compressRaito; an anchor in no file gives 0.
		if( lastRealTime == 0||datas == null ||  datas.isEmpty()){
			return 0;
		}
		lastRealTime = lastRealTime / 1000;
		long realTimeResult = 0;
		PlaybackFileInfo playbackFileInfo = null;
		for (PlaybackFileInfo ci : datas) {
			if (ci.startTime<=lastRealTime && lastRealTime<=ci.endTime) {
				playbackFileInfo = ci;
				realTimeResult = ci.endTime - lastRealTime;
			}else if(playbackFileInfo != null){
				realTimeResult += ci.endTime - ci.startTime;
			}
		}
		return realTimeResult;
	}
}
