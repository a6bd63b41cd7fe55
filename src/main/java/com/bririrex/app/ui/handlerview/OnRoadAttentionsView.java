package com.bririrex.app.ui.handlerview;

import android.app.Activity;

import com.bririrex.app.ui.fragment.AbsFragment;

/**
 * The on-road tab's list of stories by the users the current user follows.
 */
public class OnRoadAttentionsView extends OnRoadCategoryView {

    public OnRoadAttentionsView(Activity activity, AbsFragment contentFragment) {
        super(activity, contentFragment, CATEGORY_TYPE_ATTENTIONS, null);
    }
}
