/*
 * Builds the general-settings list of date-time formats and stores the user's pick. Each fixed
 * pattern is labelled with the current time, formatted in the app's current locale. The row whose
 * pattern matches the stored user format is checked. A tap stores the chosen entry, sends the
 * current format to LanguageMgr's listeners and moves the check mark.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.framework.language.LanguageMgr;
import com.bririrex.app.sdk.framework.language.VTimeFormat;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.MSimpleListAdapter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * General settings: the date-time format of the app. The first row follows the app language;
 * the others are fixed formats, each shown as the current time written in it.
 */
public class SettingAppGeneralFragment extends AbsFragment {
    /**
     * Row positions map one to one onto this array, so any entry added here becomes a list row.
     * Entry 0 only stands for the automatic row; the label loop starts at 1, so it is never given
     * to SimpleDateFormat.
     */
    private static final String[] FORMATS = {"", "yyyy-MM-dd HH:mm:ss", "MM/dd/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm:ss"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = VViewInflate.inflate(R.layout.setting_app_list_layout, null);
        String[] labels = new String[FORMATS.length];
        labels[0] = getStrings(R.string.setting_lable_app_time_format_auto);
        // One Date is shared by every label, so all rows show the same instant and differ only in
        // field order, such as year first in row 1 and day first in row 3.
        Date now = new Date();
        for (int i = 1; i < FORMATS.length; i++) {
            labels[i] = new SimpleDateFormat(FORMATS[i], GlobalConfig.curLocale).format(now);
        }
        final MSimpleListAdapter adapter = new MSimpleListAdapter(getActivity(), labels,
                R.layout.graphic_level_line, Math.max(0, Arrays.asList(FORMATS).indexOf(VTimeFormat.getUserFull())));
        ListView listView = (ListView) view.findViewById(R.id.setting_app_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                VTimeFormat.setUserFull(FORMATS[position]);
                // Only row 0 also calls setDefault, in addition to storing the entry; the fixed
                // rows skip it.
                if (position == 0) {
                    VTimeFormat.setDefault("");
                }
                // Same message as a language change sends, so screens showing times redraw them.
                LanguageMgr.getInstance().notifyMessage(65538, VTimeFormat.getCurrent());
                // The check mark moves only after the format has been stored and announced.
                adapter.setCheckedItem(position);
            }
        });
        return view;
    }

    @Override
    public String getTitle() {
        return getStrings(R.string.setting_title_app_general);
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }
}
