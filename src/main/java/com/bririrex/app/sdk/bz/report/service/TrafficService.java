/*
 * Keeps two in-memory lists, car brands and the user's cars, which init first loads from local
 * JSON files. initData starts a background thread that posts to the brand endpoint, saves the raw
 * response to the cache file, swaps in the parsed list and downloads any logo not yet on disk.
 * queryUserCards does the same for cars with its own file, and the city query fills the given
 * province's childCitys. Both list fields are volatile and are replaced whole, never edited in
 * place.
 */
package com.bririrex.app.sdk.bz.report.service;

import android.content.Context;

import com.bririrex.app.sdk.bz.bootscreenmgr.service.AppBootScreenService;
import com.bririrex.app.sdk.bz.paiyouq.model.CarInfo;
import com.bririrex.app.sdk.bz.phone.bs.StorageMgr;
import com.bririrex.app.sdk.bz.report.model.CarBrand;
import com.bririrex.app.sdk.bz.report.model.CarSeries;
import com.bririrex.app.sdk.bz.report.model.ReportCity;
import com.bririrex.app.sdk.bz.report.model.ReportProvince;
import com.bririrex.app.sdk.bz.usermgr.ServerApiV1;
import com.bririrex.app.sdk.bz.usermgr.SvrRstWrapper;
import com.bririrex.app.sdk.bz.usermgr.service.ServerUtils;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 违章与车辆服务：车品牌车系（本地缓存，启动后从服务器刷新，logo下载到本地）、用户车辆、
 * 支持违章查询的城市
 */
public class TrafficService extends AbsService {
    private static final String TAG = "TrafficService";
    /**
     * Raw brand response, stored under StorageMgr.CACHE_TEMP_CAR_BRAND.
     */
    private static final String BRANDS_FILE = "brands.json";
    /**
     * Raw user-car response, stored under the app's files directory.
     */
    private static final String CARS_FILE = "report_cars.json";

    /** 违章缴费订单号（测试配置可覆盖） */
    public static String orderId = "";
    /** 违章缴费金额（测试配置可覆盖） */
    public static String payMoney = "";

    /**
     * Only whole-list assignment touches these fields; volatile makes a newly assigned list
     * visible to readers on other threads.
     */
    private volatile List<CarBrand> carBrands = new ArrayList<CarBrand>();
    private volatile List<CarInfo> userCars = new ArrayList<CarInfo>();

    public TrafficService(Context context) {
        super(context);
    }

    @Override
    public void preInit() {
    }

    @Override
    public void init() {
        // If a file is missing or unreadable, readFile returns null and the parse methods turn
        // that into an empty list, so a first run starts with no brands and no cars.
        carBrands = parseBrands(readFile(new File(StorageMgr.CACHE_TEMP_CAR_BRAND, BRANDS_FILE)));
        userCars = parseCars(readFile(new File(context.getFilesDir(), CARS_FILE)));
    }

    @Override
    public void initData() {
        new VRunnable("update_car_brands") {
            @Override
            public void vrun() {
                // Runs off the caller's thread because it does a network post and possibly several
                // logo downloads.
                updateCarBrandsFromServer();
            }
        }.start();
    }

    /**
     * 本地缓存的全部车品牌
     */
    public List<CarBrand> getAllCarBrands() {
        // Returns a copy so callers cannot change the shared list and each call sees one snapshot.
        return new ArrayList<CarBrand>(carBrands);
    }

    public List<CarSeries> getAllCarSerues(CarBrand brand) {
        // Returns the brand's own series list, not a copy. A null brand gives a fresh empty list.
        return brand == null ? new ArrayList<CarSeries>() : brand.series;
    }

    /**
     * 从服务器刷新车品牌车系，保存到本地并下载缺少的logo
     */
    public int updateCarBrandsFromServer() {
        SvrRstWrapper<String> rst = ServerUtils.postJson(ServerApiV1.REPORT_CAR_BRANDS, new JSONObject());
        if (rst.faultNo != 0) {
            return rst.faultNo;
        }
        List<CarBrand> brands = parseBrands(rst.obj);
        // An empty result is treated as a network error, whether it comes from a missing "brands"
        // array, bad JSON or an empty array. This keeps the cache file and the in-memory list from
        // being replaced with nothing.
        if (brands.isEmpty()) {
            return ServerUtils.ERR_NETWORK;
        }
        // The file is written before the field is swapped. writeFile only logs on failure, so
        // memory can end up newer than disk.
        writeFile(new File(StorageMgr.CACHE_TEMP_CAR_BRAND, BRANDS_FILE), rst.obj);
        carBrands = brands;
        for (CarBrand brand : brands) {
            File logo = new File(brand.getShowLogoPath());
            // A logo is fetched only when its local file is absent and a URL is set; a logo
            // already on disk is not fetched again by this loop.
            if (!logo.exists() && brand.logoUrl != null && brand.logoUrl.length() > 0) {
                AppBootScreenService.download(brand.logoUrl, logo);
            }
        }
        return 0;
    }

    /**
     * 本地已知的用户车辆
     */
    public List<CarInfo> getAllCars() {
        return new ArrayList<CarInfo>(userCars);
    }

    /**
     * 从服务器查询用户车辆并保存；失败返回null
     */
    public List<CarInfo> queryUserCards() {
        SvrRstWrapper<String> rst = ServerUtils.postJson(ServerApiV1.REPORT_USER_CARS, new JSONObject());
        if (rst.faultNo != 0) {
            // Returns null on failure, whereas updateCarBrandsFromServer returns the fault code.
            return null;
        }
        List<CarInfo> cars = parseCars(rst.obj);
        // Unlike brands, an empty result is still saved and applied. An answer with no cars, or
        // one that fails to parse, therefore clears the local list.
        writeFile(new File(context.getFilesDir(), CARS_FILE), rst.obj);
        userCars = cars;
        return new ArrayList<CarInfo>(cars);
    }

    /**
     * 查询省内支持违章查询的城市，并记入province.childCitys；失败返回null
     */
    public List<ReportCity> querySupportCitysInProvince(ReportProvince province) {
        // Any exception, including a JSON error, is logged and gives null.
        try {
            JSONObject param = new JSONObject();
            param.put("province", province.province);
            SvrRstWrapper<JSONObject> rst = ServerUtils.postForJson(ServerApiV1.REPORT_CITYS, param);
            if (rst.faultNo != 0) {
                return null;
            }
            List<ReportCity> citys = new ArrayList<ReportCity>();
            // A missing "citys" array yields an empty list, which still clears childCitys below.
            JSONArray arr = rst.obj.optJSONArray("citys");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                citys.add(ReportCity.fromJson(arr.getJSONObject(i), province.province));
            }
            // childCitys is cleared and refilled only after every city has parsed, so an exception
            // mid-loop leaves the old list untouched.
            province.childCitys.clear();
            province.childCitys.addAll(citys);
            return citys;
        } catch (Exception e) {
            VLog.e(TAG, e);
            return null;
        }
    }

    private List<CarBrand> parseBrands(String body) {
        List<CarBrand> brands = new ArrayList<CarBrand>();
        if (body == null) {
            return brands;
        }
        try {
            // Expects {"brands":[...]}. A bad entry ends the loop, and the brands added before it
            // are kept.
            JSONArray arr = new JSONObject(body).optJSONArray("brands");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                brands.add(CarBrand.fromJson(arr.getJSONObject(i)));
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return brands;
    }

    private List<CarInfo> parseCars(String body) {
        List<CarInfo> cars = new ArrayList<CarInfo>();
        if (body == null) {
            return cars;
        }
        try {
            JSONArray arr = new JSONObject(body).optJSONArray("cars");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                // Only plate and type are read; a missing plate becomes "" and a missing type
                // becomes 0.
                JSONObject o = arr.getJSONObject(i);
                CarInfo car = new CarInfo();
                car.plate = o.optString("plate");
                car.type = o.optInt("type");
                cars.add(car);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return cars;
    }

    /**
     * Reads the whole file as UTF-8, returning null when the file is absent or reading throws.
     */
    private static String readFile(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            in.close();
            return bos.toString("UTF-8");
        } catch (Exception e) {
            VLog.e(TAG, e);
            return null;
        }
    }

    private static void writeFile(File file, String content) {
        try {
            // Creates the parent directories first so the very first write has somewhere to go.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                // A null content throws here; the exception is only logged.
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }
}
