/*
 * Shows a track snapshot image full screen and lets the user save or share it. Two paths arrive in
 * the intent: a cache path and a local save path. The bitmap shown is decoded from the cache file
 * when it exists, otherwise from the local one, scaled to the screen size. Saving copies the cache
 * file to the local path and registers it with the local image store and the system media library.
 * Sharing sends the local file if it exists, else the cache file.
 */
package com.bririrex.app.ui.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.albummgr.mode.VAlbum;
import com.bririrex.app.sdk.bz.albummgr.mode.VImage;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.ui.share.Share2;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;

import java.io.File;
import java.text.MessageFormat;

public class TrackDetailSnapshotActivity extends AbsActionbarActivity implements View.OnClickListener{

	public static final String TAG = TrackDetailSnapshotActivity.class.getSimpleName();

	public static final String BITMAP_SAVE_LOCAL_URL = "bitmap_save_local_url";
	/**
	 * Target path for saving; whether this file exists decides whether save copies anything and
	 * which file share sends.
	 */
	private String localBimUrl;
	public static final String BITMAP_CACHE_PATH = "bitmap_cache_path";
	private String cacheBmpUrl;

	private PhotoView photoView;

	private TextView saveTv;

	private TextView shareTv;

	public static final String BITMAP_URL = "bitmap_url";
	private Bitmap photoBm;

	private DisplayMetrics dm;

	private ImageView backIv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_detail_snapshot_layout);
		localBimUrl = getIntent().getStringExtra(BITMAP_SAVE_LOCAL_URL);
		cacheBmpUrl = getIntent().getStringExtra(BITMAP_CACHE_PATH);

		// initView must run before initBitmap, which reads the display metrics and photo view that
		// initView sets.
		initView();
		initBitmap();
	}

	/**
	 * 初始化分享或保存的位图
	 */
	private void initBitmap() {
		String temPathStr ;
		if(isHasCacheData()){
			temPathStr = cacheBmpUrl;
		}else{
			temPathStr = localBimUrl;
		}
		try {
			photoBm = ImgUtils.getImageThumbnail(temPathStr, dm.widthPixels, dm.heightPixels,false);
		} catch (OutOfMemoryError error) {
			// On OutOfMemoryError any partial bitmap is recycled, a collection is requested and
			// decoding is retried at half the screen size through the three-argument overload,
			// e.g. 1080x1920 becomes 540x960.
			if (photoBm != null) {
				photoBm.recycle();
				photoBm = null;
			}
			System.gc();
			photoBm = ImgUtils.getImageThumbnail(temPathStr, dm.widthPixels/2, dm.heightPixels/2);
		}
		photoView.bindPhoto(photoBm);
	}

	/**
	 * 初始化UI
	 */
	private void initView() {
		backIv = (ImageView) findViewById(R.id.iv_back);
		saveTv = (TextView) this.findViewById(R.id.tv_save);
		shareTv = (TextView) this.findViewById(R.id.tv_share);
		photoView = (PhotoView) this.findViewById(R.id.photoview_detail);

		saveTv.setOnClickListener(this);
		shareTv.setOnClickListener(this);
		backIv.setOnClickListener(this);

		photoView.setMaxInitialScale(1F);
		photoView.enableImageTransforms(true);

		dm = DisplayUtils.getDisplaySize(this);
	}

	/**
	 * 判断是否有缓存文件
	 */
	private boolean isHasCacheData(){
		File desFile = new File(cacheBmpUrl);
		return desFile.exists();
	}

	/**
	 * 判断是否已经存到本地文件
	 */
	private boolean isSaveToLocal(){
		File desFile = new File(localBimUrl);
		return desFile.exists();
	}

	/**
	 * 保存快照图片
	 */
	private void saveSnapShotBmp() {
		boolean isHasLocal = isSaveToLocal();
		if(isHasLocal){
			// If the file is already saved, only its name after the last slash is shown and
			// nothing is copied, e.g. /a/b/snap.jpg gives snap.jpg.
			VToast.makeShort(MessageFormat.format(this.getString(R.string.comm_param_exist), localBimUrl.substring(localBimUrl.lastIndexOf("/")+1)));
		}else{
			// The copy must succeed before the image record is made; on failure no message is
			// shown.
			boolean saveResult = FileUtils.copyFile(cacheBmpUrl, localBimUrl);
			if (saveResult) {
				File desFile = new File(localBimUrl);
				VImage vimg = new VImage(desFile);
				vimg.isDownFinish = true;
				vimg.fileSize = desFile.length();
				// The new record is marked fully downloaded, with the file's real size and the
				// album id derived from its path, before insertion.
				vimg.albumsId = VAlbum.getIdByPath(localBimUrl);
				AppLib.getInstance().localResMgr.imageDao.insert(vimg);		

				//扫描到系统媒体库里面去。
				AppLib.getInstance().localResMgr.imageDao.scanFileByPath(new String[]{vimg.localUrl});
				//这里的通知消息，告知相册更新
				AppLib.getInstance().localResMgr.notifyMessage(196611, null);
				VToast.makeShort(MessageFormat.format(this.getString(R.string.comm_param_save),String.valueOf(localBimUrl)));
			}
		}
	}

	/**
	 * 让图片支持分享
	 */
	private void doShare(){
		Uri shareUri;
		// The saved file is preferred for sharing; either path goes through
		// VImage.makeImgLoaderUrl before it is parsed into a URI.
		if(isSaveToLocal()){
			shareUri = Uri.parse(VImage.makeImgLoaderUrl(localBimUrl));
		}else{
			shareUri = Uri.parse(VImage.makeImgLoaderUrl(cacheBmpUrl));
		}
		Share2.Builder sb = new Share2.Builder(this)
		.setContentType("image/*")
		.setShareFileUri(shareUri)
		.setTitle(getString(R.string.activity_title_share));
		Share2 share2 = sb.build();
		share2.shareBySystemCaption();
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if(vId == R.id.tv_save){
			saveSnapShotBmp();
		}else if(vId == R.id.tv_share){
			doShare();
		}else if(vId == R.id.iv_back){
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean isConnectedApCamera() {
		return false;
	}

}
