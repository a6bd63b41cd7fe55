/*
 * Settings screen for app traffic that adds no views of its own; it only supplies its title and
 * returns false from shouldReconnectAp.
 */
package com.bririrex.app.ui.fragment;

import com.fennera.peksunny.R;

/**
 * app存储与流量设置
 */
public class SettingAppTrafficFragment extends AbsFragment {

    public SettingAppTrafficFragment() {
    }

    @Override
    public String getTitle() {
        return getStrings(R.string.setting_title_app_traffic);
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }
}
