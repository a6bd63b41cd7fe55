package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.map.AbsMapAdapter;
import com.bririrex.app.sdk.bz.paiyouq.dao.LocResFragDao;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the track lists: loads the user's stories that carry a track, newest first and deleted
 * ones left out, into resfrags for the subclass's adapter, and passes the screen's lifecycle on
 * to the row maps kept in mapAdapters.
 */
public abstract class TracesActivity extends AbsActionbarActivity {
    protected final List<Resfrag> resfrags = new ArrayList<Resfrag>();
    protected final List<AbsMapAdapter> mapAdapters = new ArrayList<AbsMapAdapter>();
    protected ListView trackListView;
    protected BaseAdapter trackAdapter;
    /** Size of the list area, taken by the subclass on its first bind. */
    protected int imgWidth;
    protected int imgHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.traces_activity);
        trackListView = (ListView) findViewById(R.id.track_list_view);
        for (Resfrag frag : new LocResFragDao(this).queryAll()) {
            if (!frag.isDeleted && frag.track != null) {
                resfrags.add(frag);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (AbsMapAdapter adapter : mapAdapters) {
            adapter.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (AbsMapAdapter adapter : mapAdapters) {
            adapter.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (AbsMapAdapter adapter : mapAdapters) {
            adapter.onLowMemory();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (AbsMapAdapter adapter : mapAdapters) {
            adapter.onDestroy();
        }
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
