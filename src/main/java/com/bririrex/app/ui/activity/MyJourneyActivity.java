/*
 * Reuses TracesActivity's resfrags list and trackListView, replacing only the adapter, the empty
 * view and the tap handling. Each row uses the two-line system layout. The first line holds the
 * commit date and the optional location; the second holds mileage, duration and average speed from
 * the Resfrag's MotionTrack. A tap passes the chosen Resfrag to TraceDetailActivity as
 * extra_resfrag.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririrex.app.sdk.bz.map.util.MapUtils;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.util.VViewInflate;
import com.fennera.peksunny.R;

/**
 * My journeys: the user's tracks, one line each with date and place, then mileage, duration and
 * average speed. A tap opens the track in TraceDetailActivity.
 */
public class MyJourneyActivity extends TracesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.track_list_text);
        // The adapter reads resfrags on every call, so it follows changes to that list once it is
        // notified.
        trackAdapter = new BaseAdapter() {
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
                // The position serves as the row id, since the rows carry no id of their own.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as it is and only a new row is inflated; both fill
                // text1 and text2 of simple_list_item_2.
                View view = convertView != null ? convertView
                        : VViewInflate.inflate(MyJourneyActivity.this, android.R.layout.simple_list_item_2, null);
                Resfrag frag = resfrags.get(position);
                // totalTime is multiplied by 1000 in long arithmetic before formatDurationTime, so
                // 90 becomes 90000, and large values do not overflow int.
                MotionTrack track = frag.track;
                ((TextView) view.findViewById(android.R.id.text1)).setText(TimeUtils.formatSocailDateTime(getContext(), frag.commitDate)
                        + (frag.location == null ? "" : "  " + frag.location));
                ((TextView) view.findViewById(android.R.id.text2)).setText(MapUtils.formatMileage(track.totalMileage) + "  "
                        + TimeUtils.formatDurationTime(track.totalTime * 1000L) + "  " + MapUtils.formatSpeed(track.avgSpeed));
                return view;
            }
        };
        trackListView.setAdapter(trackAdapter);
        // The empty view takes the list's place while resfrags has no items.
        trackListView.setEmptyView(findViewById(R.id.empty));
        trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyJourneyActivity.this, TraceDetailActivity.class);
                intent.putExtra("extra_resfrag", resfrags.get(position));
                startActivity(intent);
            }
        });
    }
}
