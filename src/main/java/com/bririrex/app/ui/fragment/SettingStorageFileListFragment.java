/*
 * Lists the files on a device's first storage, newest first, and lets the user pick some to copy
 * to its second storage. setParameters must supply the Device before onCreateView, because
 * initView reads it to show the cached list and then starts initData, which asks the device for
 * fresh storage info and a new file list in the background and redraws on success. The number of
 * files that can be picked is capped by epaceNum, which upateData works out from free space and
 * oneFileSpace. Every path that changes selectList also refreshes selectNum and the title.
 * Confirming the dialog runs doCopyFile, which closes the fragment on success, and message 327953
 * closes it too.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.livemgr.mode.DevFileInfo;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * Registered as an IMsgObserver in initView and unregistered in onDestroy, so msgArrival only
 * fires while the view exists.
 */
public class SettingStorageFileListFragment extends AbsFragment implements IMsgObserver {

    private static final String  TAG         = "SettingStorageFileListFragment";

    private View             allSelectLayout;
    private ImageView        allSelectImg;
    private TextView             selectTv;
    private ListView             listView;
    private TextView             spaceTv;
    private TextView             copyBtnTv;
    private TextView             emptyTv;
    private View             titleLayout;

    private Device               device;
    private FileListAdapter      adapter;
    private SimpleDateFormat dateFormat;
    private InfoSimpleDlg copyFileDialog;

    /**
     * Replaced as a whole on each load rather than edited in place, and the adapter reads this
     * field on every call, so a notifyDataSetChanged after the swap is enough to redraw.
     */
    private List<DevFileInfo> fileInfoList = new ArrayList<DevFileInfo>();
    /**
     * Kept across list reloads, so membership depends on DevFileInfo's equals and hashCode.
     */
    private HashSet<DevFileInfo> selectList = new HashSet<DevFileInfo>();
    /**
     * Upper bound on how many files may be selected, set by upateData; it is zero or negative when
     * free space is below the 512 MiB margin, which blocks every selection.
     */
    private long                 epaceNum;
    /**
     * Mirror of selectList.size() that getTitle shows.
     */
    private int                  selectNum;
    private boolean              isSelectAll = false;

    /**
     * View holder kept as the row's tag; info is rebound on every getView so the shared click
     * listener acts on the row's current file.
     */
    class Hodler {
        TextView  timeText;
        ImageView selectImg;
        ImageView flagImg;
        DevFileInfo  info;
    }

    @Override
    public String getTitle() {
        // An empty list gives an empty title instead of a count of zero.
        if (fileInfoList.isEmpty()) {
            return "";
        }else {
            return MessageFormat.format(getString(R.string.comm_title_choice_nums),     selectNum);
        }
    }

    @Override
    public void setParameters(Object paramObj) {
        // Must be called before onCreateView; a null device leaves the list unloaded.
        device = (Device) paramObj;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = VViewInflate.inflate(R.layout.fragment_setting_storage_file_list, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        allSelectImg = (ImageView) view.findViewById(R.id.all_select_img);
        selectTv = (TextView) view.findViewById(R.id.all_select_text);
        allSelectLayout = view.findViewById(R.id.all_select_layout);
        spaceTv = (TextView) view.findViewById(R.id.space_num_text);
        listView = (ListView) view.findViewById(R.id.file_list);
        copyBtnTv = (TextView) view.findViewById(R.id.copy_file_btn);
        emptyTv = (TextView) view.findViewById(R.id.folder_layout_girdView_emptyview);
        titleLayout = view.findViewById(R.id.tilte_select_layout);
        // Times are formatted in GMT+0, so startTime is shown as stored without a local offset
        // added.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", GlobalConfig.curLocale);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);
        // Registered before the list loads so the close message is caught even while the first
        // query is still running.
        AppLib.getInstance().alarmMgr.register(327953, this);
        copyBtnTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection only shows a toast and no dialog.
                if (selectList.isEmpty()) {
                    VToast.makeShort(R.string.album_msg_select_zero);
                    return;
                }
                // The count is taken at click time, so a reused dialog gets new text through
                // updateContentText.
                String tipMsg = String.format(getString(R.string.tips_copy_content_to_tf),  selectList.size());
                // The dialog and its listeners are built once; later clicks reuse it, and the
                // confirm listener reads selectList only when doCopyFile runs.
                if (copyFileDialog == null) {
                    copyFileDialog = DialogUitls.createConfirmDlg2(activity, tipMsg);
                    copyFileDialog.setConfirmBtnText(getString(R.string.comm_confirm));
                    copyFileDialog.setCancelBtnText(getString(R.string.comm_btn_cancel));
                    copyFileDialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doCopyFile();
                            copyFileDialog.dismiss();
                        }
                    });
                    copyFileDialog.setCancelCallBack(new VCallBack() {
                        @Override
                        public Object callBack(Object paramObj) {
                            copyFileDialog.dismiss();
                            return null;
                        }
                    });
                } else {
                    copyFileDialog.updateContentText(tipMsg);
                }
                // Guards against showing the same dialog twice.
                if (!copyFileDialog.isShowing()) {
                    copyFileDialog.show();
                }
            }
        });
        allSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before acting; selectAll may set it back to false when space
                // is short, and updateAllSelectState then shows that result.
                isSelectAll = !isSelectAll;
                if (isSelectAll) {
                    selectAll();
                }else {
                    selectCancel();
                }
                updateAllSelectState();
            }
        });
        // Shows the cached list at once, then initData replaces it with the device's answer.
        if (device != null) {
            fileInfoList = AppLib.getInstance().liveMgr.getFirstDevVideoFiles(device);
            Collections.sort(fileInfoList, new DayAndTimeComparator());
            upateData();
            adapter.notifyDataSetChanged();
            initData();
        }
    }

    public void selectAll() {
        // Returns early when everything is already selected, which skips the redraw and the title
        // update.
        if (selectList.size() == fileInfoList.size()) {
            return;
        }
        // All or nothing: if the whole list does not fit within epaceNum, nothing is added. For
        // example, 40 files with epaceNum 38 show the no-space toast.
        if (fileInfoList.size() > epaceNum) {
            isSelectAll = false;
            VToast.makeLong(R.string.storage_file_space_nospace);
            return;
        }
        for (DevFileInfo info : fileInfoList) {
            selectList.add(info);
        }
        adapter.notifyDataSetChanged();
        selectNum  = selectList.size();
        showTittle();
    }

    public void selectCancel() {
        // Nothing to clear, so the redraw is skipped.
        if (selectList.size() == 0) { return; }
        selectList.clear();
        adapter.notifyDataSetChanged();
        selectNum = selectList.size();
        showTittle();
    }

    private void upateData() {
        if (fileInfoList.isEmpty()) {
            emptyTv.setVisibility(View.VISIBLE);
            copyBtnTv.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
        }else {
            emptyTv.setVisibility(View.GONE);
            copyBtnTv.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
        }
        // Dereferences device, so callers only reach this after the null check in initView.
        String size = FileUtils.showFileSize(device.resStatis.ext_freeSize);
        // Keeps a 512 MiB margin free. With ext_freeSize 2147483648 and the default 41943040 per
        // file, (2147483648 - 536870912) / 41943040 gives 38.
        epaceNum = (device.resStatis.ext_freeSize - 512*1024*1024) / oneFileSpace();
        spaceTv.setText(MessageFormat.format(getString(R.string.storage_file_space), size));
        showTittle();
    }

    private void updateAllSelectState() {
        // The image's selected state and the label switch together, so the button reads as a
        // toggle.
        if (isSelectAll) {
            allSelectImg.setSelected(true);
            selectTv.setText(R.string.album_fragment_select_file_un_select);
        }else {
            allSelectImg.setSelected(false);
            selectTv.setText(R.string.comm_btn_check_all);
        }
    }

    private View.OnClickListener itemOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Hodler hodler = (Hodler) v.getTag();
            if (selectList.contains(hodler.info)) {
                selectList.remove(hodler.info);
                hodler.selectImg.setSelected(false);
            }else {
                // Removing a file is always allowed, but adding one is refused once the count
                // reaches epaceNum.
                if (selectList.size() >= epaceNum) {
                    VToast.makeLong(R.string.storage_file_space_nospace);
                    return;
                }
                selectList.add(hodler.info);
                hodler.selectImg.setSelected(true);
            }
            selectNum = selectList.size();
            // Keeps isSelectAll in step with manual picks: selecting the last row turns it on, and
            // deselecting any row turns it off.
            if (selectNum == fileInfoList.size()) {
                isSelectAll = true;
                updateAllSelectState();
            } else if (isSelectAll) {
                isSelectAll = false;
                updateAllSelectState();
            }
            showTittle();
        }
    };
    /**
     * Estimates one file's size for the space check and never returns zero, so the division in
     * upateData is safe. With five files or fewer it returns 40 MiB (41943040).
     */
    private long oneFileSpace() {
        long fileSize = 40*1024*1024l;
        // Only the first five entries, the newest after sorting, are sampled, and only names
        // containing _0060.mp4 or _0180.mp4 count.
        if (fileInfoList.size() > 5) {
            fileSize = 0;
            int tmpSize = 0;
            for (int i = 0;i < 5;i ++) {
                if (fileInfoList.get(i).name.contains("_0060.mp4") ||
                        fileInfoList.get(i).name.contains("_0180.mp4")) {
                    fileSize += fileInfoList.get(i).fileSize;
                    tmpSize ++;
                }
            }
            // Averages the matching samples. For example, fileSize 30000 and 50000 give 40000,
            // which becomes 40960000 after the scale by 1024.
            fileSize = tmpSize == 0 ? 0 : fileSize/tmpSize;
            // No match, or an average under 100, falls back to 40 * 1024, which the scale below
            // turns into the same 40 MiB default.
            if (fileSize < 100) {
                fileSize = 40 * 1024;
            }
            fileSize  *= 1024;
        }
        return fileSize ;
    }

    /**
     * Sorts by startTime in descending order, so the newest file comes first.
     */
    private class DayAndTimeComparator implements Comparator<DevFileInfo> {
        @Override
        public int compare(DevFileInfo lhs, DevFileInfo rhs) {
            long lhsTime = lhs.startTime;
            long rhsTime = rhs.startTime;
            if (lhsTime > rhsTime) {
                return -1;
            }else if (lhsTime < rhsTime) {
                return 1;
            }else {
                return 0;
            }
        }
    }

    class FileListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return fileInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return fileInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            Hodler hodler;
            // A recycled row keeps its holder and its click listener, and only the data binding
            // below is redone.
            if (convertView == null) {
                hodler = new Hodler();
                view = VViewInflate.inflate(activity, R.layout.fragment_setting_storage_itme, null);
                hodler.selectImg = (ImageView) view.findViewById(R.id.file_select_img);
                hodler.flagImg = (ImageView) view.findViewById(R.id.file_img_flg);
                hodler.timeText = (TextView) view.findViewById(R.id.file_time_text);
                view.setOnClickListener(itemOnclickListener);
                view.setTag(hodler);
            }else {
                view = convertView;
                hodler = (Hodler) convertView.getTag();
            }
            DevFileInfo info = (DevFileInfo) getItem(position);
            hodler.info = info;
            String recordType = "";
            if (VBaseFile.isRearCamFile(info.name)) {
                recordType = getStrings(R.string.storage_file_real);
            }
            // startTime is multiplied by 1000 before formatting, so it is read as seconds.
            // Rear-camera files get a suffix label.
            hodler.timeText.setText(dateFormat.format(info.startTime*1000L) + " " + recordType);
            // The check mark is set on every bind because recycled rows carry the previous item's
            // state.
            if (selectList.contains(info)) {
                hodler.selectImg.setSelected(true);
            }else {
                hodler.selectImg.setSelected(false);
            }
            // Any name containing .mp4 gets the video icon, and everything else gets the image
            // icon.
            if (info.name.contains(".mp4")) {
                hodler.flagImg.setImageResource(R.drawable.copy_file_video);
            }else {
                hodler.flagImg.setImageResource(R.drawable.copy_file_img);
            }
            return view;
        }
    }

    private void doCopyFile() {
        // Sends a copy of the set, taken on the UI thread before the task starts.
        final ArrayList<DevFileInfo> tmp = new ArrayList<>(selectList);
        new VTask<Void, Integer>() {
            @Override
            protected Integer doBackground(Void data) {
                // Sends the whole selection in one command, and only its faultNo is used.
                int noticNum = RemoteOptor.synSendCtrlCmd(device, AbsApi.COPYFILE_TO_SECOND_STORAGE
                        , tmp).faultNo;
                return noticNum;
            }

            @Override
            protected void doPost(Integer faultNo) {
                // Any nonzero faultNo is treated as a failure, and the fragment stays open.
                if (faultNo != 0) {
                    VToast.makeLong(R.string.storage_file_space_copy_fial);
                }else {
                    // Seeds the device's copy progress state: status 1, zero done, and the total
                    // set to the number sent. The notification at 2097154 then goes out before the
                    // fragment closes.
                    device.resStatis.status = 1;//拷贝状态
                    device.resStatis.success_num = 0;//初始化操作
                    device.resStatis.total_num = tmp.size();
                    VToast.makeLong(R.string.storage_file_space_tf_copying);
                    AppLib.getInstance().devMgr.notifyMessage(
                            2097154, true);
                    finish();
                }
            }
        };
    }

    private void initData() {
        new VTask<Void, Boolean>() {
            @Override
            protected Boolean doBackground(Void data) {
                // The storage info result is ignored, and only the file list query decides
                // success.
                RemoteOptor.synSendCtrlCmd(device, AbsApi.API_GetStorageInfo,null);
                return RemoteOptor.synSendCtrlCmd(device, AbsApi.FIRSTSTORAGE_FILELIST_QUERY
                        , null).faultNo == 0;
            }

            @Override
            protected void doPost(Boolean data) {
                // On failure the cached list already on screen is kept.
                if (data) {
                    fileInfoList = AppLib.getInstance().liveMgr.getFirstDevVideoFiles(device);
                    Collections.sort(fileInfoList, new DayAndTimeComparator());
                    // Recomputes epaceNum and the visibility of the views from the new list, while
                    // the current selectList is kept.
                    upateData();
                    VLog.v(TAG, "firstStorageFileListQuery size:" + fileInfoList.size());
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    protected boolean shouldReconnectAp(){
        return false;
    }

    @Override
    public boolean msgArrival(int msgId, Object data) {
        // Only message 327953 is handled. It closes the fragment on the UI thread because the
        // message may arrive on another thread.
        if (msgId == 327953) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // The dialog holds the activity, so it is dismissed before the fragment goes away.
        if (copyFileDialog != null && copyFileDialog.isShowing()) {
            copyFileDialog.dismiss();
            copyFileDialog = null;
        }
        super.onDestroy();
        AppLib.getInstance().alarmMgr.unRegister(this);
    }

}
