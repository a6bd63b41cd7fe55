/*
 * Lets the user pick a car series from car brands shown in an expandable list and returns the
 * chosen series to the caller. Brands come from the report service on AppLib, are sorted once in
 * initData, and are held in groupList; each brand's series are fetched again from the service on
 * every adapter call that needs them, so group and child positions always index those same lists.
 * Group clicks act as an accordion that keeps at most one brand open, with expandFlag tracking
 * which one. The letter side bar collapses everything and jumps to the first brand whose preName
 * starts with the touched letter. A child click stores the series and calls finish(), which puts
 * it into the result intent.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.report.model.CarBrand;
import com.bririrex.app.sdk.bz.report.model.CarSeries;
import com.bririrex.app.sdk.bz.report.service.TrafficService;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.listview.SideBarList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CarTypeSelectedActivity extends AbsActionbarActivity{
    public static final String TAG = "CarTypeSelectedActivity";
    private ActionBar actionBar;
    private TrafficService trafficMgr;
    private List<CarBrand> groupList = new ArrayList<CarBrand>();
    private ExpandableListView expandableListView;
    private ExpandListAdapter expandListAdapter;
    private SideBarList sideBarList;
    private TextView dialog;
    /**
     * Set only by a child click and read in finish(); it stays null when the user leaves through
     * home or back, so no result is set in that case.
     */
    private CarSeries carSeries;
    /**
     * Sentinel meaning no group is open; any other value of expandFlag is the index of the single
     * expanded group.
     */
    private static final int EXPANDFLAG = -1;
    private int expandFlag = EXPANDFLAG;
    public static final String EXTRA_CAR_SERIES = "extra_car_series";
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_type_selected);
        
        // groupList is filled and sorted before the adapter is attached, so the positions used by
        // the listeners and by the adapter refer to the same sorted list.
        initData();
        initView();
        initActionBar();
        initListener();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;

        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initData() {
        trafficMgr = AppLib.getInstance().reportMgr;
        groupList = trafficMgr.getAllCarBrands();
        // Sorts by CarBrand's natural order; the section headers and the side-bar jump both take
        // the first brand with a given initial, so brands sharing a preName initial are expected
        // to end up next to each other.
        Collections.sort(groupList);
    }

    private void initView() {
        expandableListView = (ExpandableListView) findViewById(R.id.expandablelistview);
        expandListAdapter = new ExpandListAdapter(this);
        expandableListView.setAdapter(expandListAdapter);
        expandableListView.setDivider(null);
        sideBarList = (SideBarList) findViewById(R.id.sideBar);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBarList.setTextView(dialog);
    }

    private void initListener() {
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView arg0, View arg1,
                    int arg2, long arg3) {
                return false;
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                // Repeats the adapter's lookup (brand by group position, then its series list by
                // child position), so the clicked row maps to the same CarSeries that was
                // displayed.
                CarBrand carBrand = groupList.get(groupPosition);
                List<CarSeries> seriesList = trafficMgr.getAllCarSerues(carBrand);
                carSeries = seriesList.get(childPosition);
                // The overridden finish() below packs carSeries into the result intent before
                // closing.
                finish();
                return true;
            }
        });
        /*
         * 伸缩group
         */
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                // Accordion cases: with nothing open, tapping group 3 expands it and sets the flag
                // to 3; tapping 3 again collapses it and resets the flag to -1; with 3 open,
                // tapping 5 collapses 3, expands 5 and sets the flag to 5.
                if (expandFlag == EXPANDFLAG) {
                    expandableListView.expandGroup(groupPosition);
                    // Scrolls the newly expanded group to the top of the list.
                    expandableListView.setSelectedGroup(groupPosition);
                    expandFlag = groupPosition;
                } else if (expandFlag == groupPosition) {
                    expandableListView.collapseGroup(groupPosition);
                    expandFlag = EXPANDFLAG;
                } else {
                    expandableListView.collapseGroup(expandFlag);
                    expandableListView.expandGroup(groupPosition);
                    expandableListView.setSelectedGroup(groupPosition);
                    expandFlag = groupPosition;
                }
                // Returning true stops the list's own expand/collapse handling, so only the code
                // above changes which group is open.
                return true;
            }
        });

        sideBarList
                .setOnTouchingLetterChangedListener(new SideBarList.OnTouchingLetterChangedListener() {

                    @Override
                    public void onTouchingLetterChanged(final String s) {

                        // Resetting the flag together with collapsing keeps the accordion state
                        // consistent with the now fully collapsed list.
                        collapseAllGroup();
                        expandFlag = EXPANDFLAG;

                        // The letter's first char is passed as an int section and compared with
                        // the upper-cased first char of each brand's preName; -1 means no brand
                        // matches and the scroll position is left unchanged.
                        int position = expandListAdapter.getPositionForSection(s
                                .charAt(0));
                        if (position != -1) {
                            // With every group collapsed, each flat list position is a group
                            // header, so the group index returned above can be used directly as
                            // the list selection.
                            expandableListView.setSelection(position);
                        }
                    }
                });
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.violation_car_type);
    }

    /**
     * 全部合并组
     */
    private void collapseAllGroup() {
        // Guards against being called before initView has created the adapter and the list.
        if (expandListAdapter != null && expandableListView != null) {
            for (int i = 0; i < expandListAdapter.getGroupCount(); i++) {
                expandableListView.collapseGroup(i);
            }
        }

    }

    /**
     * expandListAdapter for SectionIndexer
     * 
     */
    class ExpandListAdapter extends BaseExpandableListAdapter implements
            SectionIndexer {
        Context context;

        public ExpandListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getPositionForSection(int section) {

            // Linear scan that returns the first match; for example, with brands whose preName
            // starts with A, B, B, a section of 'B' yields 1.
            for (int i = 0; i < getGroupCount(); i++) {
                String sortLetter = groupList.get(i).preName;
                char firstChar = sortLetter.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;

        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the first char of preName unchanged as an int; getGroupView feeds it back
            // into getPositionForSection to locate where its section starts.
            return groupList.get(position).preName.charAt(0);
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // A null or empty series list yields null; otherwise the child position indexes the
            // freshly fetched list.
            CarBrand carBrand = groupList.get(groupPosition);
            List<CarSeries> carList = trafficMgr.getAllCarSerues(carBrand);
            if(carList == null) return null;
            if(carList.isEmpty()) return null;
            return carList.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {

            // Ids are plain positions, and hasStableIds reports true.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

            ItemHolder holder;
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = VViewInflate.inflate(context, R.layout.item_cartype_expandlist, null);
                holder.carType = (TextView) convertView.findViewById(R.id.child_name);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            CarBrand carBrand = groupList.get(groupPosition);
            // The series list is fetched again on each bind instead of being cached in the
            // adapter.
            CarSeries series = trafficMgr.getAllCarSerues(carBrand).get(childPosition);
            holder.carType.setText(series.name);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            CarBrand carBrand = groupList.get(groupPosition);
            List<CarSeries> seriesList = trafficMgr.getAllCarSerues(carBrand);
            // A null series list counts as zero children, so that brand expands to nothing.
            if (seriesList == null)
                return 0;
            return seriesList.size();
        }

        @Override
        public Object getGroup(int groupPosition) {

            return groupList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {

            return groupList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {

            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {

            final CarBrand b;
            GroupHolder holder;
            if (convertView == null) {
                holder = new GroupHolder();
                convertView = VViewInflate.inflate(context, R.layout.group_cartype_expandlist, null);
                holder.carBrand = (TextView) convertView
                        .findViewById(R.id.group_carBrand);
                holder.arrow = (ImageView) convertView
                        .findViewById(R.id.group_arrow);
                holder.carLogo = (ImageView) convertView.findViewById(R.id.group_carLogo);
                holder.catagoryTv = (TextView)convertView.findViewById(R.id.tv_catagory);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }
            b = groupList.get(groupPosition);
            // The category header shows only on the first brand of its section; with brands at
            // 0..2 starting A, B, B, group 1 shows its preName and group 2 hides it. Both branches
            // set visibility because rows are recycled.
            int section = getSectionForPosition(groupPosition);
            int sectionFirstPosition = getPositionForSection(section);
            if (groupPosition == sectionFirstPosition) {
                holder.catagoryTv.setVisibility(View.VISIBLE);
                holder.catagoryTv.setText(b.preName);
            } else {
                holder.catagoryTv.setVisibility(View.GONE);
            }
            VLog.v(TAG, b.getShowLogoPath());
            final GroupHolder finalHolder = holder;
            // The logo is read off the main thread for every bind. A null bitmap leaves the image
            // view empty.
            holder.carLogo.setImageBitmap(null);
            holder.carLogo.setTag(b);
            SystemUtils.asyncTaskExec(new AsyncTask<Object,Void,Bitmap>(){

                @Override
                protected Bitmap doInBackground(Object... params) {
                    return ImgUtils.getImageFromLocal(b.getShowLogoPath());
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // The identity check on the tag drops a late result when the row has since
                    // been rebound to another brand.
                    if(result != null && finalHolder.carLogo.getTag() == b){
                        finalHolder.carLogo.setImageBitmap(result);
                    }
                }
                
            });
            
            holder.carBrand.setText(b.name);
            // The arrow follows the expanded state passed in by the list.
            if (isExpanded) {
                holder.arrow.setImageResource(R.drawable.icon_arrow_up);
            } else {
                holder.arrow.setImageResource(R.drawable.icon_arrow_down);
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Per-row view cache for group rows, stored in the row's tag so recycled views skip the
     * findViewById calls.
     */
    static class GroupHolder {
        public TextView carBrand;
        public ImageView arrow;
        public ImageView carLogo;
        public TextView catagoryTv;
    }

    static class ItemHolder {
        public TextView carType;
    }
    
    @Override
    public void finish() {
        // RESULT_OK with the series is set only after a child was picked; otherwise the caller
        // gets the default result.
        if(carSeries != null){
            Intent intent = new Intent();
            // The cast requires CarSeries to implement Parcelable at runtime; otherwise it throws
            // ClassCastException.
            intent.putExtra(EXTRA_CAR_SERIES, (Parcelable) carSeries);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }

}
