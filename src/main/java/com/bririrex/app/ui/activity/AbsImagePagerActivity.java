/*
 * Pages full screen through a list of picture paths. The paths come from the imgs_extr extra as an
 * array, else as a list, else from AlbumPathHolder. Each page is a fresh PhotoView whose picture
 * the subclass loads in loadPhoto. Page changes reach onPageChanged, and the pager opens on
 * img_pos only when that is a valid index.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bririrex.app.ui.handlerbean.AlbumPathHolder;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.fennera.peksunny.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the full screen picture viewers: pages through the pictures of the "imgs_extr" extra
 * (an array or a list of paths, else the paths left in AlbumPathHolder), starting at "img_pos".
 * "opt_type" tells a subclass what its menu does. Subclasses load each picture into its page.
 */
public abstract class AbsImagePagerActivity extends AbsHomeUpActivity {
    protected ArrayList<String> imageUrls;
    protected int optType;
    protected ViewPager pager;
    /**
     * Screen metrics read once in onCreate and kept for subclasses.
     */
    protected DisplayMetrics displayMetrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_pager_activity_layout);
        displayMetrics = getResources().getDisplayMetrics();
        // The array form wins over the list form. With neither, the held album paths are copied,
        // and a null holder array gives an empty pager.
        String[] paths = getIntent().getStringArrayExtra("imgs_extr");
        if (paths != null) {
            imageUrls = new ArrayList<String>(Arrays.asList(paths));
        } else if (getIntent().getStringArrayListExtra("imgs_extr") != null) {
            imageUrls = getIntent().getStringArrayListExtra("imgs_extr");
        } else {
            String[] held = AlbumPathHolder.getInstance().getAlbumPathArray();
            imageUrls = new ArrayList<String>(held == null ? new ArrayList<String>() : Arrays.asList(held));
        }
        optType = getIntent().getIntExtra("opt_type", 0);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageUrls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page gets a new PhotoView added at full size, and destroyItem removes it
                // again, so a revisited page is built and loaded anew.
                PhotoView photoView = new PhotoView(AbsImagePagerActivity.this);
                loadPhoto(imageUrls.get(position), photoView);
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return photoView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // Returning POSITION_NONE makes notifyDataSetChanged rebuild every page after
                // imageUrls changes, rather than keeping the old views.
                return POSITION_NONE;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }
        });
        // The listener is already added at this point. With five pictures, img_pos 3 jumps
        // straight to page 3 and reaches onPageChanged. A value of 0, a negative value or 5 leaves
        // the pager on page 0 with no onPageChanged call.
        int pos = getIntent().getIntExtra("img_pos", 0);
        if (pos > 0 && pos < imageUrls.size()) {
            pager.setCurrentItem(pos, false);
        }
    }

    /** Shows title in the action bar. */
    protected void updateActionBar(String title) {
        // The action bar can be absent, so the title is set only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /** Loads the picture at filePath into its page. */
    protected abstract void loadPhoto(String filePath, PhotoView photoView);

    /** The page at position is shown now. */
    protected void onPageChanged(int position) {
    }
}
