/*
 * Base for fragments hosted as tabs. It stores a tab user, a visibility flag applied to a root
 * view the subclass provides, and a flag marking that view creation has finished. The host calls
 * tabFragmentAppear and setVisibility as tabs change. Defaults allow sliding and report no
 * warning, no options menu and no custom view.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;

public abstract class AbsTabFragment extends AbsFragment {

    /**
     * Set by the host through setUser; not read in this class.
     */
    protected User user;
    protected boolean visible = true;
    private View rootView;
    /** 页面是否完成了初始化 */
    private boolean isInitOk = false;

    public void setUser(User user) {
        this.user = user;
    }

    /**
     *
     * @param isShow true fragment显示
     * false 隐藏
     */
    public abstract void tabFragmentAppear(boolean isShow);

    /**
     * 是否允许滑动, 默认允许，需要不允许的子类重写即可
     */
    public boolean isAllowSlide() {
        return true;
    }


    public boolean isHasWarn() {
        return false;
    }

    public void onOptionsMenuShow(Menu menu, boolean show){}

    public View getCustomView() {
        return null;
    }

    @Override
    public  View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Set only after the base onCreateView has captured the activity and the managers, so true
        // means that setup has run.
        isInitOk = true;
        return view;
    }

    public int getOptionsMenu() {
        return 0;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * 让子类主动设置外层rootView，并按当前可见性显示
     */
    protected void setRootView(View root) {
        // A visibility set before the root view existed is stored in the flag and applied here.
        rootView = root;
        setVisibility(visible);
    }

    public boolean isInitOk(){
        return isInitOk;
    }

    /** 设置页面控件可见性
     */
    public void setVisibility(boolean visible) {
        this.visible = visible;
        if (rootView != null) {
            // GONE rather than INVISIBLE, so a hidden tab's root takes no layout space.
            rootView.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        restoreMultilingual();
    }

    @Override
    public void onResume() {
        super.onResume();
        adapterMultilingual();
    }

    /** A hidden tab leaves the action bar, which shows the current tab's own view, alone. */
    @Override
    public void showTittle() {
        if (visible) {
            super.showTittle();
        }
    }

    @Override
    public void adapterMultilingual() {}

    @Override
    public void restoreMultilingual() {}

}
