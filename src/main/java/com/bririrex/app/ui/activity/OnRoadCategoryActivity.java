package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.paiyouq.model.ResfragCategory;
import com.bririrex.app.ui.fragment.OnRoadFramgent;
import com.bririrex.app.ui.handlerview.OnRoadCategoryView;

/**
 * All stories of the category chosen in the on-road plaza (OnRoadFramgent.curCategory), its top
 * stories first.
 */
public class OnRoadCategoryActivity extends AbsPlainScreenActivity {
    private OnRoadCategoryView categoryView;

    @Override
    protected int getTitleRes() {
        return R.string.main_fragment_onroad;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResfragCategory category = OnRoadFramgent.curCategory;
        if (category == null) {
            finish();
            return;
        }
        setActionBarTitle(category.title);
        categoryView = new OnRoadCategoryView(this, null, category.type, category.topResFrag);
        ((ViewGroup) findViewById(R.id.plain_fragment_container)).addView(categoryView);
        // Once a load comes back with nothing, the line above the list says the category is empty.
        infoText.setVisibility(View.GONE);
        infoText.setText(R.string.onroad_category_empty);
        categoryView.setOnRefreshNewstListener(new OnRoadCategoryView.OnRefreshNewstListener() {
            @Override
            public void onRefreshNewst() {
                infoText.setVisibility(categoryView.getMFragList().isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (categoryView != null) {
            categoryView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (categoryView != null) {
            categoryView.onPause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (categoryView != null) {
            categoryView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (categoryView != null) {
            categoryView.onDestroy();
        }
        super.onDestroy();
    }
}
