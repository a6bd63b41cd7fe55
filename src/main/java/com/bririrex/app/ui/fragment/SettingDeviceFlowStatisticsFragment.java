/*
 * Shows a device's data-flow figures as text and as a three-slice pie chart, and refreshes them
 * whenever the device manager reports message 1114115. setParameters must run before onCreateView,
 * because it supplies the device and creates the slice list that initData clears and refills.
 * onCreateView inflates the layout, registers for the message, binds the views in init and fills
 * them in initData. msgArrival later posts initData again, and onDestroy unregisters.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.CustomChartView;
import com.bririrex.app.ui.widget.CustomChartView.PieceInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SettingDeviceFlowStatisticsFragment extends AbsFragment implements IMsgObserver {
	private String tag = "SettingDeviceFlowStatisticsFragment";
	private CustomChartView chartView;
	private TextView spareFlowPerCenTv, spareFlowCenTv, curUsedFlowTv, curUsedFlowPerTv, hisUsedFlowTv,
			hisUsedFlowPerTv, spareFlowTv, spareFlowPerTv, totalFlowTv;
	private View mView;
	private Device device;
	/**
	 * Reused across refreshes; initData clears it before adding three new slices, so repeated
	 * messages never grow the chart.
	 */
	private List<PieceInfo> pieceInfos;
	
	/**
	 * Turns a ratio into a percentage truncated, not rounded, to two decimals. Appending "00"
	 * guarantees two digits after the point, e.g. 0.125 gives "12.5", then "12.500", then
	 * "12.50%", and 0.5 gives "50.00%". A zero ratio returns "(0)" instead.
	 */
	private String getPerFromData(double per){
		if(per == 0)
			return "(0)";
		else{
			String perStr = BigDecimal.valueOf(per * 100).toPlainString() + "00";
			return perStr.substring(0, perStr.indexOf(".")+3) + "%";
		}
	}
	/**
	 * Zero becomes "0M" without calling StringUtils; any other amount is formatted by
	 * StringUtils.convertFlowDataToStr.
	 */
	private String getStrFromData(long data){
		VLog.d("devtester", "getStrFromData:data:"+data);
		if(data == 0)
			return "0M";
		else
			return StringUtils.convertFlowDataToStr(data);
	}

	private void init() {
		chartView = (CustomChartView) mView.findViewById(R.id.flow_statistic_chart);
		spareFlowPerCenTv = (TextView) mView.findViewById(R.id.spare_flow_center_percent);
		spareFlowCenTv = (TextView) mView.findViewById(R.id.spare_flow_center_data);
		curUsedFlowTv = (TextView) mView.findViewById(R.id.network_flow_curused_data);
		curUsedFlowPerTv = (TextView) mView.findViewById(R.id.network_flow_curused_percent);
		hisUsedFlowTv = (TextView) mView.findViewById(R.id.flow_hisused_data);
		hisUsedFlowPerTv = (TextView) mView.findViewById(R.id.flow_hisused_percent);
		spareFlowTv = (TextView) mView.findViewById(R.id.flow_spare_data);
		spareFlowPerTv = (TextView) mView.findViewById(R.id.flow_spare_percent);
		totalFlowTv = (TextView) mView.findViewById(R.id.total_flow);
	}

	/**
	 * Derives the figures from device.params and the relative device's sharing state, writes them
	 * to the views bound in init, then rebuilds the chart.
	 */
	private void initData() {
		String usedDataStr, usedDataPercent, totalDataStr, hisUsedDataStr, hisUsedDataPercent, spareDataStr, spareDatPercent;
		long totalData, curUsedDirectData, hisUsedDirectData, spareDirectData, curUsedData, curUsedSpareData, spareData;

		DeviceParamInfo paramInfo = device.params;
		totalData = paramInfo.dataDirectVolume + paramInfo.dataUnDirectVolume;
		hisUsedDirectData = paramInfo.dataDirectUsed + paramInfo.dataUnDirectUsed;
		if (device.vodRelativeDev.isSharing()) {
			curUsedDirectData = device.vodRelativeDev.shareInfo.currentUsed;
		} else
			curUsedDirectData = 0;
		// Spare is what the volume leaves after historic and current use, e.g. total 1000, history
		// 300 and current 200 give spare 500 and percentages 30.00%, 20.00% and 50.00%.
		spareDirectData = totalData - hisUsedDirectData - curUsedDirectData;

		curUsedData = curUsedDirectData;
		curUsedSpareData = spareDirectData;
		spareData = spareDirectData;

		usedDataStr = getStrFromData(curUsedData);
		// Defaults shown while the total is zero; the historic percentage defaults to "0" while
		// the others use "(0)".
		usedDataPercent = spareDatPercent = "(0)";
		hisUsedDataStr = getStrFromData(hisUsedDirectData);
		hisUsedDataPercent = "0";
		spareDataStr = getStrFromData(spareData);
		totalDataStr = "(" + getString(R.string.camera_total_flow_data) + getStrFromData(totalData) + ")";
		// Skipping the ratios at zero total avoids a division by zero, which for doubles would
		// give NaN or infinity instead of a percentage.
		if (totalData != 0) {
			usedDataPercent = getPerFromData((double) curUsedData / totalData);
			hisUsedDataPercent = getPerFromData((double) hisUsedDirectData / totalData);
			spareDatPercent = getPerFromData((double) spareData / totalData);
		}

		spareFlowPerCenTv.setText(spareDatPercent);
		spareFlowCenTv.setText(spareDataStr);
		curUsedFlowTv.setText(usedDataStr);
		curUsedFlowPerTv.setText(usedDataPercent);
		hisUsedFlowTv.setText(hisUsedDataStr);
		hisUsedFlowPerTv.setText(hisUsedDataPercent);
		spareFlowTv.setText(spareDataStr);
		spareFlowPerTv.setText(spareDatPercent);
		totalFlowTv.setText(totalDataStr);
		// 设置饼图数据
		PieceInfo usedDataPiece = new PieceInfo();
		// Slices go in the order current, spare, historic; pieceColor holds a color resource id,
		// and the spare slice uses curUsedSpareData, which equals the spare amount.
		usedDataPiece.pieceSize = curUsedData;
		usedDataPiece.pieceColor = R.color.cur_used_flow;
		PieceInfo spareDataPiece = new PieceInfo();
		spareDataPiece.pieceSize = curUsedSpareData;
		spareDataPiece.pieceColor = R.color.spare_flow;
		PieceInfo hisUsedDataPiece = new PieceInfo();
		hisUsedDataPiece.pieceSize = hisUsedDirectData;
		hisUsedDataPiece.pieceColor = R.color.his_used_flow;
		pieceInfos.clear();
		pieceInfos.add(usedDataPiece);
		pieceInfos.add(spareDataPiece);
		pieceInfos.add(hisUsedDataPiece);
		chartView.setPieceInfos(pieceInfos);
		// Requests a redraw so the chart draws the new slices.
		chartView.invalidate();
	}

	@Override
	public String getTitle() {
		return this.getStrings(R.string.setting_title_camera_flow_statistics);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		VLog.d(tag, "--------onCreateView--------");
		mView = VViewInflate.inflate(R.layout.setting_fragment_device_flow_statistics_layout, null);

		// Listens for message 1114115 until onDestroy unregisters; each arrival reruns initData
		// through msgArrival.
		AppLib.getInstance().devMgr.register(1114115, this);
		init();
		initData();
		return mView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLib.getInstance().devMgr.unRegister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected boolean shouldReconnectAp() {
		return false;
	}

	@Override
	public void setParameters(Object parameters) {
		device = (Device) parameters;
		pieceInfos = new ArrayList<PieceInfo>();
	}
	/**
	 * Handles only message 1114115, by posting initData to the application's global UI handler so
	 * the views are updated there instead of in the caller's thread; it returns false for every
	 * message.
	 */
	@Override
	public boolean msgArrival(int what, Object obj) {
		switch (what) {
		case 1114115:
			VApplication.getApplication().globalUiHanlder.post(new Runnable() {

				@Override
				public void run() {
					initData();
				}
			});
			break;
		}
		return false;
	}

}
