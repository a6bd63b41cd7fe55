/*
 * Lists the supported languages and switches the app locale when one is tapped. onCreateView sorts
 * the LocaleInfo list once. The labels and the click handler both index into that same sorted
 * list, so a row position always maps to the locale it shows. The locale that configMgr currently
 * holds decides which row starts checked.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.framework.language.LanguageMgr;
import com.bririrex.app.ui.util.VViewInflate;
import com.bririrex.app.ui.widget.MSimpleListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The app's languages (those of the app mode), sorted by name, with the current one checked. A
 * tap makes the chosen language the app's language and keeps it.
 */
public class SettingAppLanguageFragment extends AbsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = VViewInflate.inflate(R.layout.setting_app_list_layout, null);
        // Final because the click listener reads it later by row position; sorting must happen
        // before the labels are built, or rows and locales would no longer line up.
        final ArrayList<LanguageMgr.LocaleInfo> infos = LanguageMgr.getSupportLanInfo(null);
        Collections.sort(infos);
        Locale cur = AppLib.getInstance().configMgr.getCurLocale();
        String[] labels = new String[infos.size()];
        // Stays -1 when no supported locale equals the current one, and that -1 is passed to the
        // adapter as the checked row.
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = infos.get(i).getLabel();
            // Locale.equals compares the whole locale, country included, so a locale that differs
            // only in country does not match.
            if (infos.get(i).getLocale().equals(cur)) {
                checked = i;
            }
        }
        final MSimpleListAdapter adapter = new MSimpleListAdapter(getActivity(), labels,
                R.layout.graphic_level_line, checked);
        ListView listView = (ListView) view.findViewById(R.id.setting_app_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Stores the chosen locale through configMgr, then moves the check mark; the list
                // is not rebuilt here, so the labels stay as they were drawn.
                AppLib.getInstance().configMgr.setCurLocal(infos.get(position).getLocale());
                adapter.setCheckedItem(position);
            }
        });
        return view;
    }

    @Override
    public String getTitle() {
        return getStrings(R.string.setting_title_app_language);
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }
}
