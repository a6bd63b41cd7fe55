/*
 * Lists car brand names as the first step of adding a car. A background task asks the server for
 * brands when none are stored locally, then shows every stored brand name in the plain list.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.report.model.CarBrand;
import com.bririrex.app.sdk.utils.bean.VTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Adding a car for the violation query starts with its brand: lists the car brands that the
 * traffic service knows.
 */
public class AddCarInfoActivity extends AbsPlainScreenActivity {

    @Override
    protected int getTitleRes() {
        return R.string.add_car_info_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new VTask<Object, List<String>>() {
            @Override
            protected List<String> doBackground(Object o) {
                // The server is asked only when no brand is stored yet. If that fetch adds
                // nothing, the list shown is simply empty.
                if (AppLib.getInstance().reportMgr.getAllCarBrands().isEmpty()) {
                    AppLib.getInstance().reportMgr.updateCarBrandsFromServer();
                }
                List<String> names = new ArrayList<String>();
                List<CarBrand> brands = AppLib.getInstance().reportMgr.getAllCarBrands();
                for (CarBrand brand : brands) {
                    names.add(brand.name);
                }
                return names;
            }

            @Override
            protected void doPost(List<String> names) {
                // The names fill the screen's plain list, one row each.
                showLines(names);
            }
        };
    }
}
