/*
 * Lists recorded motion tracks from the resfrags list in a ListView, one row per Resfrag, with
 * speed, duration, mileage, date, location and a marker that shows when any of its images is
 * downloaded. Each row shows either a thumbnail decoded from a local file or a small static map
 * with the track drawn as a polyline plus start and end markers. Decoding and GPS parsing run in
 * AsyncTasks, and their results are applied only if the recycled row still holds the same track.
 * Tapping a row passes a share check, then opens ShareEditActivity with that Resfrag and closes
 * this list.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.beltetix.filecache.VCacheBitmap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.albummgr.mode.VBaseFile;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.bz.map.AbsMapAdapter;
import com.bririrex.app.sdk.bz.map.modle.OverlayFactory;
import com.bririrex.app.sdk.bz.map.modle.VLatLng;
import com.bririrex.app.sdk.bz.map.modle.VLatLngBounds;
import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.ServerUiUtils;
import com.bririrex.app.ui.util.ShareUtils;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.VMapView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TracksActivity extends TracesActivity {
    private static final String TAG = "TracksActivity";

    /**
     * 是否已有图片下载成功
     * 
     * @param recordId
     * @return 有已下载完成的图片时为 true
     */
    private boolean isDownloadTrackImg(long recordId) {
        List list = AppLib.getInstance().localResMgr.imageDao.queryAllByStoryId(recordId);
        VLog.v(TAG, "download img size = " + list.size());
        boolean isDownloaded = false;
        for (Object obj : list) {
            VBaseFile image = (VImage) obj;
            if (image.isDownFinish && new File(image.localUrl).exists()) {
                isDownloaded = true;
                break;
            }
        }
        VLog.v(TAG, "isDownloadTrackImg : " + isDownloaded);
        return isDownloaded;
    }

    /**
     * The ViewHolder comes from the tag set in getView, so holder.position is the position this
     * row was last bound to.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View pv) {
            final ViewHolder holder = (ViewHolder) pv.getTag();
            // The share editor is opened only from inside this callback, so nothing happens until
            // checkShareEnable calls onLogon.
            ShareUtils.checkShareEnable(TracksActivity.this, new ServerUiUtils.OnLogonCallback() {

                @Override
                public void onLogon(boolean logon) {
                    /******* 打开分享编辑界面进行分享 **********/
                    Resfrag resfragment = resfrags.get(holder.position);
                    Intent intent = new Intent(TracksActivity.this, ShareEditActivity.class);
                    // The Resfrag travels as a Parcelable under "extra_resfrag", which requires
                    // Resfrag to implement Parcelable or this cast throws.
                    intent.putExtra("extra_resfrag", (Parcelable) resfragment);
                    startActivity(intent);
                    VLog.v(TAG, "start to edit resfragment." + resfragment.title);
                    // Finishing after starting the editor takes this list off the back stack, so
                    // leaving the editor does not return here.
                    finish();
                }

            });
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.track_list_text);
        // The saved bundle is passed on, but the adapter constructor does nothing with it.
        trackAdapter = new TrackListAdapter(savedInstanceState);
        trackListView.setAdapter(trackAdapter);
        trackListView.setVerticalScrollBarEnabled(false);
        // The empty view is shown whenever getCount returns 0, that is when resfrags is empty.
        trackListView.setEmptyView(findViewById(R.id.empty));

        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Reads rows straight from resfrags, so any change to that list needs notifyDataSetChanged.
     * Item ids are the positions themselves.
     */
    public class TrackListAdapter extends BaseAdapter {

        public TrackListAdapter(Bundle savedInstanceState) {
            super();
        }

        @Override
        public int getCount() {
            return resfrags.size();
        }

        @Override
        public Object getItem(int position) {
            return resfrags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;

            // Views and the map controller are created only when a row is first inflated. Recycled
            // rows reuse them through the tag and are only rebound below.
            if (view == null) {
                holder = new ViewHolder();
                view = VViewInflate.inflate(getBaseContext(), R.layout.track_list_item, null);

                /************ 下载标签 ************/
                holder.downloadImg = (ImageView) view.findViewById(R.id.download_iv);

                /******* 运动统计面板 ***********/
                // 平均速度
                holder.avgSpeedTv = (TextView) view.findViewById(R.id.avg_rate_text);

                // 全程时间（时长）
                holder.totalTimeTv = (TextView) view.findViewById(R.id.total_run_text);
                // 全程里程
                holder.totalMileTv = (TextView) view.findViewById(R.id.total_odograph_text);
                // 轨迹记录创建时间
                holder.trackDate = (TextView) view.findViewById(R.id.track_create_date);
                // 轨迹记录地理位置
                holder.trackLocTv = (TextView) view.findViewById(R.id.create_loc);

                // 轨迹图片
                holder.trackImg = (ImageView) view.findViewById(R.id.track_img_area);
                View mapView = view.findViewById(R.id.map_view);

                // Scale, zoom controls and every gesture are turned off, so the map is a static
                // preview and taps reach the row's click listener.
                holder.trackMapCtrl = ((VMapView) mapView).getAdapter();
                holder.trackMapview = holder.trackMapCtrl.getMapView();
                holder.trackMapCtrl.showScaleControl(false);
                holder.trackMapCtrl.showZoomControls(false);
                holder.trackMapCtrl.setAllGesturesEnabled(false);

                Object fbop = OverlayFactory.getFuzzyBoundsPolygonOverlay(1);
                holder.trackMapCtrl.addOverlay(fbop);
                // Every controller created for a new row is added to mapAdapters, one per inflated
                // row.
                mapAdapters.add(holder.trackMapCtrl);
                view.setOnClickListener(onItemClickListener);
                holder.trackMapCtrl.onResume();
                holder.trackMapCtrl.onLowMemory();
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // 初始化图片尺寸
            if (imgWidth == 0 || imgHeight == 0) {
                imgWidth = parent.getWidth();
                imgHeight = parent.getHeight();
            }

            // Position and track are overwritten on every bind. The async tasks below compare
            // against holder.track to detect that a row was rebound.
            holder.position = position;
            Resfrag resfrag = (Resfrag) getItem(position);
            MotionTrack track = resfrag.track;
            holder.track = track;
            holder.avgSpeedTv.setText(MapUtils.formatSpeed(track.avgSpeed));
            // totalTime is multiplied by 1000L into a long, so a value of 3600 becomes 3,600,000
            // without int overflow.
            holder.totalTimeTv.setText(TimeUtils.formatDurationTime(track.totalTime * 1000L));
            holder.totalMileTv.setText(MapUtils.formatMileage(track.totalMileage));
            holder.trackDate.setText(TimeUtils.formatSocailDateTime(getBaseContext(), resfrag.commitDate));
            // Visibility is set in both branches because a recycled row may carry GONE or VISIBLE
            // from its previous track.
            if(StringUtils.isEmpty(resfrag.location)){
            	holder.trackLocTv.setVisibility(View.GONE);
            }
            else{
            	holder.trackLocTv.setVisibility(View.VISIBLE);
            	holder.trackLocTv.setText(resfrag.location);
            }
            if (isDownloadTrackImg(resfrag.id)) {
                holder.downloadImg.setVisibility(View.VISIBLE);
            } else {
                holder.downloadImg.setVisibility(View.GONE);
            }
            // A thumbnail is used only when its path is non-empty and the file exists. Otherwise
            // the row falls back to drawing the track on the map.
            if (!StringUtils.isEmpty(track.thumbUrl) && new File(track.thumbUrl).exists()) {
                holder.trackImg.setVisibility(View.VISIBLE);
                holder.trackMapview.setVisibility(View.GONE);
                final ViewHolder thumb = holder;
                // Clearing the drawable stops a recycled row from showing the previous track's
                // bitmap while the new one decodes.
                holder.trackImg.setImageDrawable(null);
                SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(Object... params) {
                        try {
                            return BitmapFactory.decodeFile(track.thumbUrl);
                        } catch (OutOfMemoryError e) {
                            System.gc();
                            VCacheBitmap.getInstance().releaseImgCache();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        // If the row was rebound to another track during decoding, the track no
                        // longer matches and the stale bitmap is dropped.
                        if (result != null && track.equals(thumb.track)) {
                            thumb.trackImg.setImageBitmap(result);
                        }
                    }

                });
            } else {
                holder.trackImg.setVisibility(View.GONE);
                holder.trackMapview.setVisibility(View.VISIBLE);
                final ViewHolder mapversion = holder;
                // Overlays left by a different track are removed from this row's map. When the row
                // is rebound to the same track, its overlays are the same list and are kept.
                if (holder.overlays != null && holder.overlays != track.overlays) {
                    for (Object ov : holder.overlays) {
                        holder.trackMapCtrl.removeOverlay(ov);
                    }
                    holder.overlays = null;
                }
                // The instance initializer copies track, map view and controller when the task is
                // built on the UI thread. Later rebinding of the holder cannot change what this
                // task works on.
                SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, List<?>>() {
                    MotionTrack track;
                    View mapView;
                    AbsMapAdapter mapCtrl;
                    {
                        track = mapversion.track;
                        mapView = mapversion.trackMapview;
                        mapCtrl = mapversion.trackMapCtrl;
                    }

                    @Override
                    protected List<?> doInBackground(Object... params) {
                        try {
                            if (!StringUtils.isEmpty(track.gpsDataPath)) {
                                File gpsDataFile = new File(track.gpsDataPath);
                                List<VLatLng> latlngs = MapUtils.getLatlngs(gpsDataFile);
                                // At least two points are needed to draw a line. A missing or
                                // shorter list yields null, and nothing is drawn.
                                if (latlngs == null || latlngs.size() < 2) {
                                    return null;
                                }
                                // Bounds are rebuilt on the track from the parsed points, and
                                // onPostExecute uses them for the camera center and zoom.
                                track.bounds = new VLatLngBounds();
                                // Lists of 10000 points or more are cut to their first 9999. For
                                // example, 12000 points become 9999, while a list of 9999 points
                                // is left unchanged.
                                if (latlngs.size() >= 10000) {
                                    latlngs = latlngs.subList(0, 9999);
                                }
                                for (VLatLng latlng : latlngs) {
                                    track.bounds.putLagLng(latlng);
                                }

                                // Only the Google Maps branch returns converted points. Otherwise
                                // the method falls through to null and the map stays empty.
                                if (GlobalConfig.IS_GOOGLE_MAP) {
                                    return MapUtils.getGGLatlng(latlngs);
                                }
                            }
                        } catch (Exception e) {
                            VLog.e(TAG, e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<?> result) {
                        // The captured track is compared with the holder's current track, so
                        // results for a row that has since been rebound are ignored.
                        if (result != null && track.equals(mapversion.track)) {
                            try {
                                PolylineOptions ps = null;
                                MarkerOptions startMark = null;
                                MarkerOptions endMark = null;
                                // The marker layouts are inflated on each call and rendered to
                                // bitmaps to serve as the start and end icons.
                                View markView = VViewInflate.inflate(getContext(), R.layout.track_marker_pup, null);
                                markView.setBackgroundResource(R.drawable.track_marker_start);
                                View endMarkview = VViewInflate.inflate(getContext(), R.layout.track_marker_pup, null);
                                endMarkview.setBackgroundResource(R.drawable.track_marker_end);
                                if (GlobalConfig.IS_GOOGLE_MAP) {
                                    // The first parsed point becomes the start marker and the last
                                    // becomes the end marker. The polyline joins all points at
                                    // width 6.
                                    LatLng start = (LatLng) result.get(0);
                                    LatLng end = (LatLng) result.get(result.size() - 1);
                                    ps = new PolylineOptions().width(6).color(OverlayFactory.getTrackColor()).addAll((List<LatLng>) result).visible(true);
                                    BitmapDescriptor startIcon = BitmapDescriptorFactory.fromBitmap(MapUtils.makeBitmapFromView(markView));
                                    startMark = new MarkerOptions().position(start).icon(startIcon).visible(true);
                                    BitmapDescriptor endIcon = BitmapDescriptorFactory.fromBitmap(MapUtils.makeBitmapFromView(endMarkview));
                                    endMark = new MarkerOptions().position(end).icon(endIcon).visible(true);
                                }
                                // The track's earlier overlays are removed before adding new ones,
                                // so rebinding the same track does not stack duplicates on the
                                // map.
                                if (track.overlays != null) {
                                    for (Object ov : track.overlays) {
                                        mapCtrl.removeOverlay(ov);
                                    }
                                }
                                // Four overlays are stored in order: polyline, start marker, end
                                // marker and fuzzy bounds polygon. The same list goes to the
                                // holder so a later bind can remove them.
                                track.overlays = new ArrayList<Object>();
                                track.overlays.add(mapCtrl.addOverlay(ps));
                                track.overlays.add(mapCtrl.addOverlay(startMark));
                                track.overlays.add(mapCtrl.addOverlay(endMark));
                                track.overlays.add(mapCtrl.addOverlay(OverlayFactory.getFuzzyBoundsPolygonOverlay(1)));
                                mapversion.overlays = track.overlays;

                                VLatLng cameraCenter = track.bounds.getCenter();
                                float zoomLevel = track.bounds.zoomLevel(mapView.getWidth(), mapView.getHeight(), track.bounds);
                                /*
                                 * mapView 尚未布局时宽度为0，改用屏幕尺寸与地图高度计算缩放级别
                                 */
                                if (mapView.getWidth() == 0) {
                                    // Without a laid-out map, the width is the shorter screen side
                                    // and the height comes from the dimen. On a 1080x1920 screen
                                    // the width is 1080.
                                    DisplayMetrics dm = DisplayUtils.getDisplaySize(getContext());
                                    int width = Math.min(dm.widthPixels, dm.heightPixels);
                                    int height = getResources().getDimensionPixelSize(R.dimen.track_mapview_height);
                                    zoomLevel = track.bounds.zoomLevel(width, height, track.bounds);
                                }
                                // The camera centers on the middle of the track bounds at the
                                // computed zoom.
                                mapCtrl.moveCameraToLocation(cameraCenter, zoomLevel, 1);
                            } catch (Exception e) {
                                VLog.e(TAG, e);
                            }
                        }
                    }
                });
            }
            return view;
        }
    }

    /**
     * Caches one row's views and map controller, plus the track, position and overlays it last
     * showed, for comparison on rebind.
     */
    static class ViewHolder {
        public TextView avgSpeedTv;
        public TextView totalTimeTv;
        public TextView totalMileTv;
        public ImageView downloadImg;
        public ImageView trackImg;
        public View trackMapview;
        public TextView trackDate;
        public TextView trackLocTv;
        public AbsMapAdapter trackMapCtrl;
        public MotionTrack track;
        public int position;
        public List<Object> overlays;
    }
}
