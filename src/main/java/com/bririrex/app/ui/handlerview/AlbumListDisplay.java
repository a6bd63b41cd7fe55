/*
 * Shows the photo and video files of one album as a three-column grid grouped under day headers,
 * and drives selection, sharing, filtering, saving, deleting and camera downloads for them.
 * init(Intent) or init(int) must run first: it resolves the album key and device, builds the
 * adapter, starts two background loads and creates the bottom menu dialog. The load tasks query
 * the local resource service, drop duplicates, sort newest first and number day sections before
 * replacing fileList, which ThumbListAdapter renders. In selection mode, selectSet, videoSelectNum
 * and the bottom menu are kept in step through updateSelectNum. Download manager callbacks pass
 * through uiHandler to update the progress of visible cells.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.api.AbsApi;
import com.bririrex.app.sdk.api.RemoteOptor;
import com.bririrex.app.sdk.bz.albummgr.FileDownloadListener;
import com.bririrex.app.sdk.bz.albummgr.handler.AlbumPhotosModeHandler;
import com.bririrex.app.sdk.bz.albummgr.mode.FileLoadInfo;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.albummgr.service.DownloadMgr;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.bz.confmgr.service.ConfigMgr;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.phone.bs.NetworkMgr;
import com.bririrex.app.sdk.contast.DateFormateConstant;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.framework.language.VTimeFormat;
import com.bririrex.app.sdk.utils.AsyncUtils;
import com.bririrex.app.sdk.utils.FileOptUtils;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VItemTask;
import com.bririrex.app.sdk.utils.file.FileCompatUtils;
import com.bririrex.app.sdk.utils.thumb.ThumbnailerUtils;
import com.bririrex.app.sdk.widget.WeakHandler;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.activity.ImgFilterActivity;
import com.bririrex.app.ui.activity.LocalPlayerActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.handlerbean.AlbumPathHolder;
import com.bririrex.app.ui.handlerview.ddsport.SportHandHelper;
import com.bririrex.app.ui.share.Share2;
import com.bririrex.app.ui.util.AntiShakeUtils;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.GlideUtils;
import com.bririrex.app.ui.util.NetworkUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.util.widget.WeakVTask;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.gridview.StickyGrid.StickyGridHeadersGridView;
import com.bririrex.app.ui.widget.gridview.StickyGrid.StickyGridHeadersSimpleAdapter;
import com.bririrex.app.ui.widget.progresswheel.SimpleDownProgress;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Registered with the local resource manager under message code 197892 in initDownloadListener and
 * unregistered in onDestroy. Many methods cast context to Activity or AbsActionbarActivity, so the
 * view must be created with such an activity as its context.
 */
public class AlbumListDisplay extends AbsHandlerView implements IMsgObserver {
    public static final String TAG = "AlbumListDisplay";

    /**
     * Called by updateSelectNum after every selection change; isSelectAll is true only when the
     * list is non-empty and every file in it is selected.
     */
    public interface IFileSelectListener {
        void selectNumCallBack(int selectNum, boolean isInSelectMode, boolean isSelectAll);
    }

    public static final int NUM_COLUMN = 3;
    /**
     * Row limit for each query in InitLoadDataTask. For a device album with an associated device,
     * up to four queries run, so the first list can hold up to 160 files before duplicates are
     * removed.
     */
    public static final int PRE_LOAD_FILE_SIZE = 40;
    public static final String TITLE_KEY = "title_key";
    public static final String FILE_LIST_KEY = "file_list_key";
    public static final String KEY_DELETE_MODE_TYPE = "key_delete_mode_type";
    public static final String KEY_DELETE_MODE_ID = "key_delete_mode_id";
    public static final String FROM_WHICH_ACTIVITY = "from_which_activity";
    public static final String IS_FROM_CAMERASFRAGMENT = "is_from_camerasfragment";
    /**
     * Download button states in camera mode. updateDownMenu sets them and downFile reads them:
     * DOWN_ALL and DOWN_PART start downloads of the selection, and the two stop states cancel
     * them.
     */
    private static final int DOWN_ALL = 0;
    private static final int DOWN_STOP_ALL = 1;
    private static final int DOWN_PART = 2;
    private static final int DOWN_STOP_PART = 3;
    /**
     * Request code passed when startImagePagerActivity opens the image pager for a result.
     */
    public static final int FULL_IMG_REQUEST_CODE = 0;

    private Date curren;
    /**
     * Set once in iniGlobalVariables. getFileDate labels any file created after it as today, so
     * this boundary does not move while the view lives.
     */
    private long todayTime;
    private String bssid;
    private Device mDev;
    private LocalResService resMgr;
    protected NetworkMgr networkMgr;
    private ConfigMgr configMgr;
    /**
     * Backing list of the adapter. The load tasks replace it as a whole, already sorted newest
     * first and with section numbers set.
     */
    private List<VBaseFile> fileList;
    private StickyGridHeadersGridView ablumGridView;
    private TextView emptyView;
    private BottomDialog bottomDlg;
    private View bottomMenu;
    /**
     * Files picked in selection mode. selectCancel and exitSelectMode clear it; selectAll fills it
     * with every file, and so does downFile when it is empty.
     */
    private HashSet<VBaseFile> selectSet;
    private ThumbListAdapter dayListAdapter;
    private String acitonBarTitleFormat;

    /**
     * Cell sizes are computed in iniGlobalVariables from the shorter screen side; the height
     * equals the width, so cells are square.
     */
    private int fileItemWidth;
    private int fileItemHeight;
    private int spacing;
    private Context context;
    private int dayItemWidth;
    private int dayItemPadingButtom;


    /**
     * what codes for uiHandler messages. The first four are sent by the listener built in
     * initDownloadListener, with the FileLoadInfo as obj.
     */
    public final int DOWN_PROGRESS = 1;
    public final int DOWN_CANCEL = 2;
    public final int DOWN_ERROR = 3;
    public final int DOWN_FINISH = 4;
    public final int LIST_DATA_CHANGE = 5;

    /**
     * Holds an album key or one of the AlbumPhotosModeHandler KEY_ALL_* values, and it decides the
     * queries, the empty text and which menu buttons show. mAssociateDevFileListKey keeps -1000
     * unless init finds an associated slave device.
     */
    private int mfileListKey = -1000;
    private int mAssociateDevFileListKey = -1000;
    private LoadDataTask loadTask;
    private InitLoadDataTask initTask;
    private boolean isFirstInitData = true;

    private boolean isDeleteMode = false;
    private boolean isFromCamerasFragment = false;

    private DownloadMgr downMgr;
    private FileDownloadListener downloadListener;
    protected IFileSelectListener fileSelectListener;

    /**
     * A single task group name shared by the item tasks of every Holder, so onDestroy can end all
     * of them with one destroyTaskGroup call.
     */
    private String itemTaskGroupName = VItemTask.obtainGroupName();
    private boolean isSelectMode = false;
    private String uuid;
    /**
     * Count of selected videos, kept next to selectSet by the click handler and selectAll.
     * updateSelectNum sets it back to 0 whenever the set is empty. Share and video filter are
     * refused when it is above 1, except in the all-images list.
     */
    private int videoSelectNum = 0;

    /**
     * Working state of doSection: sectionMap maps a fixed-format day key to its header id, and
     * section is the next id to hand out, starting from 1.
     */
    private int section = 1;
    private HashMap<String, Integer> sectionMap = new HashMap<>();
    /**
     * Set in onDestroy. InitLoadDataTask checks it before it touches any view.
     */
    private boolean isDestory = false;

    /**
     * Runs download callbacks on the handler's thread. Outside camera mode every message is
     * dropped, LIST_DATA_CHANGE included. Exceptions from an update are logged so that one bad
     * message does not escape handleMessage.
     */
    public WeakHandler<AlbumListDisplay> uiHandler = new WeakHandler<AlbumListDisplay>(this) {
        @Override
        public void handleMessage(Message msg) {
            if (!isFromCamerasFragment) {
                return;
            }
            try {
                switch (msg.what) {
                    case DOWN_PROGRESS:
                        onDownProgress((FileLoadInfo) msg.obj);
                        break;
                    case DOWN_CANCEL:
                        onDownCancel((FileLoadInfo) msg.obj);
                        break;
                    case DOWN_ERROR:
                        onDownError((FileLoadInfo) msg.obj);
                        break;
                    case DOWN_FINISH:
                        onDownFinish((FileLoadInfo) msg.obj);
                        break;
                    case LIST_DATA_CHANGE:
                        initData(false);
                    default:
                        break;
                }
            } catch (Exception e) {
                VLog.e(TAG, e);
            }
        }
    };
    private int moveOffsetHeight = 200;


    public static class HeaderViewHolder {
        public TextView dayTextView;
    }

    /**
     * View holder for one grid cell. Download callbacks also search these holders, matching
     * file.localUrl against the FileLoadInfo path. getView writes position and file again on each
     * bind.
     */
    public class Holder {
        public View albumLay;
        public ImageView indVideoImg;
        public ImageView fileCoverImg;
        public ImageView fileSelectImg;
        public ImageView fileFaveImg;
        public View moreLay;
        public TextView videoDurationTv;
        public SimpleDownProgress progress;
        public TextView dayTimeText;
        public VBaseFile file;
        public int position;
        public LinearLayout llSRTime;
        public ImageView fileSrCover;

        /**
         * The item tasks below read taskGroupName while fields are initialised, which happens
         * before the constructor body runs, so they take itemTaskGroupName. getView passes that
         * same name to the constructor anyway.
         */
        String taskGroupName = itemTaskGroupName;
        public VItemTask<VBaseFile, String> fileCoverTask = new VItemTask<VBaseFile, String>(this.taskGroupName) {

            @Override
            protected String f(VBaseFile obj) {
                // Refreshes the file's cached thumbnail path and prefers it. When a cache path is
                // set but that file no longer exists, the original localUrl is used instead. A
                // null file or localUrl returns null, which g turns into a cleared image.
                if (obj == null || obj.localUrl == null) {
                    return null;
                }
                obj.updateCacheImgUrl();
                if (!TextUtils.isEmpty(obj.cacheImgUrl)) {
                    File fCache = new File(obj.cacheImgUrl);
                    if (!fCache.exists()) {
                        return obj.localUrl;
                    }
                }
                return obj.cacheImgUrl;
            }

            @Override
            protected void g(String filePath) {
                try {
                    if (filePath != null) {
                        // The image is loaded through a content Uri that FileCompatUtils builds
                        // from the path, not through the raw path string.
                        GlideUtils.loadAlbumThumb(context, FileCompatUtils.getUriForFile(context, new File(filePath)).toString(), fileCoverImg);
                    } else {
                        VLog.v(TAG, "fileCoverImg is null");
                        fileCoverImg.setImageDrawable(null);
                    }
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
            }
        };

        public VItemTask<VVideo, VVideo> fileGpsTrackTask = new VItemTask<VVideo, VVideo>(this.taskGroupName) {
            @Override
            protected VVideo f(VVideo obj) {
                // SportHandHelper is asked only when the cache has no positive entry for this
                // path, and a result of 0 or more counts as having track data. Only positive
                // results are cached, in g, so a file without a track is checked again on every
                // bind.
                if (obj == null) {
                    return null;
                }

                //第一级防护 是否有hasSRMap的缓存进行，避免反复的进行查询动作
                if (!hasSRMap.containsKey(obj.localUrl) || !hasSRMap.get(obj.localUrl)) {
                    boolean hasSportDate = SportHandHelper.isHasLoclSportData(obj) >= 0;
                    obj.isHasTrack = hasSportDate;
                } else {
                    obj.isHasTrack = true;
                }
                return obj;
            }

            @Override
            protected void g(VVideo videoFile) {
                if (videoFile == null) {
                    indVideoImg.setVisibility(View.INVISIBLE);
                    return;
                }
                indVideoImg.setVisibility(videoFile.isHasTrack ? View.VISIBLE : View.INVISIBLE);
                if (videoFile.isHasTrack) {
                    //更高一步缓存起来
                    hasSRMap.put(videoFile.localUrl, true);
                }
            }

            @Override
            protected void h(VVideo obj) {
                // Sets the indicator from the hasSRMap cache alone, with no lookup: it is visible
                // with isHasTrack true for a cached path, and hidden otherwise.
                if (obj == null) {
                    return;
                } else {
                    if (hasSRMap.containsKey(obj.localUrl) && hasSRMap.get(obj.localUrl)) {
                        indVideoImg.setVisibility(View.VISIBLE);
                        obj.isHasTrack = true;
                    } else {
                        indVideoImg.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };
        public VItemTask<VVideo, String> videoDurationTask = new VItemTask<VVideo, String>(this.taskGroupName) {
            @Override
            protected String f(VVideo videoFile) {
                return videoFile.getShowDuration();
            }

            @Override
            protected void g(String durationTime) {
                videoDurationTv.setText(durationTime);
            }
        };


        public Holder(String taskGroupName) {
            this.taskGroupName = taskGroupName;
        }
    }

    /**
     * Per-path cache of positive track checks. It is shared by all holders and is never cleared
     * while this view lives.
     */
    private HashMap<String, Boolean> hasSRMap = new HashMap<>();

    /**
     * Time of day shown on each cell; the day itself is shown by the section header.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * Serves fileList to the sticky-header grid. Header ids are the section numbers from
     * doSection, so the files of one day share one header.
     */
    private class ThumbListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

        /**
         * Every Holder created so far, so download callbacks can reach the cells showing a given
         * file. Holders are added only when a new view is inflated, so the set grows with the
         * number of inflated views, not with the number of binds.
         */
        private HashSet<Holder> cacheViews = new HashSet<Holder>();

        /**
         * Gives the cover, the sport cover and, in camera mode, the progress overlay the height
         * fileItemHeight, which makes each cell square.
         */
        private void initViewHeight(Holder holder) {
            ViewGroup.LayoutParams mParams = holder.fileCoverImg.getLayoutParams();
            mParams.height = fileItemHeight;
            holder.fileCoverImg.setLayoutParams(mParams);

            ViewGroup.LayoutParams paramsSrCOver = holder.fileSrCover.getLayoutParams();
            paramsSrCOver.height = fileItemHeight;
            holder.fileSrCover.setLayoutParams(paramsSrCOver);

            if (isFromCamerasFragment) {
                mParams = holder.progress.getLayoutParams();
                mParams.height = fileItemHeight;
                holder.progress.setLayoutParams(mParams);
            }
        }

        /**
         * Returns a copy, so callers can loop over it while getView keeps adding holders to the
         * set.
         */
        public List<Holder> getAllCacheView() {
            List<Holder> lCacheHolder = new ArrayList<>();
            lCacheHolder.addAll(cacheViews);
            return lCacheHolder;
        }

        /**
         * The select tag is hidden outside selection mode. Inside it, the tag shows selected or
         * unselected according to membership in selectSet.
         */
        private void updateItemView(Holder holder, VBaseFile file) {
            if (isSelectMode) {
                holder.fileSelectImg.setVisibility(View.VISIBLE);
                if (selectSet.contains(file)) {
                    holder.fileSelectImg.setBackgroundResource(R.drawable.bg_select_tag);
                } else {
                    holder.fileSelectImg.setBackgroundResource(R.drawable.bg_unselect_tag);
                }
            } else {
                holder.fileSelectImg.setVisibility(View.GONE);
            }
        }

        /**
         * Progress values used here: 100 for a finished file, the manager's progress for a queued
         * file (0 while it has no FileLoadInfo yet), and -1 for a file not on the download list.
         * isCheck is read again from the manager on every bind.
         */
        private void updateDownFileProgress(Holder holder, VBaseFile file) {
            if (file.isDownFinish) {
                holder.progress.setProgress(100);
            } else {
                file.isCheck = downMgr.isOnDownList(file);
                if (file.isCheck) {
                    FileLoadInfo downInfo = downMgr.getFileLoadInfo(file);
                    if (downInfo != null) {
                        holder.progress.setProgress(downInfo.getProgress());
                    } else {
                        holder.progress.setProgress(0);
                    }
                } else {
                    holder.progress.setProgress(-1);
                }
            }
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public long getHeaderId(int position) {
            // Returns the section number that doSection stored, so positions with equal values are
            // grouped under one header.
            return fileList.get(position).section;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            View view = null;
            // New views are inflated from one of two layouts. Only the camera layout has
            // down_progress, so holder.progress stays null outside camera mode; every use of
            // progress runs only when isFromCamerasFragment is set.
            if (convertView == null) {
                holder = new Holder(itemTaskGroupName);
                cacheViews.add(holder);
                if (isFromCamerasFragment) {
                    view = VViewInflate.inflate(context, R.layout.album_griditem_file_layout_downfile_2new, null);
                    holder.progress = view.findViewById(R.id.down_progress);
                } else {
                    view = VViewInflate.inflate(context, R.layout.album_griditem_file_layout_no_downfile_2new, null);
                }
                holder.dayTimeText = view.findViewById(R.id.data_time);
                holder.fileCoverImg = view.findViewById(R.id.file_cover_img);
                holder.fileFaveImg = view.findViewById(R.id.fave_tag_img);
                holder.fileSelectImg = view.findViewById(R.id.select_tag_img_new);
                holder.indVideoImg = view.findViewById(R.id.video_tag_img);
                holder.llSRTime = view.findViewById(R.id.ll_sr_time);
                holder.videoDurationTv = view.findViewById(R.id.video_durationg_txt);
                holder.fileSrCover = view.findViewById(R.id.file_sr_cover);

                initViewHeight(holder);
                // Click and long click use the listeners defined below. Both read the Holder back
                // from the view tag, so setTag must stay on every inflated view.
                view.setOnLongClickListener(itemOnLongClickListener);
                view.setOnClickListener(itemOnclickListener);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (Holder) view.getTag();
            }


            // A recycled view gets new position and file values here, so click and download
            // callbacks see the current item.
            VBaseFile file = getItem(position);
            holder.position = position;
            holder.file = file;
            holder.dayTimeText.setText(timeFormat.format(file.createTime));
            if (isFromCamerasFragment) {
                updateDownFileProgress(holder, file);
            }
            updateItemView(holder, file);
            // Cover and duration tasks start on every bind; the track lookup and the sport cover
            // run only outside camera mode.
            holder.fileCoverTask.start(file);
            if (file.isVideoFile()) {
                if (!isFromCamerasFragment) {
                    holder.fileGpsTrackTask.start((VVideo) file);
                    // Only files whose names begin with f_sport_ show fileSrCover.
                    holder.fileSrCover.setVisibility(file.name.startsWith("f_sport_") ? View.VISIBLE : View.GONE);
                }


                holder.videoDurationTv.setVisibility(View.VISIBLE);
                holder.videoDurationTask.start((VVideo) file);
                holder.llSRTime.setVisibility(View.VISIBLE);
            } else {
                holder.llSRTime.setVisibility(View.GONE);
                holder.videoDurationTv.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public VBaseFile getItem(int position) {
            return fileList.get(position);
        }

        @Override
        public void notifyDataSetChanged() {
            VLog.v(TAG, "daylist notifyDataSetChanged size = " + fileList.size());
            super.notifyDataSetChanged();
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            View view = null;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                view = VViewInflate.inflate(R.layout.album_day_list_view_head_layout, null);
                holder.dayTextView = view.findViewById(R.id.date_tv);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (HeaderViewHolder) view.getTag();
            }

            holder.dayTextView.setText(fileList.get(position).datetime);
            return view;
        }
    }

    /**
     * Each constructor only inflates the content layout into this view. Nothing else is ready
     * until init is called.
     */
    public AlbumListDisplay(Context context) {
        super(context);
        this.context = context;
        VViewInflate.inflate(context, R.layout.album_day_list_view_content_layout, this);
    }
    public AlbumListDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        VViewInflate.inflate(context, R.layout.album_day_list_view_content_layout, this);
    }

    public AlbumListDisplay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        VViewInflate.inflate(context, R.layout.album_day_list_view_content_layout, this);
    }

    /**
     * Reads the launch extras, then runs init(int). When extras are present, FILE_LIST_KEY
     * replaces the -1000 default, and Bundle.getInt gives 0 if the key is absent. Delete mode is
     * on whenever KEY_DELETE_MODE_ID is present, whatever its value. These fields must be set
     * before init(int), which uses them to pick the device, the queries and the menu. A null
     * intent leaves the view uninitialised.
     */
    public void init(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mfileListKey = extras.getInt(FILE_LIST_KEY);
            isDeleteMode = extras.containsKey(KEY_DELETE_MODE_ID);
            deleteTypeMode = extras.getInt(KEY_DELETE_MODE_TYPE, 0);
            isFromCamerasFragment = extras.getBoolean(IS_FROM_CAMERASFRAGMENT, false);

            uuid = extras.getString("extra_uuid");
            bssid = extras.getString("extra_bssid");
        }
        init(mfileListKey);
    }

    private OnLongClickListener itemOnLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            intoSelectMode(v);
            return true;
        }
    };

    private OnClickListener itemOnclickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Holder viewHolder = (Holder) v.getTag();

            // In selection mode a tap toggles the file's membership and keeps videoSelectNum in
            // step, then updateSelectNum refreshes the counter and the menus.
            if (isSelectMode) {
                if (selectSet.contains(viewHolder.file)) {
                    selectSet.remove(viewHolder.file);
                    viewHolder.fileSelectImg.setBackgroundResource(R.drawable.bg_unselect_tag);
                    if (viewHolder.file.isVideoFile()) {
                        videoSelectNum--;
                    }
                } else {
                    selectSet.add(viewHolder.file);
                    viewHolder.fileSelectImg.setBackgroundResource(R.drawable.bg_select_tag);
                    if (viewHolder.file.isVideoFile()) {
                        videoSelectNum++;
                    }
                }
                updateSelectNum();
            } else {
                // A downloaded file opens the viewer. Taps that come within 1500 ms of the
                // previous one are dropped by AntiShakeUtils.
                if (viewHolder.file.isDownFinish) {
                    if (AntiShakeUtils.debounce(1500)) {
                        return;
                    }
                    startImagePagerActivity(viewHolder.file);
                } else {
                    if (mDev == null) {
                        return;
                    }
                    VLog.v(TAG, "itemOnclickListener isConnected=" + mDev.isConnected);
                    // For a file not yet downloaded, in camera mode with a connected device, a tap
                    // flips isCheck and queues or cancels that one file, setting its progress to 0
                    // or -1 at once. If the phone is not on the camera's Wi-Fi, network activation
                    // also starts. In any other case a connect-device toast is shown.
                    if (isFromCamerasFragment && mDev.isConnected) {
                        viewHolder.file.isCheck = !viewHolder.file.isCheck;
                        ArrayList<VBaseFile> temFile = new ArrayList<>();
                        temFile.add(viewHolder.file);
                        if (viewHolder.file.isCheck) {
                            downMgr.download(temFile);
                            viewHolder.progress.setProgress(0);
                            //点击下载按钮且未连接到相机wifi
                            if (!networkMgr.isCameraWifiConnected(mDev)) {
                                NetworkUtils.doNetworkActivate(getContext(), mDev, null, true);
                            }
                        } else {
                            downMgr.canel(temFile);
                            viewHolder.progress.setProgress(-1);
                        }
                    } else {
                        VToast.makeShort(R.string.comm_msg_device_connect);
                    }
                }
            }
        }
    };
    /**
     * A value of 0 loads images in delete mode and any other value loads videos. It is read from
     * KEY_DELETE_MODE_TYPE with a default of 0.
     */
    private int deleteTypeMode;

    /**
     * Builds the viewer playlist from downloaded files only, keeping images and videos apart, then
     * starts the player for a video or the image pager for an image. The path array goes through
     * the AlbumPathHolder singleton, and only the start index goes into the intent. For images,
     * curPos is the index among downloaded images in fileList order: with downloaded images a, b,
     * c and b tapped, img_pos is 1.
     */
    private void startImagePagerActivity(VBaseFile selectFile) {

        ArrayList<String> albumPathList = new ArrayList<>();
        ArrayList<VBaseFile> videoList = new ArrayList<>();
        ArrayList<String> pathList = new ArrayList<>();
        int curPos = 0;

        for (VBaseFile vBaseFile : fileList) {
            if (!vBaseFile.isDownFinish) {
                continue;
            }
            if (vBaseFile.isVideoFile()) {
                videoList.add(vBaseFile);
                albumPathList.add(vBaseFile.localUrl);
                if (vBaseFile.equals(selectFile)) {
                    curPos = videoList.size() - 1;
                }
            } else {
                pathList.add(vBaseFile.localUrl);
                if (vBaseFile.equals(selectFile)) {
                    curPos = pathList.size() - 1;
                }
            }
        }
        // Videos are put in oldest-first order, so the index found in the loop is computed again.
        // A fileList order of v3, v2, v1 becomes v1, v2, v3: tapping v2 still gives position 1,
        // while tapping v3 gives 2.
        if (selectFile.isVideoFile()) {
            curPos = sortVedioListAndGetPosstion(videoList, albumPathList, selectFile.localUrl);
            if (albumPathList.isEmpty()) {
                return;
            }
            Intent intent = new Intent(context, LocalPlayerActivity.class);
            String[] albumArray = albumPathList.toArray(new String[0]);
            AlbumPathHolder.getInstance().setAlbumPathArray(albumArray);
            intent.putExtra("position", curPos);
            context.startActivity(intent);
        } else {
            if (pathList.isEmpty()) {
                return;
            }
            String[] pathArray = pathList.toArray(new String[0]);
            Intent intent = new Intent(context, ImagePagerActivity.class);
            AlbumPathHolder.getInstance().setAlbumPathArray(pathArray);
            intent.putExtra("img_pos", curPos);
            ((Activity) context).startActivityForResult(intent, FULL_IMG_REQUEST_CODE);
        }
    }

    /**
     * Sorts videoList by ascending createTime, with null entries treated as equal. It then
     * rebuilds albumPathList in that order and returns the index whose localUrl equals selectPath.
     * If no path matches the result is 0; if several match, the last one wins.
     */
    private int sortVedioListAndGetPosstion(List<VBaseFile> videoList, ArrayList<String> albumPathList, String selectPath) {
        Collections.sort(videoList, new Comparator<VBaseFile>() {
            public int compare(VBaseFile arg0, VBaseFile arg1) {
                if (arg0 == null || arg1 == null) {
                    return 0;
                }
                if (arg0.createTime < arg1.createTime) {
                    return -1;
                } else if (arg0.createTime > arg1.createTime) {
                    return 1;
                } else {
                    return 0;
                }

            }
        });
        int curPos = 0;

        albumPathList.clear();
        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i).localUrl.equals(selectPath)) {
                curPos = i;
            }
            albumPathList.add(videoList.get(i).localUrl);
        }
        return curPos;
    }


    /**
     * With isFileFirstLoad, InitLoadDataTask first fetches up to PRE_LOAD_FILE_SIZE rows per query
     * so something shows quickly, and LoadDataTask then fetches everything. Otherwise only the
     * full load runs. Each task object is created once and started again on later calls, and both
     * replace fileList when they finish.
     */
    public void initData(boolean isFileFirstLoad) {
        if (isFileFirstLoad) {
            if (initTask == null) {
                initTask = new InitLoadDataTask(this);
            }
            initTask.startVTask();
        }

        if (loadTask == null) {
            loadTask = new LoadDataTask(this);

        }
        loadTask.startVTask();

    }

    /**
     * Returns early when the set is already as large as the list. selectSet.add is true only for a
     * file not yet present, so each video is counted once: with 5 files, 2 of them videos and one
     * video already selected, videoSelectNum goes from 1 to 2.
     */
    public void selectAll() {
        if (selectSet.size() == fileList.size()) {
            return;
        }
        for (VBaseFile file : fileList) {
            if (selectSet.add(file) && file.isVideoFile()) {
                videoSelectNum++;
            }
        }
        updateSelectNum();
        dayListAdapter.notifyDataSetChanged();

        if (isFromCamerasFragment && isSelectMode()) {
            updateDownMenu();
        }
    }

    /**
     * Empties the selection but stays in selection mode. updateSelectNum then resets
     * videoSelectNum, because the set is empty.
     */
    public void selectCancel() {
        if (selectSet.size() == 0) {
            return;
        }
        selectSet.clear();
        updateSelectNum();
        dayListAdapter.notifyDataSetChanged();
    }


    /**
     * Stops thumbnail generation, shows the bottom menu and calls onMsg on the hosting
     * AbsActionbarActivity with code 16908802 and true. isSelectMode is set before performClick,
     * so clicking the long-pressed view selects it instead of opening it. A null view, as passed
     * by selectMode(true), enters the mode with nothing selected.
     */
    public void intoSelectMode(View view) {
        if (isSelectMode) {
            return;
        }
        isSelectMode = true;
        if (resMgr != null) {
            ThumbnailerUtils thumbUtil = resMgr.thumbUtil;
            if (thumbUtil != null) {
                thumbUtil.stop();
            }
        }
        // bottomDlg is created by initBottomMenu during init, so selection mode needs init to have
        // run first.
        bottomDlg.show();
        updateSelectNum();
        // 通知界面进入选择模式
        ((AbsActionbarActivity) context).onMsg(16908802, true);
        if (view != null) {
            view.performClick();
        }
        dayListAdapter.notifyDataSetChanged();
    }

    /**
     * Reverses intoSelectMode: it clears the selection, hides the menu, restarts thumbnail work
     * with redothumbUtil and sends the same code with false. Most menu actions end here, so any
     * action that still needs the selection must read it before calling this.
     */
    public void exitSelectMode() {
        if (!isSelectMode) {
            return;
        }
        isSelectMode = false;
        selectSet.clear();
        bottomDlg.dismiss();
        resMgr.redothumbUtil();
        updateSelectNum();
        // 通知界面退出选择模式
        ((AbsActionbarActivity) context).onMsg(16908802, false);
        dayListAdapter.notifyDataSetChanged();
    }

    /**
     * Inflates the bottom action bar and shows buttons by mode. Camera mode shows only download
     * and the text delete button. Delete mode keeps delete. The normal list shows share, delete
     * and save, plus the photo filter for the all-images key or the video filter for any other
     * key. It reads isFromCamerasFragment, isDeleteMode and mfileListKey, so it must run after
     * they are set.
     */
    private void initBottomMenu() {

        OnClickListener menuOnclickListen = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection is refused for every button except download, because downFile
                // treats an empty selection as all files.
                if (selectSet.isEmpty() && v.getId() != R.id.file_down_btn_lay) {
                    VToast.makeShort(R.string.album_msg_select_zero);
                    return;
                }
                switch (v.getId()) {
                    case R.id.file_share_btn_lay:
                        // Outside the all-images list, share and video filter do nothing when more
                        // than one video is selected; updateOperateMenu greys both buttons in that
                        // case.
                        if (mfileListKey != AlbumPhotosModeHandler.KEY_ALL_IMAGE && videoSelectNum > 1) {
                            return;
                        } else if (AppLib.getInstance().userMgr.isBannedToPost()) {
                            if (!StringUtils.isEmpty(AppLib.getInstance().userMgr.getLockTime())) {
                                VToast.makeLong(MessageFormat.format(getString(R.string.limt_error_tip),
                                        AppLib.getInstance().userMgr.getLockTime()));
                            } else {
                                VToast.makeLong(R.string.account_share_commit_limt_error);
                            }
                            exitSelectMode();
                            return;
                        }
                        doShare();
                        break;
                    case R.id.video_filter_btn_lay:
                        if (mfileListKey != AlbumPhotosModeHandler.KEY_ALL_IMAGE && videoSelectNum > 1) {
                            return;
                        }
                        doVideoFilter();
                        break;
                    case R.id.file_filter_btn_lay:
                        doFilter();
                        break;
                    case R.id.file_delete_btn_lay:
                    case R.id.file_delete_btn_lay_txt:
                        doDelete();
                        break;
                    case R.id.file_save_btn_lay:
                        doSave();
                        break;
                    case R.id.file_down_btn_lay:
                        downFile();
                        break;
                }
            }

        };

        bottomMenu = VViewInflate.inflate(context, R.layout.album_file_bottom_layout_2new, null);
        bottomMenu.findViewById(R.id.file_share_btn_lay).setOnClickListener(menuOnclickListen);
        bottomMenu.findViewById(R.id.file_delete_btn_lay).setOnClickListener(menuOnclickListen);
        bottomMenu.findViewById(R.id.file_filter_btn_lay).setOnClickListener(menuOnclickListen);
        bottomMenu.findViewById(R.id.file_down_btn_lay).setOnClickListener(menuOnclickListen);
        bottomMenu.findViewById(R.id.file_delete_btn_lay_txt).setOnClickListener(menuOnclickListen);
        bottomMenu.findViewById(R.id.video_filter_btn_lay).setOnClickListener(menuOnclickListen);
        bottomMenu.findViewById(R.id.file_save_btn_lay).setOnClickListener(menuOnclickListen);

        if (isFromCamerasFragment) {
            bottomMenu.findViewById(R.id.file_share_btn_lay).setVisibility(View.GONE);
            bottomMenu.findViewById(R.id.file_delete_btn_lay).setVisibility(View.GONE);
            bottomMenu.findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);

            bottomMenu.findViewById(R.id.file_filter_btn_line).setVisibility(View.GONE);
            bottomMenu.findViewById(R.id.file_share_line).setVisibility(View.GONE);
            bottomMenu.findViewById(R.id.file_down_btn_lay).setVisibility(View.VISIBLE);
            bottomMenu.findViewById(R.id.file_delete_btn_lay_txt).setVisibility(View.VISIBLE);
            bottomMenu.findViewById(R.id.file_down_line).setVisibility(View.GONE);

            bottomMenu.findViewById(R.id.video_filter_btn_lay).setVisibility(View.GONE);
            bottomMenu.findViewById(R.id.file_save_btn_lay).setVisibility(View.GONE);

        } else {
            bottomMenu.findViewById(R.id.file_down_btn_lay).setVisibility(View.GONE);
            bottomMenu.findViewById(R.id.file_delete_btn_lay_txt).setVisibility(View.GONE);
            bottomMenu.findViewById(R.id.file_down_line).setVisibility(View.GONE);

            if (isDeleteMode) {
                bottomMenu.findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
                bottomMenu.findViewById(R.id.file_filter_btn_line).setVisibility(View.GONE);
                bottomMenu.findViewById(R.id.file_share_btn_lay).setVisibility(View.GONE);
                bottomMenu.findViewById(R.id.file_share_line).setVisibility(View.GONE);
                bottomMenu.findViewById(R.id.file_delete_btn_lay).setVisibility(View.VISIBLE);
                bottomMenu.findViewById(R.id.video_filter_btn_lay).setVisibility(View.GONE);
            } else {
                bottomMenu.findViewById(R.id.file_share_btn_lay).setVisibility(View.VISIBLE);
                bottomMenu.findViewById(R.id.file_share_line).setVisibility(View.GONE);
                bottomMenu.findViewById(R.id.file_delete_btn_lay).setVisibility(View.VISIBLE);
                bottomMenu.findViewById(R.id.file_save_btn_lay).setVisibility(View.VISIBLE);
                if (mfileListKey != AlbumPhotosModeHandler.KEY_ALL_IMAGE) {
                    bottomMenu.findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
                    bottomMenu.findViewById(R.id.file_filter_btn_line).setVisibility(View.GONE);
                    bottomMenu.findViewById(R.id.video_filter_btn_lay).setVisibility(View.VISIBLE);

                } else {
                    bottomMenu.findViewById(R.id.file_filter_btn_lay).setVisibility(View.VISIBLE);
                    bottomMenu.findViewById(R.id.file_filter_btn_line).setVisibility(View.GONE);

                    bottomMenu.findViewById(R.id.video_filter_btn_lay).setVisibility(View.GONE);
                }
            }
        }
        // The dialog is given the height of the virtual navigation bar, read through the
        // application context.
        bottomDlg = new BottomDialog((Activity) context, bottomMenu);
        int virtualBarHeight = DisplayUtils.getVirtualBarHeight(AppLib.getInstance().appContext, false);
        bottomDlg.setVirtualBarHeigh(virtualBarHeight);
    }

    /**
     * 删除,先弹出确认框
     */
    private void doDelete() {
        // isBackCancel lets the back key close the confirm dialog. On confirm, with no device and
        // on Android 11 (API 30) or later, the selection is copied into a list and handed to
        // FileOptUtils.deleletFilesByMedia together with the activity and
        // FileOptUtils.REQUESTCODE. In any other case, doDeleteFiles deletes the files here.
        InfoSimpleDlg saveDialog = DialogUitls.createConfirmDlg(context,
                VViewInflate.getString(R.string.album_con_confirm_delete_file));
        saveDialog.isBackCancel = true;
        saveDialog.setConfirmListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDev == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ArrayList<VBaseFile> selectList = new ArrayList<>(selectSet);
                    FileOptUtils.deleletFilesByMedia((Activity) context, FileOptUtils.REQUESTCODE, selectList);
                } else {
                    doDeleteFiles();
                }

                saveDialog.dismiss();
            }
        });
        saveDialog.show();
    }

    /**
     * 执行删除动作
     */
    public void doDeleteFiles() {
        // Removes the selected files from fileList and from the resource service, then leaves
        // selection mode. The order matters: exitSelectMode clears selectSet, so deleting after it
        // would delete nothing. The adapter is told its data is invalid before the list shrinks.
        dayListAdapter.notifyDataSetInvalidated();
        for (VBaseFile file : selectSet) {
            fileList.remove(file);
        }
        resMgr.deleteFiles(selectSet);
        VToast.makeShort(R.string.album_msg_all_file_deleted);

        exitSelectMode();
    }


    private void doVideoFilter() {

        String[] pathArray;
        ArrayList<VBaseFile> videoList = new ArrayList<>(selectSet.size());
        ArrayList<String> videoFilePathList = new ArrayList<>();
        videoList.addAll(selectSet);
        Collections.sort(videoList);
        for (VBaseFile vBaseFile : videoList) {
            if (!vBaseFile.isDownFinish || !vBaseFile.isVideoFile()) {
                continue;
            }
            String videoFilePath = VVideo.makeFileUrl(vBaseFile.localUrl);
            videoFilePath = videoFilePath.replace("file://", "");
            videoFilePathList.add(videoFilePath);
        }

        List<Long> tempDuration = new ArrayList<>();
        for (VBaseFile vBaseFile : videoList) {
            if (!vBaseFile.isDownFinish || !vBaseFile.isVideoFile()) {
                continue;
            }
            tempDuration.add(((VVideo) vBaseFile).duration);
        }
        long[] timeDuration = new long[tempDuration.size()];
        for (int i = 0; i < tempDuration.size(); i++) {
            timeDuration[i] = tempDuration.get(i);
        }


        pathArray = videoFilePathList.toArray(new String[videoFilePathList.size()]);

        Intent intent = new Intent(context, ShareVideoCropActivity.class);
        intent.putExtra("all_res_list", pathArray);
        intent.putExtra("all_duration_list", timeDuration);
        context.startActivity(intent);

        exitSelectMode();
    }

    /**
     * 分享
     */
    private void doShare() {
        Uri[] filePathUris = null;

        String shareTitle = getString(R.string.activity_title_share);
        ArrayList<Uri> sUris1 = new ArrayList<>();
        ArrayList<Uri> sUris2 = new ArrayList<>();
        ArrayList<VBaseFile> selectFiles = new ArrayList<>(selectSet.size());
        selectFiles.addAll(selectSet);
        Collections.sort(selectFiles);
        // Only downloaded files are shared. Images and videos go into separate URI lists, in the
        // natural order of VBaseFile.
        for (VBaseFile vBaseFile : selectFiles) {
            if (!vBaseFile.isDownFinish) {
                continue;
            }
            Uri uri;
            if (vBaseFile.isVideoFile()) {
                String videoFilePath = VVideo.makeFileUrl(vBaseFile.localUrl);
                uri = Uri.parse(videoFilePath);
                sUris2.add(uri);
            } else {
                uri = Uri.parse(VImage.makeImgLoaderUrl(vBaseFile.localUrl));
                sUris1.add(uri);
            }
        }
        boolean isShowCaption = false;

        //执行分享图片
        if (!sUris1.isEmpty()) {
            filePathUris = sUris1.toArray(new Uri[0]);
            Share2.Builder builder = new Share2.Builder((Activity) context).setContentType("image/*")
                    .setShareFileUri(filePathUris).setTitle(shareTitle);
            Share2 shareIntentBuilder = builder.build();
            shareIntentBuilder.shareBySystemCaption();
            isShowCaption = true;
        }

        //执行分享视频
        if (!sUris2.isEmpty()) {
            boolean isNotSupport = false;
            String tips = "";
            if (isShowCaption) {
                tips = VViewInflate.getString(R.string.album_msg_not_support_share_img_video);
                isNotSupport = true;
            } else {
                if (sUris2.size() > 1) {
                    VToast.makeLong(R.string.share_video_only_one_video_support);
                }
                Share2.Builder builder = new Share2.Builder((Activity) context).setContentType("video/*")
                        .setShareFileUri(sUris2.get(0)).setTitle(shareTitle);
                Share2 shareIntentBuilder = builder.build();
                shareIntentBuilder.shareBySystemCaption();
            }

            if (isNotSupport) {
                VToast.makeShort(tips);
            }
        }
        exitSelectMode();
    }


    /**
     * 滤镜动作
     */
    private void doFilter() {
        // The photo filter takes exactly one downloaded image. Videos are skipped. An undownloaded
        // file sets isCantFilter, which only picks the toast when no image remains. Two or more
        // images give a toast and return while still in selection mode; a single image opens
        // ImgFilterActivity and leaves selection mode.
        boolean isCantFilter = false;
        ArrayList<VBaseFile> selectFiles = new ArrayList<>(selectSet.size());
        selectFiles.addAll(selectSet);
        Collections.sort(selectFiles);
        ArrayList<String> filterPics = new ArrayList<>();
        for (VBaseFile vBaseFile : selectFiles) {
            if (!vBaseFile.isDownFinish) {
                isCantFilter = true;
                continue;
            }
            if (!vBaseFile.isVideoFile()) {
                filterPics.add(vBaseFile.localUrl);
            }
        }

        if (!filterPics.isEmpty()) {
            if (filterPics.size() > 1) {
                VToast.makeShort(R.string.album_msg_not_support_share_multi_file);
                return;
            }

            Intent intent = new Intent(context, ImgFilterActivity.class);
            intent.putExtra("img_url", filterPics.get(0));
            context.startActivity(intent);
        }
        if (filterPics.isEmpty()) {
            if (isCantFilter) {
                VToast.makeShort(R.string.album_msg_not_support_filter_incomplete_file);
            } else {
                VToast.makeShort(R.string.album_msg_not_support_filter_no);
            }
        } else {
            exitSelectMode();
        }
    }

    /**
     * Created the first time it is needed and reused after that; onDestroy dismisses it and drops
     * it.
     */
    private InfoSimpleDlg mSaveFileDialog;

    /**
     * Saving is refused until the save-to-system-album setting is on; the one-button dialog
     * explains this and selection mode stays. Otherwise, only selected files whose local path
     * exists are scanned: by the image dao for the all-images key, and by the video dao for the
     * all-videos and warning keys. Any other key, or no existing file, leaves isOk false and shows
     * the failure toast.
     */
    private void doSave() {
        boolean isSaveFileToAlbum = configMgr.config.isSaveFileToAlbum;
        if (!isSaveFileToAlbum) {
            if (mSaveFileDialog == null) {
                mSaveFileDialog = DialogUitls.createConfirmDlg2(context, getString(R.string.tips_setting_save_file_to_sys_album));
                mSaveFileDialog.setConfirmBtnText(getString(R.string.comm_confirm));
                mSaveFileDialog.setCancelVisible(false);
                mSaveFileDialog.setConfirmListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSaveFileDialog.dismiss();
                    }
                });
            }
            if (!mSaveFileDialog.isShowing()) {
                mSaveFileDialog.show();
            }
            return;
        }
        boolean isOk = false;
        List<String> sFileList = new ArrayList<String>();
        for (VBaseFile selectFile : selectSet) {
            if (!TextUtils.isEmpty(selectFile.localUrl) && new File(selectFile.localUrl).exists()) {
                sFileList.add(selectFile.localUrl);
            }
        }
        if (!sFileList.isEmpty()) {
            if (mfileListKey == AlbumPhotosModeHandler.KEY_ALL_IMAGE) {
                isOk = resMgr.imageDao.scanAlbum(sFileList.toArray(new String[0]));
            } else if (mfileListKey == AlbumPhotosModeHandler.KEY_ALL_VIDEO) {
                isOk = resMgr.videoDao.scanAlbum(sFileList.toArray(new String[0]));
            } else if (mfileListKey == AlbumPhotosModeHandler.KEY_ALL_WARN) {
                isOk = resMgr.videoDao.scanAlbum(sFileList.toArray(new String[0]));
            }
        }

        VToast.makeShort(isOk ? R.string.comm_msg_save_success : R.string.comm_msg_save_failed);
        exitSelectMode();
    }

    /**
     * Runs the action that updateDownMenu chose in downFileBtnState. getRemoteFileNum returns 0
     * for a null device, so mDev is non-null after the first check. With a slave, either device
     * being connected is enough; without one, the main device must be connected. An empty
     * selection is filled with every file in the list before downloads start or are cancelled.
     */
    private void downFile() {
        if (getRemoteFileNum() == 0) {
            VLog.d(TAG, "getRemoteFileNum() == 0");
            exitSelectMode();
            return;
        }
        Device slaveDevice = mDev.getSlaveDev();
        if (slaveDevice != null && !slaveDevice.isConnected && !mDev.isConnected) {
            VToast.makeShort(R.string.comm_msg_device_connect);
            exitSelectMode();
            return;
        } else if (slaveDevice == null && !mDev.isConnected) {
            VToast.makeShort(R.string.comm_msg_device_connect);
            exitSelectMode();
            return;
        }
        if (selectSet.size() == 0) {
            for (VBaseFile file : fileList) {
                selectSet.add(file);
            }
        }
        ArrayList<VBaseFile> listfile = new ArrayList<>(selectSet.size());
        listfile.addAll(selectSet);
        VLog.d(TAG, "downFileBtnState == " + downFileBtnState + " selectSet: " + selectSet.size());
        if (downFileBtnState == DOWN_ALL || downFileBtnState == DOWN_PART) {
            downMgr.download(listfile);
        } else {
            downMgr.canel(listfile);
        }
        exitSelectMode();
    }

    /**
     * Counts files with isCheck set, meaning they are on the download list: this one counts within
     * the selection, the next one within the whole list.
     */
    private int getDownloadingSize() {
        int downloadingCount = 0;
        for (VBaseFile file : selectSet) {
            if (file.isCheck) {
                downloadingCount += 1;
            }
        }
        return downloadingCount;
    }

    private int getAllfileDownloadingSize() {
        int downloadingCount = 0;
        for (VBaseFile file : fileList) {
            if (file.isCheck) {
                downloadingCount += 1;
            }
        }
        return downloadingCount;
    }

    /**
     * Undownloaded files in the selection and in the whole list. updateDownMenu compares the sizes
     * of these lists.
     */
    private List<VBaseFile> getSelectUnDownFinishList() {
        List<VBaseFile> temlist = new ArrayList<>();
        for (VBaseFile file : selectSet) {
            if (!file.isDownFinish) {
                temlist.add(file);
            }
        }
        return temlist;
    }

    private List<VBaseFile> getAllUnDownFinishList() {
        List<VBaseFile> temlist = new ArrayList<>();
        for (VBaseFile file : fileList) {
            if (!file.isDownFinish) {
                temlist.add(file);
            }
        }
        return temlist;
    }

    /**
     * True when every selected file is queued; an empty selection also gives true.
     */
    private boolean isSelectDowning() {
        for (VBaseFile file : selectSet) {
            if (!file.isCheck) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when at least one selected file is not downloaded yet; false for an empty selection.
     */
    private boolean isNeedDown() {
        for (VBaseFile file : selectSet) {
            if (!file.isDownFinish) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the slave device's remote count when there is a slave: 5 files on the device and 3 on
     * the slave give 8. No device gives 0.
     */
    private int getRemoteFileNum() {
        if (mDev == null) {
            return 0;
        }
        Device slaveDev = mDev.getSlaveDev();
        if (slaveDev != null) {
            return mDev.remoteFileNum + slaveDev.remoteFileNum;
        }
        return mDev.remoteFileNum;
    }

    /**
     * Only updateDownMenu writes this field. It starts at 0, which is DOWN_ALL.
     */
    private int downFileBtnState;

    /**
     * Updates each cached holder that shows a file with the same local path. Cells not currently
     * inflated pick up the progress on their next bind through updateDownFileProgress.
     */
    private void onDownProgress(FileLoadInfo file) {
        if (file.isLockFile()) {
            return; // 锁文件不更新进度
        }
        List<Holder> allViews = dayListAdapter.getAllCacheView();
        for (Holder h : allViews) {
            if (h.file != null && file.localPath.equals(h.file.localUrl)) {
                h.progress.setProgress(file.getProgress());
            }
        }
    }

    /**
     * Clears isCheck on the matching cells so the next tap queues the file again, resets the
     * progress to -1, and names the file in a toast.
     */
    private void onDownCancel(FileLoadInfo file) {
        List<Holder> allViews = dayListAdapter.getAllCacheView();
        for (Holder h : allViews) {
            if (h.file != null && file.localPath.equals(h.file.localUrl)) {
                h.file.isCheck = false;
                h.progress.setProgress(-1);
            }
        }
        VToast.makeShort(MessageFormat.format(VViewInflate.getString(R.string.download_msg_cancel_down_success),
                FileUtils.getFileName(file.localPath)));
    }

    /**
     * Resets the progress of matching cells but leaves isCheck unchanged, then names the file in
     * an error toast.
     */
    private void onDownError(FileLoadInfo file) {
        List<Holder> allViews = dayListAdapter.getAllCacheView();
        for (Holder h : allViews) {
            if (h.file != null && file.localPath.equals(h.file.localUrl)) {
                h.progress.setProgress(-1);
            }
        }
        VToast.makeShort(MessageFormat.format(VViewInflate.getString(R.string.download_msg_fiel_down_error),
                FileUtils.getFileName(file.localPath)));
    }

    /**
     * Marks matching files as finished, so a later tap opens the viewer instead of toggling a
     * download.
     */
    private void onDownFinish(FileLoadInfo file) {
        List<Holder> allViews = dayListAdapter.getAllCacheView();
        for (Holder h : allViews) {
            if (h.file != null && file.localPath.equals(h.file.localUrl)) {
                h.file.isCheck = false;
                h.file.isDownFinish = true;
                h.progress.setProgress(100);
            }
        }
    }

    /**
     * Sets the download button label and downFileBtnState in camera selection mode. With no remote
     * files, or nothing left to download, the button is greyed, made unclickable and labelled
     * cancel-all. With nothing selected, it compares queued files with the undownloaded and total
     * counts. With 10 files, 6 undownloaded and 2 queued, 2 differs from both, so it offers
     * download all (DOWN_ALL); with 6 queued it offers cancel all. A selection made only of
     * finished files leaves the label and state unchanged.
     */
    private void updateDownMenu() {
        if (bottomMenu == null || mDev == null || !isSelectMode() || !isFromCamerasFragment) {
            return;
        }

        if (getRemoteFileNum() != 0 && getAllUnDownFinishList().size() != 0) {

            bottomMenu.findViewById(R.id.file_down_btn_lay).setVisibility(View.VISIBLE);
            ((TextView) bottomMenu.findViewById(R.id.file_down_btn_tex)).setTextColor(getResources().getColor(R.color.black_2f));
            bottomMenu.findViewById(R.id.file_down_btn_lay).setClickable(true);
            VLog.v(TAG, "updateDownMenu  isSelectdowning=" + isSelectDowning() + " UnDownFinish=" + getAllUnDownFinishList().size() + " Downloading="
                    + getDownloadingSize() + " AllfileDownloading=" + getAllfileDownloadingSize() + " isNeedDown=" + isNeedDown());
            TextView tv = (TextView) bottomMenu.findViewById(R.id.file_down_btn_tex);
            if (selectSet.size() == 0) {//判断是否有被选中的数据
                if (getAllfileDownloadingSize() != getAllUnDownFinishList().size() && getAllfileDownloadingSize() != fileList.size()) {
                    //如果被选中的下载task不等于未下载完成的数据，并且被下载的task不等于全部数据 则显示全部下载
                    tv.setText(R.string.album_fragment_select_file_down_all);
                    downFileBtnState = DOWN_ALL;
                } else {
                    //如果被选中的下载task全部等于未下载完成的数据，或等于全部数据 则显示取消全部下载
                    tv.setText(R.string.album_fragment_select_file_un_down_all);
                    downFileBtnState = DOWN_STOP_ALL;
                }
            } else if (isNeedDown()) {//如果被选中的数据中有未下载的内容
                // With some undownloaded files selected, the cases are checked in order. All
                // selected are queued but fewer than all undownloaded: cancel for the selection.
                // The queued selected count equals all files or all undownloaded: cancel all. Not
                // all selected are queued, and fewer selected than total are undownloaded:
                // download the selection. Otherwise download all. Example: 6 undownloaded files, 2
                // selected, none queued. isSelectDowning is false and 2 < 6, so the result is
                // DOWN_PART.
                if (isSelectDowning() && getDownloadingSize() < getAllUnDownFinishList().size()) {//如果被选中的数据都在下载中，并且下载中的数量小于全部未下载完成的数量
                    tv.setText(R.string.album_fragment_select_file_down_cancel);
                    downFileBtnState = DOWN_STOP_PART;
                } else if (getDownloadingSize() == fileList.size() || getDownloadingSize() == getAllUnDownFinishList().size()) {
                    tv.setText(R.string.album_fragment_select_file_un_down_all);
                    downFileBtnState = DOWN_STOP_ALL;
                } else if (!isSelectDowning() && getSelectUnDownFinishList().size() < getAllUnDownFinishList().size()) {
                    tv.setText(R.string.album_fragment_select_file_down);
                    downFileBtnState = DOWN_PART;
                } else {
                    tv.setText(R.string.album_fragment_select_file_down_all);
                    downFileBtnState = DOWN_ALL;
                }
            }

        } else {
            ((TextView) bottomMenu.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_un_down_all);
            ((TextView) bottomMenu.findViewById(R.id.file_down_btn_tex)).setTextColor(getResources().getColor(R.color.gray_c4c4c4));
            bottomMenu.findViewById(R.id.file_down_btn_lay).setClickable(false);
        }
    }

    /**
     * Greys the share and video filter buttons when more than one video is selected and restores
     * them otherwise. Camera mode has no such buttons, so the method returns there.
     */
    private void updateOperateMenu() {
        if (bottomMenu == null || isFromCamerasFragment) {
            return;
        }
        if (videoSelectNum > 1) {
            ((ImageView) bottomMenu.findViewById(R.id.file_share_img)).setImageResource(R.drawable.mine_unshare_img);
            ((TextView) bottomMenu.findViewById(R.id.file_share_text)).setTextColor(getResources().getColor(R.color.gray_c4c4c4));

            ((ImageView) bottomMenu.findViewById(R.id.file_filter_img)).setImageResource(R.drawable.menu_video_filter_unable);
            ((TextView) bottomMenu.findViewById(R.id.file_filter_text)).setTextColor(getResources().getColor(R.color.gray_c4c4c4));
        } else {
            ((ImageView) bottomMenu.findViewById(R.id.file_share_img)).setImageResource(R.drawable.mine_share_img);
            ((TextView) bottomMenu.findViewById(R.id.file_share_text)).setTextColor(getResources().getColor(R.color.gray_80));

            ((ImageView) bottomMenu.findViewById(R.id.file_filter_img)).setImageResource(R.drawable.menu_video_filter_able);
            ((TextView) bottomMenu.findViewById(R.id.file_filter_text)).setTextColor(getResources().getColor(R.color.gray_80));
        }
    }

    /**
     * Central refresh after any selection change. It resets videoSelectNum when nothing is
     * selected, refreshes both menus, and reports the count, the mode and the all-selected flag to
     * the listener. updateOperateMenu is skipped in delete mode, and updateDownMenu returns by
     * itself outside camera selection mode.
     */
    private void updateSelectNum() {
        int selectNum = selectSet.size();
        boolean isAllSelect = false;
        videoSelectNum = selectNum != 0 ? videoSelectNum : 0;
        if (!isDeleteMode) {
            updateOperateMenu();
        }
        updateDownMenu();

        if (fileList.size() != 0 && selectNum == fileList.size()) {
            isAllSelect = true;
        }
        if (fileSelectListener != null) {
            fileSelectListener.selectNumCallBack(selectNum, isSelectMode, isAllSelect);
        }
    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    /**
     * Quick first load. It uses the same query branches as LoadDataTask, but each query is limited
     * to PRE_LOAD_FILE_SIZE rows.
     */
    static class InitLoadDataTask extends WeakVTask<AlbumListDisplay, Object, List<VBaseFile>> {

        public InitLoadDataTask(AlbumListDisplay obj) {
            super(obj);
        }

        @Override
        protected List<VBaseFile> d(Object params) {
            AlbumListDisplay atyInstance = a.get();

            List<VBaseFile> tempList = new ArrayList<>();
            // Query choice: delete mode goes by deleteTypeMode, then come the three KEY_ALL_*
            // lists, and any other key is taken as a device album. For an album, its images and
            // videos are queried, plus the associated device's album in camera mode when
            // VAlbum.isContain accepts that key. The all-videos list excludes type 0, and the
            // warning list takes only type 0.
            if (atyInstance.isDeleteMode) {
                if (atyInstance.deleteTypeMode == 0) {
                    tempList.addAll(atyInstance.resMgr.imageDao.queryTopSizeExist(PRE_LOAD_FILE_SIZE));
                } else {
                    tempList.addAll(atyInstance.resMgr.videoDao.queryTopSizeExist(PRE_LOAD_FILE_SIZE));
                }
            } else if (atyInstance.mfileListKey == AlbumPhotosModeHandler.KEY_ALL_IMAGE) {
                tempList.addAll(atyInstance.resMgr.imageDao.queryTopSizeExist(PRE_LOAD_FILE_SIZE));
            } else if (atyInstance.mfileListKey == AlbumPhotosModeHandler.KEY_ALL_VIDEO) {
                tempList.addAll(atyInstance.resMgr.videoDao.queryTopSizeExistExcludeType(PRE_LOAD_FILE_SIZE,
                        new int[]{0}));
            } else if (atyInstance.mfileListKey == AlbumPhotosModeHandler.KEY_ALL_WARN) {
                tempList.addAll(atyInstance.resMgr.videoDao.queryTopSizeExistByType(0,
                        PRE_LOAD_FILE_SIZE));
            } else {
                tempList.addAll(atyInstance.resMgr.imageDao.queryUndownAndDelByAlbumId(atyInstance.mfileListKey, PRE_LOAD_FILE_SIZE));

                if (atyInstance.isFromCamerasFragment && VAlbum.isContain(atyInstance.mAssociateDevFileListKey, true)) {
                    VLog.v(TAG, "imageDao.queryTopSizeByAlbumId associateDev");
                    tempList.addAll(atyInstance.resMgr.imageDao.queryUndownAndDelByAlbumId(atyInstance.mAssociateDevFileListKey, PRE_LOAD_FILE_SIZE));
                }
                tempList.addAll(atyInstance.resMgr.videoDao.queryUndownAndDelByAlbumId(atyInstance.mfileListKey, PRE_LOAD_FILE_SIZE));
                if (atyInstance.isFromCamerasFragment && VAlbum.isContain(atyInstance.mAssociateDevFileListKey, true)) {
                    VLog.v(TAG, "videoDao.queryTopSizeByAlbumId associateDev");
                    tempList.addAll(atyInstance.resMgr.videoDao.queryUndownAndDelByAlbumId(atyInstance.mAssociateDevFileListKey, PRE_LOAD_FILE_SIZE));
                }
                if (atyInstance.isFromCamerasFragment) {
                    atyInstance.downMgr.showAllDownListPrint(tempList);
                }
            }
            // Duplicates are removed first, then doSection sorts the files and numbers the days,
            // before the result reaches e.
            atyInstance.removeDuplicate(tempList);
            atyInstance.doSection(tempList);
            return tempList;
        }

        @Override
        protected void e(List<VBaseFile> result) {
            VLog.v(TAG, "init mlist size=" + result.size());

            AlbumListDisplay atyInstance = a.get();
            // Nothing is touched after onDestroy, or once the display is no longer available.
            if (atyInstance == null || atyInstance.isDestory) {
                return;
            }
            // An empty result clears the current list and swaps the grid for the empty view.
            if (result.isEmpty()) {
                atyInstance.fileList.clear();
                atyInstance.emptyView.setVisibility(View.VISIBLE);
                atyInstance.ablumGridView.setVisibility(View.GONE);
                return;
            } else {
                atyInstance.emptyView.setVisibility(View.GONE);
                atyInstance.ablumGridView.setVisibility(View.VISIBLE);
            }
            // The adapter is invalidated before fileList is replaced and notified after, so the
            // grid rebinds against the new list.
            atyInstance.dayListAdapter.notifyDataSetInvalidated();
            atyInstance.fileList = result;
            atyInstance.dayListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Full load with no row limits, using the same query branches. Its result replaces whatever
     * InitLoadDataTask put in fileList.
     */
    static class LoadDataTask extends WeakVTask<AlbumListDisplay, Object, List<VBaseFile>> {

        public LoadDataTask(AlbumListDisplay obj) {
            super(obj);
        }

        @Override
        protected List<VBaseFile> d(Object params) {
            AlbumListDisplay atyInstance = a.get();

            List<VBaseFile> loadList = new ArrayList<>();
            if (atyInstance.isDeleteMode) {
                if (atyInstance.deleteTypeMode == 0) {
                    loadList.addAll(atyInstance.resMgr.imageDao.queryAllExist());
                } else {
                    loadList.addAll(atyInstance.resMgr.videoDao.queryAllExist());
                }
            } else if (atyInstance.mfileListKey == AlbumPhotosModeHandler.KEY_ALL_IMAGE) {
                loadList.addAll(atyInstance.resMgr.imageDao.queryAllExist());
            } else if (atyInstance.mfileListKey == AlbumPhotosModeHandler.KEY_ALL_VIDEO) {
                loadList.addAll(atyInstance.resMgr.videoDao.queryAllExistExcludeType(new int[]{0}));
            } else if (atyInstance.mfileListKey == AlbumPhotosModeHandler.KEY_ALL_WARN) {
                loadList.addAll(atyInstance.resMgr.videoDao.queryAllExistByType(0));

            } else {
                loadList.addAll(atyInstance.resMgr.imageDao.queryUndownAndDelByAlbumId(atyInstance.mfileListKey));
                if (atyInstance.isFromCamerasFragment && VAlbum.isContain(atyInstance.mAssociateDevFileListKey, true)) {
                    VLog.v(TAG, "imageDao.queryAllByAlbumId associateDev");
                    loadList.addAll(atyInstance.resMgr.imageDao.queryUndownAndDelByAlbumId(atyInstance.mAssociateDevFileListKey));
                }
                loadList.addAll(atyInstance.resMgr.videoDao.queryUndownAndDelByAlbumId(atyInstance.mfileListKey));
                if (atyInstance.isFromCamerasFragment && VAlbum.isContain(atyInstance.mAssociateDevFileListKey, true)) {
                    VLog.v(TAG, "videoDao.queryAllByAlbumId associateDev");
                    loadList.addAll(atyInstance.resMgr.videoDao.queryUndownAndDelByAlbumId(atyInstance.mAssociateDevFileListKey));
                }

            }
            atyInstance.removeDuplicate(loadList);
            atyInstance.doSection(loadList);
            return loadList;
        }

        @Override
        protected void e(List<VBaseFile> result) {
            AlbumListDisplay atyInstance = a.get();
            // A null or empty result clears the list and shows the empty view instead of the grid.
            if (result == null || result.isEmpty()) {
                atyInstance.fileList.clear();
                atyInstance.emptyView.setVisibility(View.VISIBLE);
                atyInstance.ablumGridView.setVisibility(View.GONE);
            } else {
                atyInstance.emptyView.setVisibility(View.GONE);
                atyInstance.ablumGridView.setVisibility(View.VISIBLE);
                atyInstance.dayListAdapter.notifyDataSetInvalidated();
                atyInstance.fileList = result;
                atyInstance.dayListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps the first occurrence of each file by equals, in the original order, and writes the
     * result back into the same list. For example, [a, b, a, c] becomes [a, b, c].
     */
    private void removeDuplicate(List<VBaseFile> list) {
        List<VBaseFile> listTemp = new ArrayList<VBaseFile>(list.size());
        for (VBaseFile x : list) {
            if (!listTemp.contains(x)) {
                listTemp.add(x);
            }
        }
        list.clear();
        list.addAll(listTemp);
    }

    /**
     * Sorts newest first and gives each distinct day a section number, counting from 1 in that
     * order. The day key uses a fixed pattern, so grouping does not depend on the user's display
     * format stored in datetime. Two files from one day and one from the day before get sections
     * 1, 1, 2. In camera mode, isCheck is also refreshed from the download manager. The counter
     * and map are reset on each call.
     */
    private void doSection(List<VBaseFile> fileList) {
        sectionMap.clear();
        section = 1;
        Collections.sort(fileList, new DayComparator());
        for (VBaseFile vBaseFile : fileList) {
            if (downMgr != null && isFromCamerasFragment) {
                vBaseFile.isCheck = downMgr.isOnDownList(vBaseFile);
            }
            vBaseFile.datetime = getFileDate(vBaseFile);
            String keyStr = getFileDate4HashMap(vBaseFile);
            if (!sectionMap.containsKey(keyStr)) {
                vBaseFile.section = section;
                sectionMap.put(keyStr, section);
                section++;
            } else {
                vBaseFile.section = sectionMap.get(keyStr);
            }
        }
    }

    /**
     * Builds the header date pattern from the user's full time pattern, keeping the text before
     * the first space. If that part is empty, it uses a fixed Chinese pattern for simplified
     * Chinese, or DateFormateConstant.getDate otherwise.
     */
    private String getFileDate(VBaseFile f) {
        String dateTag = VTimeFormat.getUserFull();
        String[] datas = dateTag.split(" ");
        if (datas.length > 0) {
            dateTag = datas[0];
        }
        if (StringUtils.isEmpty(dateTag)) {
            if (Locale.SIMPLIFIED_CHINESE.equals(GlobalConfig.curLocale)) {
                dateTag = "yyyy年MM月dd日";
            } else {
                dateTag = DateFormateConstant.getDate();
            }
        }
        return getFileDate(f, dateTag);
    }

    private String getFileDate4HashMap(VBaseFile f) {
        String dateTag = "yyyy年MM月dd日";
        return getFileDate(f, dateTag);
    }

    /**
     * Files created after todayTime get the localised today string instead of a date, and so does
     * a file whose createTime is 0 or less. A null file gives an empty string.
     */
    private String getFileDate(VBaseFile f, String dateTag) {
        if (f == null) {
            return "";
        }
        if (f.createTime <= todayTime && f.createTime > 0) {
            return TimeUtils.format(f.createTime, dateTag, true);
        } else {
            return VApplication.getContext().getString(R.string.date_today);
        }
    }

    /**
     * Orders by createTime descending, newest first. Long.compare avoids the overflow that
     * subtracting two long times could cause.
     */
    public static class DayComparator implements Comparator<VBaseFile> {
        @Override
        public int compare(VBaseFile object1, VBaseFile object2) {
            return Long.compare(object2.createTime, object1.createTime);
        }
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        switch (what) {
            case 197892:
                initData(false);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onDestroy() {
        if (mSaveFileDialog != null && mSaveFileDialog.isShowing()) {
            mSaveFileDialog.dismiss();
            mSaveFileDialog = null;
        }
        isDestory = true;
        VItemTask.destroyTaskGroup(itemTaskGroupName);
        uiHandler.destroy();

        downMgr.unRegisterListener(downloadListener);
        AppLib.getInstance().localResMgr.unRegister(this);
    }

    public void setOnFileSelectListener(IFileSelectListener listener) {
        fileSelectListener = listener;
    }

    /**
     * Public switch for host screens. Entering selection mode this way selects nothing.
     */
    public void selectMode(boolean isSelectMode) {
        if (isSelectMode) {
            intoSelectMode(null);
        } else {
            exitSelectMode();
        }
    }

    /**
     * Posts the refresh to the application's globalUiHanlder instead of calling the adapter
     * directly, so it runs on that handler's thread whichever thread calls this method.
     */
    public void updateListAdapter() {
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {

            @Override
            public void run() {
                dayListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPause() {
        if (((Activity) context).isFinishing()) {
            AppLib.getInstance().localResMgr.redothumbUtil();
        }
    }

    @Override
    public void refreshUI() {
        initData(false);
    }

    /**
     * Set-up order matters. iniGlobalVariables must come first because resMgr and downMgr are used
     * right after it. The adapter must exist before initData(true) starts loading, and
     * initBottomMenu must run before selection mode can show bottomDlg. The device comes from the
     * album key, or from the uuid and bssid extras when the album has none.
     */
    public void init(int fileListKey) {
        configMgr = AppLib.getInstance().configMgr;
        VLog.v(TAG, "AlbumListDisplay init fileType=" + fileListKey);
        mfileListKey = fileListKey;
        iniGlobalVariables();
        mDev = resMgr.getDeviceByAlbumId(mfileListKey);
        if (mDev == null) {
            VLog.v(TAG, "getDeviceByAlbumId mDev = null");
            mDev = AppLib.getInstance().devMgr.getDevByUuidAndBssid(uuid, bssid);

        }
        VLog.v(TAG, "init mDev = " + mDev);

        // When this device is the associated parent, its slave's album key is stored so both load
        // tasks also query the slave's files.
        if (isFromCamerasFragment && mDev != null && mDev.isAssociated() && mDev.isAssociaParentSelf()) {
            Device assDev = mDev.getSlaveDev();
            if (assDev != null) {
                mAssociateDevFileListKey = VAlbum.getIdByDevice(assDev);
            }
        }

        // For a connected associated device in camera mode, a query command is sent to the slave
        // on a background thread, so init does not wait for it.
        if (isFromCamerasFragment && mDev != null && mDev.isConnected && mDev.isAssociated()) {
            AsyncUtils.runOnBg(() -> RemoteOptor.synSendCtrlCmd(mDev.getSlaveDev(), AbsApi.RES_EVENT_QUERY_REAR, null));
        }

        emptyView = findViewById(R.id.folder_layout_girdView_emptyview);
        // Camera mode has its own empty text. For local lists the text follows the key, and any
        // other key keeps the layout's text.
        if (isFromCamerasFragment) {
            emptyView.setText(getString(R.string.album_emptyData_takePhoto));
        } else {
            if (mfileListKey == AlbumPhotosModeHandler.KEY_ALL_WARN) {
                emptyView.setText(getString(R.string.album_emptyData_warn));
            } else if (mfileListKey == AlbumPhotosModeHandler.KEY_ALL_IMAGE) {
                emptyView.setText(getString(R.string.album_emptyData_picture));
            } else if (mfileListKey == AlbumPhotosModeHandler.KEY_ALL_VIDEO) {
                emptyView.setText(getString(R.string.album_emptyData_video));
            }
        }
        acitonBarTitleFormat = VViewInflate.getString(R.string.comm_title_choice_nums);
        ablumGridView = findViewById(R.id.gridview);
        dayListAdapter = new ThumbListAdapter();
        ablumGridView.setAdapter(dayListAdapter);
        initData(true);

        initBottomMenu();

        initDownloadListener();
    }

    /**
     * Looks up the shared services, creates an empty list and selection, fixes todayTime from
     * TimeUtils.weeHours at this moment, and sizes cells from the shorter screen side. Example: a
     * 1080 x 2340 screen with 12 px spacing gives (1080 - 2 * 12) / 3 = 352 px square cells. Using
     * the shorter side keeps the size the same in landscape.
     */
    private void iniGlobalVariables() {
        resMgr = AppLib.getInstance().localResMgr;
        networkMgr = AppLib.getInstance().phoneMgr.netMgr;
        downMgr = resMgr.downMgr;
        fileList = new ArrayList<>();
        selectSet = new HashSet<>();

        curren = new Date(System.currentTimeMillis());

        todayTime = TimeUtils.weeHours(curren, 0).getTime();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        spacing = getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        dayItemWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        dayItemPadingButtom = getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        fileItemWidth = (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - spacing * (NUM_COLUMN - 1)) / NUM_COLUMN;
        fileItemHeight = fileItemWidth;
    }

    /**
     * Forwards each download callback to uiHandler as a message, so the views are updated on the
     * handler's thread; onStart is ignored. onDestroy removes both registrations made here.
     */
    private void initDownloadListener() {
        downloadListener = new FileDownloadListener() {
            @Override
            public void onStart(FileLoadInfo file) {
            }

            @Override
            public void onDownloadSizeChanged(FileLoadInfo file) {
                uiHandler.sendMessage(uiHandler.obtainMessage(DOWN_PROGRESS, file));
            }

            @Override
            public void onFinish(FileLoadInfo file) {
                uiHandler.sendMessage(uiHandler.obtainMessage(DOWN_FINISH, file));
            }

            @Override
            public void onCanceled(FileLoadInfo file) {
                uiHandler.sendMessage(uiHandler.obtainMessage(DOWN_CANCEL, file));
            }

            @Override
            public void onDownError(FileLoadInfo file) {
                uiHandler.sendMessage(uiHandler.obtainMessage(DOWN_ERROR, file));
            }
        };
        downMgr.registerListener(downloadListener);
        AppLib.getInstance().localResMgr.register(197892, this);
    }
}
