/*
 * Shows an ETC card's type and, for type 2 only, its balance. Both values come from the ETCInfo
 * handed in through setETCInfo. onCreateView fills the text once from that object, so setETCInfo
 * must be called before the view is created.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.bz.devmgr.model.ETCInfo;
import com.bririrex.app.ui.util.ETCUtils;
import com.bririrex.app.ui.util.VViewInflate;

/**
 * ETC卡信息
 */
public class CardInformationFragment extends AbsFragment{


    private View mView;
    private TextView tvCurrentCard, tvStoredValueCarBalance;
    private RelativeLayout rlStoredValueCarBalance;
    private ETCInfo mETCInfo;
    private Device device;


    @Override
    public String getTitle() {
        return getStrings(R.string.card_information);
    }

    /**
     * Required before onCreateView: initData dereferences this object with no null check.
     */
    public void setETCInfo(ETCInfo etcInfo) {
        this.mETCInfo = etcInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = VViewInflate.inflate(R.layout.fragment_etc_card_infomation, null);
        initView();
        initData();
        return mView;
    }

    @Override
    protected boolean shouldReconnectAp() {
        return false;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    private void initView() {
        tvCurrentCard = mView.findViewById(R.id.tv_current_card);
        tvStoredValueCarBalance = mView.findViewById(R.id.tv_stored_value_car_balance);
        rlStoredValueCarBalance = mView.findViewById(R.id.rl_stored_value_car_balance);
    }

    private void initData() {
        // Fills the current_card pattern with the card type that ETCUtils derives from the card
        // value.
        tvCurrentCard.setText(String.format(getString(R.string.current_card), ETCUtils.getCardType(mETCInfo.getCard())));
        // A type other than 2 hides the whole balance row; type 2 shows getBalance as the text.
        if(mETCInfo.getType() != 2) {
            rlStoredValueCarBalance.setVisibility(View.GONE);
        } else {
            tvStoredValueCarBalance.setText(mETCInfo.getBalance());
        }
    }
}
