package com.bririrex.app.ui.activity;

import android.os.Bundle;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's cars (their plates) known to the traffic service, for the violation query.
 */
public class UserCarListActivity extends AbsPlainScreenActivity {

    @Override
    protected int getTitleRes() {
        return R.string.user_car_list_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> plates = new ArrayList<String>();
        List<CarInfo> cars = AppLib.getInstance().reportMgr.getAllCars();
        if (cars != null) {
            for (CarInfo car : cars) {
                plates.add(car.plate);
            }
        }
        showLines(plates);
    }
}
