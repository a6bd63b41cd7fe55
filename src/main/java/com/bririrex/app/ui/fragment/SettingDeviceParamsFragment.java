/*
 * Edits one device setting chosen by paramTag: speaker volume, record size, image quality, display
 * mode or fetch-video mode. setParameters must run before onCreateView, since it supplies the
 * device, the tag and the device service that every later step uses. onCreateView inflates the
 * layout, and initView binds the views, shows only the tag's section, attaches listeners and fills
 * the lists from device.params. A list click writes the choice into device.params and the adapter
 * at once, and the VTask it builds saves it with generalSaveParams and restores the remembered
 * previous position if the fault number is nonzero. Volume is stored in device.params only after a
 * successful save.
 */
package com.bririrex.app.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.bz.devmgr.model.GeneralParam;
import com.bririrex.app.sdk.bz.devmgr.service.DeviceService;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.util.NumUtil;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.MSimpleListAdapter;
import com.bririrex.app.ui.widget.VoiceSeekBar;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

import java.util.ArrayList;
import java.util.List;

public class SettingDeviceParamsFragment extends AbsFragment {

	/**
	 * Tag values for setParameters; each picks one section in displayCtrlByParamTag and a title in
	 * getTitle, and PARAMS_RECORD_SIZE has no title, so getTitle returns null for it.
	 */
	public final static int PARAMS_VOICE = 0;
	public final static int PARAMS_RECORD_SIZE = 1;
	public final static int PARAMS_GRAPHIC_QC = 4;
	public final static int PARAMS_VIDEO_MODE = 3;
	public final static int PARAMS_FETCH_VIDEO = 5;

	public static final String TAG = "SettingDeviceParamsFragment";

	private View mView;
	private LayoutInflater mInflater;
	protected VoiceSeekBar voiceSeekBar;
	private String[] lableTexts, displayModeTexts;
	private ListView graphicQCList, displayModeList, recSizeListView, fetchVideoListView;
	private TextView graphicQCLable, recordTimeText;
	private DeviceService devService;
	private Device device;
	private int paramTag;
	private MSimpleListAdapter qcAdapter, displayModeAdapter, fetchVideoModeAdapter;
	private Drawable[] lableImageIcons;
	/**
	 * The PreviousPosition fields hold the last choice the device accepted and are what a failed
	 * save rolls back to. selectMode is the fetch-video row currently shown, since device.params
	 * keeps that mode only as eventBefore and eventAfter times.
	 */
	private int qcPreviousPosition, displayModePreviousPosition, selectModePreviousPosition, selectMode;
	private WaitingDialog waitDialog;
	private View recSizeLayout, fetchVideoLayout;
	/**
	 * Record-time format loaded in initData; refreshRecordTime passes the time through it, so it
	 * stays empty until initData runs.
	 */
	private String mFormat = "";

	/**
	 * Hides all five sections first, then shows only the one for paramTag; an unknown tag leaves
	 * every section hidden.
	 */
	private void displayCtrlByParamTag() {
		voiceSeekBar.setVisibility(View.GONE);
		recSizeLayout.setVisibility(View.GONE);
		fetchVideoLayout.setVisibility(View.GONE);
		mView.findViewById(R.id.graphic_qc_layout).setVisibility(View.GONE);
		mView.findViewById(R.id.display_mode_layout).setVisibility(View.GONE);
		switch (paramTag) {
		case PARAMS_VOICE:
			voiceSeekBar.setVisibility(View.VISIBLE);
			break;
		case PARAMS_RECORD_SIZE:
			recSizeLayout.setVisibility(View.VISIBLE);
			break;
		case PARAMS_GRAPHIC_QC:
			mView.findViewById(R.id.graphic_qc_layout).setVisibility(View.VISIBLE);
			break;
		case PARAMS_VIDEO_MODE:
			mView.findViewById(R.id.display_mode_layout).setVisibility(View.VISIBLE);
			break;
		case PARAMS_FETCH_VIDEO:
			fetchVideoLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void initData() {
		mFormat = getStrings(R.string.setting_exp_record_time);
		DeviceParamInfo paramInfo = device.params;
		voiceSeekBar.setVoice(paramInfo.sound);
		// When the device can report quality, the labels come from the resolutions whose P_xxx[1]
		// entry is non-empty, from 1600 down to 480. Otherwise a fixed array is picked by the
		// first matching check in the order 2K, 1296P, 2K plus, falling back to HD.
		if (paramInfo.support_query_quality) {
			List<String> list = new ArrayList<String>();
			if (!StringUtils.isEmpty(paramInfo.P_1600[1])) {
				list.add(getStrings(R.string.video_record_quality_1600));
			}
			if (!StringUtils.isEmpty(paramInfo.P_1440[1])) {
				list.add(getStrings(R.string.video_record_quality_1440));
			}
			if (!StringUtils.isEmpty(paramInfo.P_1296[1])) {
				list.add(getStrings(R.string.video_record_quality_1296));
			}
			if (!StringUtils.isEmpty(paramInfo.P_1080[1])) {
				list.add(getStrings(R.string.video_record_quality_1080));
			}
			if (!StringUtils.isEmpty(paramInfo.P_720[1])) {
				list.add(getStrings(R.string.video_record_quality_720));
			}
			if (!StringUtils.isEmpty(paramInfo.P_480[1])) {
				list.add(getStrings(R.string.video_record_quality_480));
			}
			lableTexts = list.toArray(new String[list.size()]);

		} else if (device.isSuport2K()) {
			lableTexts = getRes().getStringArray(R.array.graphic_level_2k);
		} else if (device.isSuport1296P()) {
			lableTexts = getRes().getStringArray(R.array.graphic_level_1296p);
		} else if (device.isSuport2KPlus()) {
			lableTexts = getRes().getStringArray(R.array.graphic_level_2kplus);
		} else {
			lableTexts = getRes().getStringArray(R.array.graphic_level_hd);
		}

		// device.params.graphicQC is used as an index into lableTexts, both as the checked row
		// here and in refreshRecordTime.
		qcAdapter = new MSimpleListAdapter(getActivity(), lableTexts, null, R.layout.graphic_level_line,
				paramInfo.graphicQC);
		graphicQCList.setAdapter(qcAdapter);
		qcPreviousPosition = paramInfo.graphicQC;
		// Must follow the assignments of mFormat and lableTexts above, since refreshRecordTime
		// reads both.
		refreshRecordTime();

		displayModeTexts = getRes().getStringArray(R.array.display_modes);
		displayModeAdapter = new MSimpleListAdapter(getActivity(), displayModeTexts, R.layout.graphic_level_line,
				paramInfo.displayMode);
		displayModeList.setAdapter(displayModeAdapter);
		displayModePreviousPosition = paramInfo.displayMode;
		// The fetch-video list starts at the row NumUtil derives from the params, which also
		// becomes the rollback position.
		selectMode = NumUtil.initFetchVideoMode(paramInfo);
		String[] select_mode = getRes().getStringArray(R.array.fetch_video_modes);
		fetchVideoModeAdapter = new MSimpleListAdapter(getActivity(), select_mode, R.layout.graphic_level_line, selectMode);
		fetchVideoListView.setAdapter(fetchVideoModeAdapter);
		selectModePreviousPosition = selectMode;

	}

	private void initListener() {
		// One listener serves all three lists and branches on paramTag rather than on the clicked
		// list, which works because only the tag's section is visible.
		AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Clicking the row already in effect returns without saving; fetch-video compares
				// with selectMode because the params hold only the two event times.
				if (paramTag == PARAMS_GRAPHIC_QC) {
					if (position == device.params.graphicQC) {
						return;
					}
				}else if(paramTag==PARAMS_VIDEO_MODE){
					if(position==device.params.displayMode){
						return;
					}
				}else if(paramTag==PARAMS_FETCH_VIDEO){
					if(position==selectMode )
						return;
				}
				
				if(paramTag==PARAMS_GRAPHIC_QC){
					// Only quality changes show the waiting dialog, and a new one is created only
					// when none is showing; doPost dismisses it.
					if(waitDialog == null
		            || !waitDialog.isShowing())
					{
						waitDialog = WaitingDialog.createGeneralDialog(getContext(),activity.getString(R.string.comm_setting));
				        waitDialog.show(10);
					}
					// The choice is applied to the model and the list before the save, so the
					// record time updates at once; doPost undoes it on failure.
					device.params.graphicQC = position;
					qcAdapter.setCheckedItem(position);
					refreshRecordTime();
				}else if(paramTag==PARAMS_VIDEO_MODE){
					device.params.displayMode = position;
					displayModeAdapter.setCheckedItem(position);
				}else if(paramTag==PARAMS_FETCH_VIDEO){
					selectMode = position;
					// NumUtil turns the row into {event before, event after}, which are copied
					// into the params here, and doBackground sends the same pair as
					// event_before_time and event_after_time.
					int[] action_time = NumUtil.getFetchVideoModeValue(position);
					device.params.eventBefore = action_time[0];
					device.params.eventAfter = action_time[1];
					fetchVideoModeAdapter.setCheckedItem(position);
				}

				new VTask<Object, Integer>() {

					@Override
					protected Integer doBackground(Object bgParam) {
						GeneralParam param = new GeneralParam();
						if(paramTag==PARAMS_GRAPHIC_QC){
							// Rows 0, 1 and 2 map to "high", "middle" and "low" for the
							// image_quality key.
							String levelStr = JsonUtils.turnInt2String(position, new int[]{0, 1, 2}, new String[]{"high","middle","low" } );
							param.strParam.put("image_quality", levelStr);
						}else if(paramTag==PARAMS_VIDEO_MODE){
							param.intParam.put("display_mode", position);
						}else if(paramTag==PARAMS_FETCH_VIDEO){
							int[] action_time = NumUtil.getFetchVideoModeValue(position);
							param.intParam.put("event_before_time", action_time[0]);
							param.intParam.put("event_after_time", action_time[1]);
						}
						int faultNo = devService.generalSaveParams(device,param).faultNo;
						
						// Only a successful quality save notifies the live manager of the new
						// position.
						if(faultNo==0){
							if(paramTag==PARAMS_GRAPHIC_QC)
								AppLib.getInstance().liveMgr.notifyResRatioChanged(position);
						}
						return faultNo;
					}

					@Override
					protected void doPost(Integer result) {
		            	// The dialog is dismissed before any other check, so it closes on success,
		            	// on failure and when the fragment is hidden.
		            	if(waitDialog!=null){
		            		waitDialog.dismiss();
		            		waitDialog = null;
		            	}
		            	
		            	// Success with a hidden fragment needs nothing more, but a failure still
		            	// falls through, so device.params is restored even when the page is not
		            	// shown.
		            	if (result == 0 && !SettingDeviceParamsFragment.this.isVisible()) {
							return;
						}
						if (device.params != null) {
							// Example: quality at row 0 and row 2 clicked. On fault 0,
							// qcPreviousPosition becomes 2; otherwise graphicQC and the checked
							// row go back to 0, the record time is redrawn and a save-failed toast
							// appears.
							if (result == 0) {
								if(paramTag==PARAMS_GRAPHIC_QC){
									qcPreviousPosition = position;
								}else if(paramTag==PARAMS_VIDEO_MODE){
									displayModePreviousPosition = position;
								}else if(paramTag==PARAMS_FETCH_VIDEO){
									selectModePreviousPosition = position;
								}
							} else {
								if(paramTag==PARAMS_GRAPHIC_QC){
									device.params.graphicQC = qcPreviousPosition;
									qcAdapter.setCheckedItem(qcPreviousPosition);
									refreshRecordTime();
								}else if(paramTag==PARAMS_VIDEO_MODE){
									device.params.displayMode = displayModePreviousPosition;
									displayModeAdapter.setCheckedItem(displayModePreviousPosition);
								}else if(paramTag==PARAMS_FETCH_VIDEO){
									selectMode = selectModePreviousPosition;
									int[] action_times = NumUtil.getFetchVideoModeValue(selectModePreviousPosition);
									device.params.eventBefore = action_times[0];
									device.params.eventAfter = action_times[1];
									fetchVideoModeAdapter.setCheckedItem(selectModePreviousPosition);
								}
								VToast.makeShort(R.string.comm_msg_save_failed);
							}
						}		            	
					}

				};

			}
		};

		graphicQCList.setOnItemClickListener(itemListener);
		displayModeList.setOnItemClickListener(itemListener);
		fetchVideoListView.setOnItemClickListener(itemListener);
		// onStartChange disables the activity's gestures while the bar is dragged, and
		// onVoiceChange enables them again before saving.
		voiceSeekBar.setOnVoiceChangeListener(new VoiceSeekBar.OnVoiceChangeListener() {
			@Override
			public void onVoiceChange(int newVoice) {
				if (activity instanceof AbsActionbarActivity) {
					((AbsActionbarActivity) activity).setGestureEnable(true);
				}
				SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
					// Captured when the task is created, so the background save sends this value.
					// onPostExecute stores this same value once the device accepts it.
					int voice = voiceSeekBar.getVoice();

					@Override
					protected Integer doInBackground(Object... params) {
						GeneralParam param = new GeneralParam();
						param.intParam.put("speaker_turn", voice);
						return devService.generalSaveParams(device, param).faultNo;
					}

					@Override
					protected void onPostExecute(Integer result) {
						// Unlike the list saves, a hidden fragment skips the whole result, so a
						// successful volume change is not stored in device.params in that case.
						if (!SettingDeviceParamsFragment.this.isVisible()) {
							return;
						}
						if (result == 0) {
							device.params.sound = voice;
						} else {
							VToast.makeShort(R.string.comm_msg_save_failed);
						}
					}
				});

			}

			@Override
			public void onStartChange() {
				if (activity instanceof AbsActionbarActivity) {
					((AbsActionbarActivity) activity).setGestureEnable(false);
				}
			}
		});

	}

	/**
	 * Binds every view before displayCtrlByParamTag, initListener and initData, which all
	 * dereference these fields.
	 */
	private void initView() {
		voiceSeekBar = (VoiceSeekBar) mView.findViewById(R.id.voice_seekbar);
		graphicQCList = (ListView) mView.findViewById(R.id.quality_list);
		recordTimeText = (TextView) mView.findViewById(R.id.record_time_text);
		graphicQCLable = (TextView) mView.findViewById(R.id.graphic_qc_labele);
		displayModeList = (ListView) mView.findViewById(R.id.display_mode_list);
		recSizeLayout = mView.findViewById(R.id.rec_size_layout);
		recSizeListView = (ListView) mView.findViewById(R.id.rec_size_list);
		fetchVideoLayout = mView.findViewById(R.id._fetch_video_layout);
		fetchVideoListView = (ListView) mView.findViewById(R.id._fetch_video_list);

		displayCtrlByParamTag();
		initListener();
		initData();
	}

	@Override
	public String getTitle() {
		if (PARAMS_VOICE == paramTag)
			return getStrings(R.string.setting_title_voice_adjust);
		else if (PARAMS_GRAPHIC_QC == paramTag)
			return getStrings(R.string.setting_title_graphic_QC);
		else if (PARAMS_VIDEO_MODE == paramTag)
			return getStrings(R.string.setting_title_video_mode);
		else if (PARAMS_FETCH_VIDEO == paramTag)
			return getStrings(R.string.setting_lable_device_img_fetch_video);
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = VViewInflate.inflate(R.layout.setting_fragment_device_parameters_layout, null);
		mInflater = inflater;
		initView();
		return mView;
	}

	/**
	 * Shows the current quality label and its record time, e.g. with three labels and graphicQC 1
	 * it shows the second label. It returns early, leaving the old text, when no device is set,
	 * the fragment is not added, or graphicQC is past the label array.
	 */
	public void refreshRecordTime() {
		if (device == null
				|| !this.isAdded())
			return;
		int qc = device.params.graphicQC;
		if(qc>=lableTexts.length)
			return;

		// getRecordTime's result is multiplied by 1000 before TimeUtils.generateTime formats it
		// and mFormat wraps it.
		long recordTime = device.params.getRecordTime(qc, false,device);

		String prefix = getStrings(R.string.setting_title_graphic_QC);
		String showInfo = String.format(mFormat, TimeUtils.generateTime(recordTime * 1000));
		prefix = prefix + ": " + lableTexts[device.params.graphicQC];

		graphicQCLable.setText(prefix);
		recordTimeText.setText(showInfo);
	}

	/**
	 * Must be called before onCreateView; takes the device manager as the DeviceService used for
	 * every save.
	 */
	public void setParameters(Device device, int parmTag) {
		devService = AppLib.getInstance().devMgr;
		this.device = device;
		this.paramTag = parmTag;
	}

	@Override
	protected boolean shouldReconnectAp() {
		return false;
	}

}
