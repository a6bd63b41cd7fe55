/*
 * Builds a plain ListView whose rows are story titles. loadData reads stories from the local
 * fragment DAO on a background task. It keeps those marked collected by the user and not deleted.
 * On the main thread it replaces both the Resfrag list and the adapter's titles, so row positions
 * match list indexes. A tap opens the story detail for a result, and any return with that request
 * code reloads the list.
 */
package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.OnroadTravelDetailActivity;
import com.fennera.peksunny.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The on-road stories the user has collected: the stories of the square that the server marks
 * as collected by the user, by title; a tap opens the story.
 */
public class CollectOnroadFragment extends AbsFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "CollectOnroadFragment";
    /**
     * Passed as the query's size argument; only stories among those the query returns can appear.
     */
    private static final int QUERY_SIZE = 200;
    /**
     * Parallel to the adapter's titles: row i shows frags.get(i).title, which onItemClick relies
     * on.
     */
    private final List<Resfrag> frags = new ArrayList<Resfrag>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ListView listView = new ListView(getContext());
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        loadData();
        return listView;
    }

    private void loadData() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, List<Resfrag>>() {
            @Override
            protected List<Resfrag> doInBackground(Object... params) {
                List<Resfrag> all = AppLib.getInstance().userMgr.storageMgr.fragDao.queryHotFrag(1, QUERY_SIZE, -1);
                List<Resfrag> collected = new ArrayList<Resfrag>();
                // A null result from the DAO yields an empty list, so onPostExecute can call
                // size() and iterate without checks.
                if (all != null) {
                    for (Resfrag frag : all) {
                        if (frag.enshrineByMe && !frag.isDeleted) {
                            collected.add(frag);
                        }
                    }
                }
                return collected;
            }

            @Override
            protected void onPostExecute(List<Resfrag> result) {
                VLog.v(TAG, "collected stories " + result.size());
                // frags and the adapter are cleared together before refilling, so their indexes
                // stay aligned.
                frags.clear();
                frags.addAll(result);
                adapter.clear();
                for (Resfrag frag : result) {
                    adapter.add(frag.title);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), OnroadTravelDetailActivity.class);
        intent.putExtra("extra_resfrag", (Parcelable) frags.get(position));
        // Request code 5 is what onActivityResult checks for; the result code is not looked at.
        startActivityForResult(intent, 5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A story opened from here may have been un-collected there.
        if (requestCode == 5) {
            loadData();
        }
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }

    @Override
    public String getTitle() {
        return getStrings(R.string.main_fragment_onroad);
    }
}
