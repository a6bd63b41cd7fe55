/*
 * Supplies the cover-flow gallery with a newly built ImageView per thumbnail. Each image is the
 * thumbnail with a gray border and a flipped, fading copy of its bottom third below it, plus a
 * badge when the item's gSensor flag is set. Live items use a placeholder resource; a fullPath
 * that parses to a nonzero number is used as a resource id, and any other fullPath as a file path.
 * An image that cannot be read falls back to an earlier item's.
 */
package com.bririrex.app.ui.widget.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.livemgr.service.PlaybackMgr;

public class CoverFlowImageAdapter extends BaseAdapter {
    /**
     * Starts empty, so the count is 0 before the first update; updateImges replaces it by
     * reference.
     */
    private PlaybackMgr.ThumbInfo[] mImages = new PlaybackMgr.ThumbInfo[0];
    private int mImgWidth = 160;
    private int mImgHeight = 96;
    private ImageView.ScaleType scaleType;
    /**
     * Decoded once and drawn scaled into gSensorRect, a 34 by 34 box two pixels in from the
     * top-left corner.
     */
    private final Bitmap gSensorBitmap;
    private final Rect gSensorRect;

    private final Context mContext;
    /**
     * The matrix, paint and transfer mode are reused by every createReflectedImages call, which
     * changes and then resets them, so calls must stay on one thread.
     */
    private final Matrix matrix;
    private final Paint deafaultPaint;
    private final PorterDuffXfermode xFerMode;

    public CoverFlowImageAdapter(Context c) {
        mContext = c;
        matrix = new Matrix();
        deafaultPaint = new Paint();
        xFerMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

        gSensorBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_gsensor_lock);
        gSensorRect = new Rect(2, 2, 36, 36);
    }

    @Override
    public int getCount() {
        return mImages.length;
    }

    @Override
    public Object getItem(int position) {
        return position < mImages.length && position >= 0 ? mImages[position] : null;
    }

    public int getPositionByTime(long time) {
        if (mImages == null) {
            return -1;
        }
        for (int i = 0; i < mImages.length; i++) {
            // Needs an exact time match. With none it returns the last index, which is -1 for an
            // empty array.
            if (mImages[i].time == time) {
                return i;
            }
        }
        return mImages.length - 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; each call decodes and composes a new bitmap.
        ImageView imageView = createReflectedImages(mContext, position);
        imageView.setLayoutParams(new Gallery.LayoutParams(mImgWidth, mImgHeight));
        imageView.setScaleType(scaleType == null ? ImageView.ScaleType.CENTER_INSIDE : scaleType);
        Drawable imageDrawable = imageView.getDrawable();
        if (imageDrawable instanceof BitmapDrawable) {
            BitmapDrawable drawable = (BitmapDrawable) imageDrawable;
            drawable.setAntiAlias(true);
        }
        return imageView;
    }

    /**
     * Returns a new image view showing the item with its reflection.
     *
     * @return A new image view for the item.
     */
    public ImageView createReflectedImages(Context context, int position) {
        ImageView imageView = new ImageView(context);
        final Bitmap originalImage = getOriginalBitmap(position);
        if (null == originalImage) {
            imageView.setImageResource(R.drawable.ab_transparent_white);
            return imageView;
        }
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();
        matrix.reset();
        // Flips vertically, so the bottom third copied below becomes a mirror image. For a 96 px
        // thumbnail, rows 64..95 are copied, the output is 96 + 32 = 128 px tall, and the
        // reflection starts 4 px under the original.
        matrix.preScale(1, -1);
        // 1/3到镜像图片
        // Create a Bitmap with the flip matrix applied to it.
        // We only want the bottom 1/3 of the image.
        int offset = height * 2 / 3;
        final Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, offset, width, height / 3, matrix, false);

        final Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height / 3), Bitmap.Config.ARGB_8888);
        if (bitmapWithReflection != null && reflectionImage != null) {
            Canvas canvas = new Canvas(bitmapWithReflection);
            // draw the original bitmap
            deafaultPaint.setColor(0xffcccccc);
            // One light gray paint draws the bitmap, the border and the 4 px strip that joins the
            // border to the reflection.
            canvas.drawBitmap(originalImage, 0, 0, deafaultPaint);
            // 画个边框
            canvas.drawLine(0, 0, width, 0, deafaultPaint);
            canvas.drawLine(0, height, width, height, deafaultPaint);
            canvas.drawLine(0, 0, 0, height, deafaultPaint);
            canvas.drawLine(width - 1, 0, width - 1, height, deafaultPaint);
            // 画个倒影的背景，和图片边框融合在一起
            canvas.drawRect(0, height, width, height + 4, deafaultPaint);
            canvas.drawBitmap(reflectionImage, 0, height + 4, deafaultPaint);

            // The badge follows the requested position's flag, even when the bitmap came from an
            // earlier item.
            PlaybackMgr.ThumbInfo thumbInfo = (PlaybackMgr.ThumbInfo) getItem(position);
            if (null != thumbInfo && thumbInfo.gSensor) {
                canvas.drawBitmap(gSensorBitmap, null, gSensorRect, deafaultPaint);
            }

            // create a gradient shader, this will be used to gradually hide
            // the reflection.
            Shader shader = new LinearGradient(0, originalImage.getHeight(), 0, bitmapWithReflection.getHeight() + 4, 0x70ffffff, 0x00ffffff, Shader.TileMode.MIRROR);
            // With DST_IN only the gradient's alpha counts: the reflection keeps 0x70 of 0xff,
            // about 44%, of its opacity at the top and fades to none at the bottom.
            deafaultPaint.setShader(shader);
            // set the transfer mode to DST_IN
            deafaultPaint.setXfermode(xFerMode);
            // draw the gradient over the reflection
            canvas.drawRect(0, height + 4, width, bitmapWithReflection.getHeight() + 4, deafaultPaint);
            // Remove the shader and the transfer mode
            deafaultPaint.setShader(null);
            deafaultPaint.setXfermode(null);
        }
        imageView.setImageBitmap(bitmapWithReflection);
        // Both source bitmaps are recycled once their pixels are in the composed bitmap;
        // originalImage is unusable after this.
        if (null != reflectionImage) {
            reflectionImage.recycle();
        }
        originalImage.recycle();

        return imageView;
    }

    /**
     * 获取一个不为空的图片
     */
    private Bitmap getOriginalBitmap(int position) {
        // Tries the position and up to four earlier ones, stopping at index 0: if items 7 and 6
        // fail to decode, item 5's image is used.
        for (int i = 0; i < 5; i++) {
            if (position >= 0) {
                Bitmap btmp = getOriginalImage(position);
                if (null != btmp) {
                    return btmp;
                }
                position--;
            }
        }
        return null;
    }

    private Bitmap getOriginalImage(int position) {
        // Out-of-range positions get the non-null transparent placeholder, which ends the fallback
        // search.
        if (position < 0 || position >= getCount()) {
            return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ab_transparent_white);
        }
        if (mImages[position].isLive) {
            return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_comm_preview_thumb);
        }
        int reId = 0;
        // A fullPath that does not parse, a null one included, leaves reId at 0 and goes to file
        // decoding.
        try {
            reId = Integer.parseInt(mImages[position].fullPath);
        } catch (Exception ignore) {
        }
        if (reId != 0) {
            return BitmapFactory.decodeResource(mContext.getResources(), reId);
        } else {
            // BitmapFactory returns null for a missing or undecodable file, which sends the caller
            // on to an earlier item.
            return BitmapFactory.decodeFile(mImages[position].fullPath);
        }
    }

    public void setImageViewScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void updateImgSize(int width, int height) {
        // The view is marked invalid before the size changes and refreshed after it, so getView
        // builds the next views at the new size.
        notifyDataSetInvalidated();
        mImgWidth = width;
        mImgHeight = height;
        notifyDataSetChanged();
    }

    public void updateImges(PlaybackMgr.ThumbInfo[] thumbInfos) {
        if (thumbInfos == null) {
            return;
        }
        mImages = thumbInfos;
        notifyDataSetChanged();
    }
}
