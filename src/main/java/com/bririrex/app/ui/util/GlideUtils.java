package com.bririrex.app.ui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fennera.peksunny.R;

import java.io.File;

/**
 * Glide requests are tied to the lifecycle of the given context or activity.
 */
public class GlideUtils {

	/**
	 * 根据本地资源加载封面到指定的容器中(protected mode)
	 * 
	 * @param context
	 *            上下文
	 * @param imgPath
	 *            图片路径
	 * @param imgView
	 *            目标显示容器
	 */
	public static void loadAlbumThumb(Context context, String imgPath, ImageView imgView) {
		if (TextUtils.isEmpty(imgPath) || null == imgView)
			return;
		
		// The memory and disk caches are skipped so a file rewritten at the same path is read again.
		Glide.with(context).load(imgPath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imgView);
	}
	
	/**
	 * 根据资源ID加载预设封面到指定的容器中(protected mode)
	 * 
	 * @param activity
	 *            上下文
	 * @param resId
	 *            资源ID
	 * @param width
	 *            预设图的宽度
	 * @param height
	 *            预设图的高度
	 * @param container
	 *            目标显示容器
	 */
	public static void loadDefaultSplash(final Activity activity, int resId, int width, int height, final ViewGroup container) {
		if (resId <= 0 || null == container)
			return;
	
		Glide.with(activity)
				.load(resId)
				.asBitmap()
				.override(width, height)
				.into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
						// A bitmap delivered after the activity starts finishing is left to the
						// loader instead of attached.
						if (activity.isFinishing()) {
							return;
						} else {
							container.setBackground(new BitmapDrawable(activity.getResources(), resource));
						}
					}
				});
	}
	
	/**
	 * 根据设备封面加载预设封面到指定的容器中(protected mode)
	 * 
	 * @param activity
	 *            上下文
	 * @param file
	 *            设备封面文件
	 * @param width
	 *            预设图的宽度
	 * @param height
	 *            预设图的高度
	 * @param container
	 *            目标显示容器
	 */
	public static void loadDeviceCover(final Activity activity, File file, int width, int height, final ViewGroup container) {
		if (file == null || container == null)
			return;
	
		// Memory and disk caches are both skipped, so the cover file is decoded again on every
		// call.
		Glide.with(activity).load(file).asBitmap().override(width, height).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
				.into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
						if (activity.isFinishing()) {
							if (resource != null)
								resource.recycle();
						} else
							container.setBackground(new BitmapDrawable(activity.getResources(), resource));
					}
	
					@Override
					public void onLoadFailed(Exception e, Drawable errorDrawable) {
						// On failure the container gets the default preview background, unless the
						// activity is finishing.
						if (activity.isFinishing()) 
							return;

						container.setBackgroundResource(R.drawable.play_preshow_bg);
					}
			});
	}

	/**
	 * 根据本地资源加载图像到指定的容器中(protected mode)
	 * 
	 * @param context
	 *            上下文
	 * @param resId
	 *            资源ID
	 * @param imgView
	 *            目标显示容器
	 */
	public static void loadImageResource(Context context, int resId, ImageView imgView) {
		// Non-positive ids and a null view are ignored; nothing is loaded.
		if (resId <= 0 || null == imgView)
			return;
		
		Glide.with(context).load(resId).into(imgView);
	}
}
