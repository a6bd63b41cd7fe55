/*
 * Base for the app's fragments that ties each fragment to its host activity and checks app startup
 * state during its lifecycle. On attach or view creation it captures the activity, the input
 * method manager and, for AbsActionbarActivity hosts, the action bar. onCreateView also takes the
 * phone and network managers from AppLib. Resume, stop and destroy each re-check startup first,
 * either redirecting to SplashActivity or throwing. Resume then refreshes the title, optionally
 * reconnects the camera AP network, updates the action bar menu and calls the multilingual hook,
 * which pause reverses. Subclasses supply getTitle and shouldReconnectAp and build their own
 * views.
 */
package com.bririrex.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.media.R;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.phone.PhoneMgr;
import com.bririrex.app.sdk.bz.phone.bs.NetworkMgr;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.common.ApplicationBootException;
import com.bririrex.app.ui.util.widget.IWeakMgr;
import com.bririrex.app.ui.util.widget.IWeakTool;
import com.bririrex.app.ui.util.widget.VWeakMgr;

public abstract  class AbsFragment extends Fragment implements IWeakMgr {
    /**
     * Replaced in initActivity by the runtime class's simple name, so logs name the concrete
     * subclass.
     */
    private String TAG = "AbsFragment";
    /** 当前activity对象 */
    protected Activity activity;
    public String titleName = "";
    public int titleIconId =-1;
    private boolean isTitleValid = true;
    protected ActionBar actionBar;
    protected PhoneMgr phoneMgr;
    public NetworkMgr networkMgr;
    protected InputMethodManager inputMethodManager;
    /**
     * Ensures the splash redirect happens only once per fragment instance, even though
     * checkInitStatus runs on every resume, stop and destroy.
     */
    private boolean splashStarted = false;


    private void initActivity(Activity context) {
        TAG = getClass().getSimpleName();
        // Only the first non-null activity is kept; since both onAttach and onCreateView call
        // this, the second call is a no-op once the field is set.
        if (null != context && this.activity == null) {
            this.activity = context;
            // The startup check runs as soon as the host is known; when it redirects to the
            // splash, the setup below still runs against the finishing activity.
            checkInitStatus();

            inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(this.activity instanceof AbsActionbarActivity){
                actionBar = ((AbsActionbarActivity)this.activity).getSupportActionBar();
            }
        }
    }


    /**
     * VApplication未初始化时关闭当前页面并回到启动页；AppLib未初始化则抛出异常
     */
    private void checkInitStatus() {
        // After a redirect the method returns without checking AppLib, so the exception is thrown
        // only when VApplication reports initialised but AppLib does not.
        if(!VApplication.getApplication().isInited){
            if (!splashStarted) {
                splashStarted = true;
                activity.finish();
                Intent intent = new Intent(activity, SplashActivity.class);
                startActivity(intent);
            }
            return;
        }
        if(!AppLib.getInstance().isInit()){
            throw new ApplicationBootException(
                    "******** VApplication reinit out of SplashActivity. ******** "+VApplication.getApplication().isInited);
        }

    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        initActivity(context);
    }

    @Override
    public void addWeakTool(IWeakTool tool) {
        // Created lazily on the first registered tool, so fragments that never register one have
        // no manager and onDestroy skips teardown.
        if (weakMgr == null) {
            weakMgr = new VWeakMgr();
        }
        weakMgr.addWeakTool(tool);
    }

    protected abstract boolean shouldReconnectAp();

    public abstract String getTitle();

    public void finish() {
        if (activity instanceof AbsActionbarActivity) {
            ((AbsActionbarActivity) activity).backAction();
        }
    }

    /**
     * When a close animation ends, pops the top back stack entry if there is one, then empties and
     * hides the container; any exception is logged rather than propagated.
     */
    public static class FragmentCloseExitAnimListener
            implements Animation.AnimationListener {

        ViewGroup container;
        FragmentManager fragmentManager;

        public FragmentCloseExitAnimListener(FragmentManager fragmentManager, ViewGroup container) {
            this.container = container;
            this.fragmentManager = fragmentManager;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            try {
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                }
                container.removeAllViews();
                container.setVisibility(View.GONE);
            } catch (Exception e) {
                VLog.e("FragmentCloseExitAnimListener", e);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }



    /**
     *
     * @see #onDestroy()
     */
    private VWeakMgr weakMgr;


    /** 获取上下文
     * activity为空时返回VApplication.getContext()
     */
    @Override
    public final Context getContext() {
        // Falls back to the application context before attach, when the activity field is still
        // null, so getRes and getStrings work early.
        return activity == null ? VApplication.getContext() : activity;
    }

    public final Resources getRes(){
        return getContext().getResources();
    }


    public String getStrings(int res){
        return getContext().getString(res);
    }

    @Override
    public void onDestroy() {
        checkInitStatus();
        VLog.d(TAG,"onDestroy()");
        if (weakMgr != null) {
            // Passing true tears down every registered weak tool before the fragment itself is
            // destroyed.
            weakMgr.destroy(true);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Covers the case where onAttach did not capture the activity; when the field is already
        // set this is a no-op.
        initActivity(getActivity());
        phoneMgr = AppLib.getInstance().phoneMgr;
        // Depends on AppLib already holding a phone manager; networkMgr stays null until this
        // runs, which onResume guards against.
        networkMgr = phoneMgr.netMgr;
        setHasOptionsMenu(true);
        // Returns no view, so subclasses call super for the setup and return their own inflated
        // view.
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        updateActionBarMenu();
        restoreMultilingual();
    }

    public void restoreMultilingual(){};

    @Override
    public void onResume() {
        // The startup check runs before super.onResume and before any title or network work.
        checkInitStatus();
        VLog.d(TAG,"onResume()");
        showTittle();
        super.onResume();
        // Reconnection runs only when the subclass opts in and onCreateView has already set the
        // network manager.
        if (shouldReconnectAp() && null != networkMgr) {
            networkMgr.reconnectApCameraNetwork();
        }
        updateActionBarMenu();
        adapterMultilingual();
    }

    public void adapterMultilingual(){};

    @Override
    public void onStop() {
        checkInitStatus();
        VLog.d(TAG,"onStop()");
        super.onStop();
    }

    @Override
    public void removeWeakTool(IWeakTool tool) {
        if (weakMgr != null) {
            weakMgr.removeWeakTool(tool);
        }
    }

    // 返回值标示是否已经处理了返回键, 由子类重写处理
    public boolean onBack() {
        return false;
    }

    public void setParameters(Object object) {

    }

    // 更新数据，由子类重写
    public void updateData(Object object) {

    }

    /**
     * 在ui线程中尽快执行
     */
    public void runOnUi(Runnable task){
        if (null != task) {
            // A null task is ignored; the task is posted to the application's shared UI handler
            // rather than run inline.
            VApplication.getApplication().globalUiHanlder.post(task);
        }
    }

    /**
     * 在ui线程中执行
     * @see #runOnUi(Runnable)
     */
    public void runOnUiDelayed(Runnable task, long delayMillis){
        if (null != task) {
            // Same as runOnUi, but the task runs after delayMillis milliseconds; a null task is
            // ignored.
            VApplication.getApplication().globalUiHanlder.postDelayed(task,delayMillis);
        }
    }


    public void setTitleValid(boolean isTitleValid) {
        this.isTitleValid = isTitleValid;
        // Reapplies the title at once, so toggling validity takes effect without waiting for the
        // next resume.
        showTittle();
    }

    public void showTittle(){
        if(actionBar==null){
            return;
        }
        // The title is shown only when getTitle is non-null and the title is valid; otherwise
        // title display is switched off.
        if (getTitle() != null && isTitleValid) {
            actionBar.setDisplayShowTitleEnabled(true);
            if(actionBar.getCustomView()!=null){
                // The text is written only when the action bar has a custom view containing a view
                // with the title id; otherwise only the show-title flag changes.
                if(actionBar.getCustomView().findViewById(R.id.title)!=null){
                    TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.title);
                    // Titles longer than 25 characters keep their first 23 plus an ellipsis; a
                    // 30-character title becomes 23 characters followed by "...".
                    if(getTitle().length()>25){
                        String subTitle= (String) getTitle().subSequence(0,23);
                        title.setText(subTitle +"...");
                    }else{
                        title.setText(getTitle());
                    }
                }
            }
        }else{
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    public void updateActionBarMenu(){
        // Only AbsActionbarActivity hosts are asked to refresh their menu; other hosts are left
        // unchanged.
        if(this.activity instanceof AbsActionbarActivity){
            ((AbsActionbarActivity)this.activity).updateActionBarMenu();
        }
    }

}
