/*
 * Shows the user's favourited images and videos in a four-column grid and lets them open, share or
 * un-favourite them. onCreateView builds the shared state (fileList, selectSet, the adapter, the
 * bottom dialog) and then calls initData, which fills fileList from the image and video DAOs of
 * the local resource service. A long press sets isActionMode and shows the bottom dialog. While
 * that flag is set, taps toggle entries in selectSet. Otherwise a tap opens an image pager or a
 * video player. The share and delete actions in the dialog work on selectSet and end by calling
 * exitActionMode.
 */
package com.bririrex.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.albummgr.mode.VVideo;
import com.bririrex.app.sdk.bz.albummgr.service.LocalResService;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.activity.LocalPlayerActivity;
import com.bririrex.app.ui.activity.MineCollectActivity;
import com.bririrex.app.ui.share.Share2;
import com.bririrex.app.ui.util.VCacheUtil;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.dialog.BottomDialog;
import com.bririrex.app.ui.widget.dialog.DialogUitls;
import com.bririrex.app.ui.widget.dialog.InfoSimpleDlg;
import com.bririrex.app.ui.widget.progresswheel.SimpleDownProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class CollectAlbumFragment extends AbsFragment {
    public static final String TAG = "CollectAlbumFragment";

    /**
     * Used three ways: as the grid's column count, as the divisor for itemHeight, and as the
     * number of blank padding cells that getCount adds.
     */
    public static final int NUM_COLUMN = 4;
    /**
     * Limit passed to each DAO on the synchronous first load, so that load can hold up to 600
     * entries (300 images plus 300 videos).
     */
    public static final int PRE_LOAD_FILE_SIZE = 300;// 默认先读取fileList前300个文件
    public static final int FULL_IMG_REQUEST_CODE = 0;

    private LocalResService resMgr;

    private Activity mActivity;
    private DisplayMetrics dm; // 用来锁定显示的itemheight
    private GridView listView;
    private BottomDialog bottomDlg;

    // 当前页面需要显示的数据列表
    private List<VBaseFile> fileList;

    private FileThumbAdapter fileAdapter;

    /**
     * A HashSet, so membership depends on VBaseFile's equals and hashCode. getView reads it to
     * decide whether a cell shows its selection mark.
     */
    private HashSet<VBaseFile> selectSet;
    /**
     * Set once in onCreateView and applied to every cover image in getView.
     */
    public int itemHeight = 0;

    private ActionMode actionMode;
    private boolean isActionMode = false;

    /**
     * Builds the bottom dialog once. One listener serves all buttons and dispatches on view id.
     * The fave and filter buttons are hidden below, so share and delete are the only actions
     * shown.
     */
    private void initBottomMenu() {
        View.OnClickListener fileOperBtnLayClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With nothing selected, the user gets a toast and no action runs.
                if (selectSet.isEmpty()) {
                    VToast.makeShort(R.string.album_msg_select_zero);
                    return;
                }
                switch (v.getId()) {
                    case R.id.file_delete_btn_lay:
                        doDelete();
                        break;
                    case R.id.file_share_btn_lay:
                        doShare();
                        break;
                    case R.id.file_fave_btn_lay:
                        doFave();
                        break;
                    default:
                        break;
                }
            }
        };
        View faveBottomLay = VViewInflate.inflate(getActivity(), R.layout.album_file_bottom_layout, null);
        faveBottomLay.findViewById(R.id.file_share_btn_lay).setOnClickListener(fileOperBtnLayClickListener);
        faveBottomLay.findViewById(R.id.file_fave_btn_lay).setOnClickListener(fileOperBtnLayClickListener);
        faveBottomLay.findViewById(R.id.file_delete_btn_lay).setOnClickListener(fileOperBtnLayClickListener);
        // 底部操作栏弹窗
        bottomDlg = new BottomDialog(getActivity(), faveBottomLay);
        faveBottomLay.findViewById(R.id.file_share_btn_lay).setVisibility(View.VISIBLE);
        faveBottomLay.findViewById(R.id.file_fave_btn_lay).setVisibility(View.GONE);
        faveBottomLay.findViewById(R.id.file_delete_btn_lay).setVisibility(View.VISIBLE);
        faveBottomLay.findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);

    }

    /**
     * Images always come before videos in the list. With isSync, the top entries are read on the
     * calling thread so the grid is filled at once. In every case a background task then loads the
     * full lists and replaces fileList again.
     */
    private void initData(boolean isSync) {
        if (isSync) {
            List<VBaseFile> faveList = new ArrayList<VBaseFile>();
            faveList.addAll(resMgr.imageDao.queryTopSizeExistFave(true, PRE_LOAD_FILE_SIZE));
            faveList.addAll(resMgr.videoDao.queryTopSizeExistFave(true, PRE_LOAD_FILE_SIZE));
            // Invalidating before swapping the list makes the grid drop views still bound to the
            // old list.
            fileAdapter.notifyDataSetInvalidated();
            fileList = faveList;
            fileAdapter.notifyDataSetChanged();
        }

        // Runs whether or not isSync was set, so a synchronous load is always followed by the
        // complete one.
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Boolean, List<VBaseFile>>() {

            @Override
            protected List<VBaseFile> doInBackground(Object... params) {
                List<VBaseFile> faveList = new ArrayList<VBaseFile>();
                faveList.addAll(resMgr.imageDao.queryAllExistFave(true));
                faveList.addAll(resMgr.videoDao.queryAllExistFave(true));
                return faveList;
            }

            @Override
            protected void onPostExecute(List<VBaseFile> result) {
                // Runs on the UI thread, the same thread that getView reads fileList on, so the
                // swap does not race with binding.
                fileAdapter.notifyDataSetInvalidated();
                fileList = result;
                fileAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Returns false when it actually left selection mode and true when selection mode was not
     * active. Clearing selectSet before the notify removes every selection mark on the next bind.
     */
    public boolean exitActionMode(boolean isUpdataUi) {
        if (isActionMode) {
            isActionMode = false;
            if (actionMode != null) {
                actionMode.finish();
            }
            bottomDlg.dismiss();
            selectSet.clear();
            fileAdapter.notifyDataSetChanged();
            return false;
        }
        return true;
    }

    /**
     * Assumes the host activity is a MineCollectActivity. The final performClick runs after
     * isActionMode is set, so the item that was long-pressed becomes the first selected entry.
     */
    private void intoActionMode(View view) {
        if (isActionMode) {
            return;
        }
        isActionMode = true;
        actionMode = ((MineCollectActivity) mActivity).startSupportActionMode(new ActionModeCallback());
        bottomDlg.show();
        if (null != view)
            view.performClick();
    }

    /**
     * Because onCreateActionMode returns false, AppCompat aborts creating the mode and
     * startSupportActionMode can return null. That is why exitActionMode null-checks actionMode,
     * while isActionMode and the bottom dialog carry the selection state.
     */
    public static class ActionModeCallback implements ActionMode.Callback {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }

    }

    private void doShare() {
        ArrayList<Uri> imgUris = new ArrayList<>();
        ArrayList<Uri> vidUris = new ArrayList<>();
        ArrayList<VBaseFile> selectList = new ArrayList<>(selectSet.size());
        selectList.addAll(selectSet);
        Collections.sort(selectList);
        for (VBaseFile file : selectList) {
            if (file.isVideoFile()) {
                vidUris.add(Uri.parse(VVideo.makeFileUrl(file.localUrl)));
            } else {
                imgUris.add(Uri.parse(VImage.makeImgLoaderUrl(file.localUrl)));
            }
        }
        boolean isOnlyImg = false;
        if (!imgUris.isEmpty()) {
            Share2.Builder builder = new Share2.Builder(activity).setContentType("image/*")
                    .setShareFileUri(imgUris.toArray(new Uri[0])).setTitle(getString(R.string.activity_title_share));
            Share2 share2 = builder.build();
            share2.shareBySystemCaption();
            // Once images have taken the share, any selected videos are not shared.
            isOnlyImg = true;
        }
        if (!vidUris.isEmpty()) {
            if (isOnlyImg) {
                VToast.makeShort(R.string.album_msg_not_support_share_img_video);
            } else {
                if (vidUris.size() > 1) {
                    VToast.makeLong(R.string.share_video_only_one_video_support);
                }
                Share2.Builder builder = new Share2.Builder(activity).setContentType("video/*")
                        .setShareFileUri(vidUris.get(0)).setTitle(getString(R.string.activity_title_share));
                Share2 share2 = builder.build();
                share2.shareBySystemCaption();
            }
        }
        // Selection mode ends in every branch, including when nothing could be shared.
        exitActionMode(true);
    }

    /**
     * Marks each selected file as a favourite in memory first, then persists the whole set through
     * the service.
     */
    private void doFave() {
        Iterator<VBaseFile> it = selectSet.iterator();
        while (it.hasNext()) {
            VBaseFile file = it.next();
            file.isFave = true;
        }
        resMgr.doFaveFiles(selectSet, true);
        exitActionMode(true);
    }

    /**
     * Nothing is removed until the user confirms. The confirm handler removes the files, closes
     * the dialog, then leaves selection mode.
     */
    private void doDelete() {
        String message = getStrings(R.string.album_con_confirm_delete_file);
        final InfoSimpleDlg dialog = DialogUitls.createConfirmDlg(mActivity, message);
        dialog.isBackCancel = true;
        dialog.setConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doDeleteFiles();
                dialog.dismiss();
                exitActionMode(true);
            }
        });
        dialog.isBackCancel = true;
        dialog.show();
    }

    /**
     * Removes the selected files from the visible list and clears their favourite flag through the
     * service, so they leave this grid. If no favourites remain, it calls finish() instead of
     * refreshing the adapter.
     */
    private void doDeleteFiles() {
        fileAdapter.notifyDataSetInvalidated();
        Iterator<VBaseFile> it = selectSet.iterator();
        while (it.hasNext()) {
            fileList.remove(it.next());
        }

        resMgr.doFaveFiles(selectSet, false);
        // The service receives this same set object, so clearing must come after that call and not
        // before.
        selectSet.clear();
        VToast.makeShort(R.string.album_msg_all_file_deleted);
        if (fileList.isEmpty()) {
            finish();
        } else {
            fileAdapter.notifyDataSetChanged();
        }

    }

    private View.OnLongClickListener itemOnLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View itemView) {
            intoActionMode(itemView);
            return true;
        }
    };

    /**
     * In selection mode a tap toggles the file's membership in selectSet; the fave image serves as
     * the selection mark. Outside that mode it opens a viewer at the position stored in the
     * holder.
     */
    private View.OnClickListener itemOnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final Holder holder = (Holder) v.getTag();
            if (isActionMode) {
                if (selectSet.contains(holder.file)) {
                    selectSet.remove(holder.file);
                    holder.fileFaveImg.setVisibility(View.GONE);
                } else {
                    selectSet.add(holder.file);
                    holder.fileFaveImg.setVisibility(View.VISIBLE);
                }
            } else {
                startImagePagerActivity(holder.position);
            }
        }
    };

    /**
     * Sorts the videos by createTime, oldest first; a null element compares as equal to anything.
     * It then refills the string list with URLs in the new order. Returns the index whose localUrl
     * equals videopath; with duplicates the last match wins, and with no match the result is 0.
     */
    private int sortVedioListAndGetPosstion(ArrayList<VBaseFile> videosscrUrllist, ArrayList<String> videosscrUrllist2, String videopath) {
        int videoscrpotion = 0;
        Collections.sort(videosscrUrllist, new Comparator<VBaseFile>() {
            @Override
            public int compare(VBaseFile lhs, VBaseFile rhs) {
                if (lhs != null && rhs != null) {
                    if (lhs.createTime < rhs.createTime) {
                        return -1;
                    } else if (lhs.createTime > rhs.createTime) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
                return 0;
            }
        });
        videosscrUrllist2.clear();
        for (int i = 0; i < videosscrUrllist.size(); i++) {
            if (videosscrUrllist.get(i).localUrl.equals(videopath)) {
                videoscrpotion = i;
            }
            videosscrUrllist2.add(videosscrUrllist.get(i).localUrl);
        }
        return videoscrpotion;
    }

    /**
     * Splits fileList into separate video and image lists and tracks the tapped item's index
     * within its own list. Example: with [image A, image B, video C, video D] and position 3,
     * picscrpotion becomes 1 in the video list. Videos are then re-sorted by createTime and the
     * index is found again by URL. Images keep their fileList order.
     */
    private void startImagePagerActivity(int position) {
        ArrayList<String> videoscrUrllist = new ArrayList<>();
        ArrayList<VBaseFile> videosscrUrllist2 = new ArrayList<>();
        ArrayList<String> picscrUrllist = new ArrayList<String>();
        int picscrpotion = 0;
        for (int i = 0; i < fileList.size(); i++) {
            VBaseFile dataInfo = fileList.get(i);
            if (dataInfo.isVideoFile()) {
                videoscrUrllist.add(dataInfo.localUrl);
                videosscrUrllist2.add(dataInfo);
                if (i == position) {
                    picscrpotion = videoscrUrllist.size() - 1;
                }
            } else {
                picscrUrllist.add(dataInfo.localUrl);
                if (i == position) {
                    picscrpotion = picscrUrllist.size() - 1;
                }
            }
        }
        if (fileList.get(position).isVideoFile()) {
            // picscrpotion holds an index into the video list here, so this looks up the tapped
            // video's own URL.
            int videoscrpotion = sortVedioListAndGetPosstion(videosscrUrllist2, videoscrUrllist, videoscrUrllist.get(picscrpotion));
            String[] video_urls = videoscrUrllist.toArray(new String[videoscrUrllist.size()]);
            Intent intent = new Intent(getActivity(), LocalPlayerActivity.class);
            intent.putExtra("extra", video_urls);
            intent.putExtra("position", videoscrpotion);
            intent.putExtra("from_page", TAG);
            // Request code 8 matches the check in onActivityResult, which reloads the list when
            // the viewer returns.
            startActivityForResult(intent, 8);
        } else {
            String[] pic_urls = picscrUrllist.toArray(new String[picscrUrllist.size()]);
            Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
            intent.putExtra("imgs_extr", pic_urls);
            intent.putExtra("img_pos", picscrpotion);
            intent.putExtra("from_page", TAG);
            startActivityForResult(intent, 8);
        }
    }

    /**
     * getCount adds NUM_COLUMN blank cells after the real files. Example: 10 files give 14 cells,
     * and cells 10 to 13 are drawn invisible. getItem returns null for those padding cells.
     */
    public class FileThumbAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return fileList.size() + NUM_COLUMN;
        }

        @Override
        public Object getItem(int position) {
            if ((position < fileList.size()) && position >= 0) {
                return fileList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Holder holder;
            View retView;
            if (null == convertView) {
                holder = new Holder();
                retView = VViewInflate.inflate(getActivity(), R.layout.album_griditem_file_layout, null);
                holder.fileCoverImg = (ImageView) retView.findViewById(R.id.file_cover_img);
                holder.fileFaveImg = (ImageView) retView.findViewById(R.id.fave_tag_img);
                holder.fileSelectImg = (ImageView) retView.findViewById(R.id.select_tag_img);
                holder.indVideoImg = (ImageView) retView.findViewById(R.id.video_tag_img);
                holder.videoDurationTv = (TextView) retView.findViewById(R.id.video_durationg_txt);
                holder.progress = (SimpleDownProgress) retView.findViewById(R.id.down_progress);
                holder.progress.setProgress(100);
                retView.setOnLongClickListener(itemOnLongClickListener);
                retView.setOnClickListener(itemOnclickListener);
                retView.setTag(holder);

            } else {
                retView = convertView;
                holder = (Holder) retView.getTag();
            }

            ViewGroup.LayoutParams lp = holder.fileCoverImg.getLayoutParams();
            // Each cover is forced to itemHeight, so cells keep the height computed from the
            // screen width whatever the bitmap's size.
            lp.height = itemHeight;
            holder.fileCoverImg.setLayoutParams(lp);
            if (position > fileList.size() - 1) {
                // 末尾多出的NUM_COLUMN个item用来隐藏，使得底线（分隔线）能够水平对齐
                retView.setVisibility(View.INVISIBLE);
                return retView;
            } else {
                retView.setVisibility(View.VISIBLE);
            }
            final VBaseFile file = fileList.get(position);
            holder.position = position;
            holder.file = file;
            // The cover's tag holds the bound position. The async load compares against it to
            // detect that the view was recycled for another cell.
            holder.fileCoverImg.setTag(Integer.valueOf(position));
            holder.fileFaveImg.setBackgroundResource(R.drawable.comm_select_btn);
            if (selectSet.contains(file)) {
                holder.fileFaveImg.setVisibility(View.VISIBLE);
            } else {
                holder.fileFaveImg.setVisibility(View.GONE);
            }
            if (file.isVideoFile()) {
                holder.indVideoImg.setVisibility(View.VISIBLE);
                holder.videoDurationTv.setVisibility(View.VISIBLE);
                holder.videoDurationTv.setText(((VVideo) file).getShowDuration());
            } else {
                holder.indVideoImg.setVisibility(View.GONE);
                holder.videoDurationTv.setVisibility(View.GONE);
            }

            // Each bind starts its own decode task. The initializer block captures the view, its
            // tag and the file on the UI thread, before the tag can change.
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Bitmap>() {
                private ImageView mView;
                private int viewTag;
                private VBaseFile mFile;
                {
                    mView = holder.fileCoverImg;
                    viewTag = (Integer) mView.getTag();
                    mFile = file;
                }

                @Override
                protected Bitmap doInBackground(Object... params) {

                    // 滑动太快时，当前绑定的view的tag可能已经被更改
                    if (!Integer.valueOf(viewTag).equals(mView.getTag())) {
                        return null;
                    }

                    Bitmap bm = null;
                    try {
                        final VBaseFile file = mFile;
                        // A null localUrl yields a null bitmap, which onPostExecute then sets,
                        // clearing the cover. The decode itself reads cacheImgUrl.
                        if (file.localUrl == null) {
                            return bm;
                        }
                        bm = BitmapFactory.decodeFile(file.cacheImgUrl);
                    } catch (OutOfMemoryError e) {
                        VCacheUtil.cacheBitmap.releaseImgCache();
                        System.gc();
                    }

                    return bm;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // Checked again on the UI thread, because the view can be rebound while the
                    // decode is running.
                    if (!Integer.valueOf(viewTag).equals(mView.getTag())) {
                        return;
                    }
                    mView.setImageBitmap(result);
                }
            });

            return retView;
        }

    }

    /**
     * Per-cell view holder stored as the tag of the item's root view. Its file and position fields
     * are rewritten on each bind and read by the click listener.
     */
    public static class Holder {
        public View albumLay;
        public View moreLay;
        public ImageView fileCoverImg;
        public ImageView fileFaveImg;
        public ImageView fileSelectImg;
        public ImageView indVideoImg;
        public TextView videoDurationTv;
        public VBaseFile file;
        public boolean isDisplay;
        public int position;
        public SimpleDownProgress progress;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads asynchronously only, so the current list stays on screen until the full
        // background query finishes.
        if (requestCode == 8) {
            boolean isSync = false;
            initData(isSync);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Kept for the cast in intoActionMode and for the delete confirmation dialog.
        mActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public boolean onBack() {
        if (isActionMode) {
            exitActionMode(true);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.album_activity_thumb_preview_layout, container, false);
        listView = (GridView) rootView.findViewById(R.id.file_layout_girdView);
        listView.setNumColumns(NUM_COLUMN);
        dm = getRes().getDisplayMetrics();
        // Width left after three gaps, split across four columns. Example: a 1080-pixel width with
        // an 8-pixel spacing gives (1080 − 24) / 4 = 264.
        itemHeight = (dm.widthPixels - getRes().getDimensionPixelSize(R.dimen.album_file_item_vertical_spacing) * 3) / NUM_COLUMN;
        fileList = new ArrayList<VBaseFile>();
        selectSet = new HashSet<VBaseFile>();
        fileAdapter = new FileThumbAdapter();
        listView.setAdapter(fileAdapter);
        listView.setVerticalScrollBarEnabled(false);
        // resMgr must be set before initData, which queries it. initBottomMenu must run before any
        // long press can show the dialog.
        resMgr = AppLib.getInstance().localResMgr;
        initBottomMenu();
        initData(true);
        return rootView;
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
	public String getTitle() {
		return getStrings(R.string.mine_collect);
	}

}
