/*
 * Builds a bottom-sheet picker for a plate prefix. The first grid lists region entries read one
 * JSON line at a time from an asset, and the second lists the letters of the selected entry. The
 * constructor loads the entries through a field initializer and sizes both grids from the shorter
 * screen side. It then wires two PlateAdapter instances that share the outer itemHeight. Tapping
 * an entry swaps the letter grid's list and resets its selection to 0. Any selection change
 * rebuilds the combined text and pushes it to the label and to the optional callback.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.common.VCallBack;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.DisplayUtils;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.dialog.BottomDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlateNumberHandler extends AbsHandlerView{
    /**
     * Name of the asset read by getPlateNumberList; each line of that asset must be one JSON
     * object.
     */
    public static final String CHINA_PLATE_NUMBER = "china_plate_number";
    public   static  final String TAG="PlateNumberHandler";
    private View root;
    private GridView nameGrid;
    private GridView letterGrid;
    private BottomDialog dlg;
    private int itemHeight;
    private PlateAdapter nameAdapter;
    private PlateAdapter letterAdapter;
    private TextView selectText;
    private VCallBack callback;
    /**
     * Used both for the per-cell size and for the row counts in the constructor.
     */
    int columnCount = 8;
    /**
     * Field initializers run after the superclass constructor returns and before the constructor
     * body, which then reads entry 0, so the asset must yield at least one line.
     */
    ArrayList<VPlateNumber> plateNumbers = getPlateNumberList();

    /**
     * One region entry parsed from a single line, e.g. {"short":"X","letters":["A","B"]} gives
     * shortName "X" and letters [A, B]; a JSONException keeps whatever was set before it.
     */
    class VPlateNumber{
        ArrayList<String> letters = new ArrayList<>();
        String shortName;
        public static final String CHINA_PLATE_NUMBER = "china_plate_number";

        VPlateNumber(String json){
            try {
                JSONObject jo = new JSONObject(json);
                String name = jo.optString("name");
                shortName = jo.optString("short");
                JSONArray ja = jo.optJSONArray("letters");
                for(int i = 0;i < ja.length();i++) {
                    letters.add(ja.optString(i));
                }
            } catch (JSONException e) {
            }
        }
        /**
         * The adapter's getItem calls toString, so this is the text a name-grid cell shows.
         */
        @Override
        public String toString() {
            return shortName;
        }
    }
    public PlateNumberHandler(Activity activity) {
        super(activity);
        root = VViewInflate.inflate(activity, R.layout.onroad_report_plate_nmber, null);
        nameGrid = (GridView)root.findViewById(R.id.short_name_gridview);
        letterGrid = (GridView)root.findViewById(R.id.city_letter_gridview);
        selectText = (TextView)root.findViewById(R.id.select_text);

        DisplayMetrics metrics = DisplayUtils.getDisplaySize(activity);
        int hr = activity.getResources().getDimensionPixelSize(R.dimen.report_gridview_hor_size);
        int vr = activity.getResources().getDimensionPixelSize(R.dimen.report_gridview_ver_size);
        // Taking the shorter side makes the size the same in portrait and landscape; hr is removed
        // once per side as a margin.
        int w = Math.min(metrics.widthPixels, metrics.heightPixels) - 2 * hr;
        // Each column's share after hr gaps between and around columns, e.g. w=1000, hr=8 gives
        // (1000 - 72) / 8 = 116 px.
        itemHeight = (w - hr * (columnCount + 1))/columnCount;
        // Row count rounded up: 31 entries give 31/8+1 = 4 rows, while 32 entries hit the
        // exact-multiple branch and also give 4.
        int column = plateNumbers.size()/columnCount+1;
        if(plateNumbers.size()%columnCount == 0) {
            column = plateNumbers.size()/columnCount;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) nameGrid.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Rows of itemHeight plus a vr gap between rows, e.g. 4 rows, 116 px, vr 10 gives 464 + 30
        // = 494.
        lp.height = itemHeight * column + vr * (column - 1);
        nameGrid.setLayoutParams(lp);

        // The letter grid is always sized for 24/8 = 3 rows, whatever the current entry's letter
        // count is.
        column = 24/columnCount;
        lp = (LinearLayout.LayoutParams) letterGrid.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = itemHeight * column + vr * (column - 1);
        letterGrid.setLayoutParams(lp);

        dlg = new BottomDialog(activity, root);
        dlg.setOutsideTouchDismiss(true);
        dlg.setBackgroundAlphaEnable(true);
        // The second argument is the starting selection: entry 0 in the name grid, and index 1 in
        // the letter grid.
        nameAdapter = new PlateAdapter(plateNumbers, 0);
        letterAdapter = new PlateAdapter(plateNumbers.get(0).letters, 1);
        nameGrid.setAdapter(nameAdapter);
        letterGrid.setAdapter(letterAdapter);
        root.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Reads until end of stream; an IOException is logged and the entries parsed so far are
     * returned, and the reader is closed in finally either way.
     */
    private ArrayList<VPlateNumber> getPlateNumberList() {
        ArrayList<VPlateNumber> plateNumbers = new ArrayList<VPlateNumber>();
        BufferedReader bufferedReader = null;
        try{
            bufferedReader = new BufferedReader(new InputStreamReader(activity.getAssets().open(CHINA_PLATE_NUMBER)));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                plateNumbers.add(new VPlateNumber(line));
            }
        } catch (IOException e) {
            VLog.e(TAG, e);
        } finally {
            IoUtils.closeSilently(bufferedReader);
        }
        return  plateNumbers;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void refreshUI() {

    }

    public void dismiss() {
        dlg.dismiss();
    }

    public boolean isShowing() {
        return dlg.isShowing();
    }

    public void show() {
        dlg.show();
    }



    /**
     * Serves both grids; it acts as the click listener of every cell it inflates and keeps each
     * holder in holders, so onClick can repaint the previously selected cell without rebinding the
     * grid.
     */
    public class PlateAdapter extends BaseAdapter implements View.OnClickListener {
        List items;
        int selectedIndex;
        public PlateAdapter(List items, int firstSelectedIndex) {
            this.items = items;
            this.selectedIndex = firstSelectedIndex;
        }

        @Override
        public int getCount() {
            return items == null? 0 : items.size();
        }

        /**
         * Gains one holder per inflated cell and is never cleared.
         */
        HashSet<LetterHolder> holders = new HashSet<>();
        @Override
        public String getItem(int position) {
            // Out-of-range or missing items yield "", so getSelectText stays valid when a
            // selectedIndex exceeds a short letter list, e.g. index 1 on a one-letter entry.
            if(items == null || position < 0 || items.size() <= position) {
                return "";
            }
            return items.get(position).toString();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            LetterHolder holder;
            // Fresh cells get a holder stored as the view tag; recycled cells get theirs back from
            // the tag.
            if(convertView == null) {
                holder = new LetterHolder();
                view = VViewInflate.inflate(activity, R.layout.onroad_griditem_car_letter, null);
                holder.view = view;
                holder.textView = (TextView)view.findViewById(R.id.letter_text);
                view.setTag(holder);
                view.setOnClickListener(this);
                holders.add(holder);
            } else {
                view = convertView;
                holder = (LetterHolder) view.getTag();
            }

            // Forces every cell to itemHeight so the content matches the grid height set in the
            // constructor.
            if(holder.view.getLayoutParams() == null) {
                holder.view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight));
            }else{
                AbsListView.LayoutParams lp = (AbsListView.LayoutParams) holder.view.getLayoutParams();
                lp.height = itemHeight;
                holder.view.setLayoutParams(lp);
            }
            // Recorded because onClick receives only the View and needs to know which item was
            // tapped.
            holder.position = position;
            if(position == selectedIndex) {
                holder.textView.setTextColor(activity.getResources().getColor(R.color.comm_text_color_white));
                holder.textView.setBackgroundResource(R.drawable.onroad_griditem_car_letter_pre);
            } else {
                holder.textView.setBackgroundResource(R.drawable.onroad_griditem_car_letter_nor);
                holder.textView.setTextColor(activity.getResources().getColor(R.color.comm_text_color_theme));
            }
            holder.textView.setText(getItem(position));
            return view;
        }

        /**
         * Selection goes back to 0 before the new list is attached, so the new letters appear with
         * their first item highlighted.
         */
        public void notifyDataSetChanged(List items) {
            notifyDataSetInvalidated();
            this.selectedIndex = 0;
            this.items = items;
            super.notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            LetterHolder clicked = (LetterHolder) v.getTag();
            int index = clicked.position;
            if(selectedIndex != index) {
                clicked.textView.setTextColor(activity.getResources().getColor(R.color.comm_text_color_white));
                clicked.textView.setBackgroundResource(R.drawable.onroad_griditem_car_letter_pre);
                // Repaints only holders currently bound to the old selected position; the newly
                // tapped cell was painted just above.
                for (LetterHolder holder : holders) {
                    if(selectedIndex == holder.position) {
                        holder.textView.setTextColor(activity.getResources().getColor(R.color.comm_text_color_theme));
                        holder.textView.setBackgroundResource(R.drawable.onroad_griditem_car_letter_nor);
                    }
                }

                selectedIndex = index;

                // A reference comparison singles out the name adapter; tapping name entry 3, for
                // example, loads entry 3's letters and resets the letter selection to 0.
                if(items == plateNumbers) {
                    letterAdapter.notifyDataSetChanged((plateNumbers.get(selectedIndex).letters));
                }

                // Runs after the letter list has been swapped, so the text already pairs the new
                // name with its first letter.
                onSelectTextChange(getSelectText());
            }
        }

        class LetterHolder{
            TextView textView;
            View view;
            int position;
        }
    }

    /**
     * Updates the on-screen label and then forwards the same text to the registered callback, if
     * any.
     */
    public void onSelectTextChange(String text) {
        selectText.setText(text);

        if(callback != null) {
            callback.callBack(text);
        }
    }

    public String getSelectText() {
        // Joins the two selected items, e.g. name "X" and letter "B" give "XB".
        return nameAdapter.getItem(nameAdapter.selectedIndex) + letterAdapter.getItem(letterAdapter.selectedIndex);
    }

    /**
     * The callback is invoked at once with the current text, so the caller gets a starting value
     * before any tap.
     */
    public void setOnSelectTextChangeCallBack(VCallBack callback) {
        this.callback = callback;
        if(this.callback != null) {
            this.callback.callBack(getSelectText());
        }
    }
}
