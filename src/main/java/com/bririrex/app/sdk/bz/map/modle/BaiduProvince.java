/*
 * Parses a province's JSON text into a list of child city ids read from its "childCities" array.
 */
package com.bririrex.app.sdk.bz.map.modle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduProvince {
    /**
     * The constructor never assigns this, so it stays 0 unless a caller sets it.
     */
    public int level;
    public ArrayList<Integer>  childCityIdList  = new ArrayList<>();     //城市或区

    public BaiduProvince(String data) {
        try {
            // Malformed JSON throws here, before any id is added, and the empty catch leaves the
            // list empty.
            JSONObject jsonObject = new JSONObject(data);
            JSONArray  arr        = jsonObject.optJSONArray("childCities");
            // A missing childCities array skips the loop, and optInt turns each non-numeric entry
            // into 0.
            for (int i = 0; arr != null && i < arr.length(); i++) {
                childCityIdList.add(arr.optInt(i));
            }
        } catch (JSONException e) {
        }
    }

    public List<BaiduCity> getChildCity(List<BaiduCity> list) {
        List<BaiduCity> result = new ArrayList<>();
        if (list != null)
            for (BaiduCity city : list) {

            }
        return result;
    }
}
