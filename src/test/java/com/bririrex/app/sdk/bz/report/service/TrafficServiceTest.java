/*
 * Fetches car brands and a province's cities from the server after the engine starts. The server
 * gets one brand with two series and logo bytes, and two Guangdong cities.
 * updateCarBrandsFromServer stores the brands; their series and the logo file are then read
 * locally. querySupportCitysInProvince returns the cities in the order they were added and also
 * puts the same list into the province's childCitys.
 */
package com.bririrex.app.sdk.bz.report.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.StandInEnv;
import com.bririrex.app.sdk.bz.report.model.CarBrand;
import com.bririrex.app.sdk.bz.report.model.ReportCity;
import com.bririrex.app.sdk.bz.report.model.ReportProvince;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * Traffic reports: car brands with their series and logos, and a province's cities, from the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficServiceTest {
    @After
    public void tearDown() {
        StandInEnv.stopEngine();
    }

    @Test
    public void carBrandsAndProvinceCitiesComeFromTheServer() {
        AppLib lib = StandInEnv.startEngine();
        StandInEnv.server.addCarBrand("Audi", "A", new byte[] {1, 2, 3}, "A4", "Q5");
        StandInEnv.server.addCity("Guangdong", "Shenzhen", "GD_SZ", 6, 0);
        StandInEnv.server.addCity("Guangdong", "Foshan", "GD_FS", 0, 6);

        // 0 is the result expected from a successful update; the reads below depend on it having
        // stored the brand.
        assertEquals(0, lib.reportMgr.updateCarBrandsFromServer());
        List<CarBrand> brands = lib.reportMgr.getAllCarBrands();
        assertEquals(1, brands.size());
        CarBrand audi = brands.get(0);
        assertEquals("Audi", audi.name);
        assertEquals(2, lib.reportMgr.getAllCarSerues(audi).size());
        // Series come back in the order given to the server: A4, then Q5.
        assertEquals("Q5", lib.reportMgr.getAllCarSerues(audi).get(1).name);
        // The logo bytes must be written to a file on the phone at getShowLogoPath.
        assertTrue(new File(audi.getShowLogoPath()).exists());

        ReportProvince province = new ReportProvince();
        province.province = "Guangdong";
        // Only the province name is set; that is enough to select its cities.
        List<ReportCity> citys = lib.reportMgr.querySupportCitysInProvince(province);
        assertEquals(2, citys.size());
        assertEquals("GD_FS", citys.get(1).citycode);
        assertEquals(6, citys.get(0).engineno);
        // The returned list and childCitys are compared by content.
        assertEquals(citys, province.childCitys);
    }
}
