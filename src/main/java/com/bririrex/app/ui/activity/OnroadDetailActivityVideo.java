package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.utils.RemoteUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.widget.VNetworkImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail of the story in extra_resfrag: its cover (at the extra_image_cache_width/height size
 * that the list loaded), author, date, text and counts. Opening it counts a view on the server;
 * the result carries the story back in extra_resfrag.
 */
public class OnroadDetailActivityVideo extends AbsPlainScreenActivity {
    protected Resfrag frag;

    @Override
    protected int getTitleRes() {
        return R.string.onroad_detail_title;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.onroad_detail_activity_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frag = getIntent().getParcelableExtra("extra_resfrag");
        if (frag == null) {
            finish();
            return;
        }
        String cover = frag.contentType == 1 || frag.resobjs.isEmpty() ? frag.coverPath : frag.resobjs.get(0).remotePath;
        if (!StringUtils.isEmpty(cover)) {
            ((VNetworkImageView) findViewById(R.id.detail_cover_img)).setImageUrl(RemoteUtils.getImgDownUrls(cover,
                    getIntent().getIntExtra("extra_image_cache_width", 0),
                    getIntent().getIntExtra("extra_image_cache_height", 0)), frag.averageColor);
        }
        showFrag();
        new VTask<Object, Long>() {
            @Override
            protected Long doBackground(Object o) {
                return AppLib.getInstance().userMgr.storageMgr.fragDao.addFragViewCount(frag.id);
            }

            @Override
            protected void doPost(Long count) {
                if (count != null && count != -1) {
                    frag.showViewedCount = count;
                    showFrag();
                }
            }
        };
    }

    private void showFrag() {
        infoText.setText(frag.title);
        List<String> lines = new ArrayList<String>();
        if (frag.user != null) {
            lines.add(frag.user.getShowNickName());
        }
        lines.add(TimeUtils.formatFull(frag.commitDate, true));
        lines.add(frag.getShowDes());
        lines.add(getString(R.string.onroad_detail_counts, frag.showViewedCount, frag.favCount, frag.commentCount));
        showLines(lines);
        setResult(RESULT_OK, new Intent().putExtra("extra_resfrag", frag));
    }
}
