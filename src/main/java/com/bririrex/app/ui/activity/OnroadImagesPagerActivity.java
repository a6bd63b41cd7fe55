package com.bririrex.app.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.utils.RemoteUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.widget.VNetworkImageView;

import java.util.ArrayList;

/**
 * Pages through the story images in imgs_extr, starting at img_pos. Remote images load at the
 * extra_image_cache_width/height size that the list already cached.
 */
public class OnroadImagesPagerActivity extends AbsPlainScreenActivity {

    @Override
    protected int getTitleRes() {
        return R.string.onroad_images_title;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.onroad_images_pager_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<ResObj> imgs = getIntent().getParcelableArrayListExtra("imgs_extr");
        final int width = getIntent().getIntExtra("extra_image_cache_width", 0);
        final int height = getIntent().getIntExtra("extra_image_cache_height", 0);
        ViewPager pager = (ViewPager) findViewById(R.id.images_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imgs == null ? 0 : imgs.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ResObj img = imgs.get(position);
                VNetworkImageView view = new VNetworkImageView(OnroadImagesPagerActivity.this);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (!StringUtils.isEmpty(img.remotePath)) {
                    view.setImageUrl(RemoteUtils.getImgDownUrls(img.remotePath, width, height), img.averageColor);
                } else {
                    view.setImageDrawable(Drawable.createFromPath(img.localPath));
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("img_pos", 0));
    }
}
