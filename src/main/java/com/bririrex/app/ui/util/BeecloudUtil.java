/*
 * Holds fixed ID and secret strings for a normal and an inner account, test and inner mode flags
 * set through the setters, and a bill-number builder.
 */
package com.bririrex.app.ui.util;

/**
 * beecloud的配置
 *
 */
public class BeecloudUtil {
	/** APP ID (注意不是app secret) */
	public final static String APP_ID = "YOUR_BEECLOUD_APP_ID";
	/** APP SECRET */
	public final static String SECRET = "YOUR_BEECLOUD_APP_SECRET";
	public static boolean isTestMode;
	public static boolean isInnerMode;

	/** APP ID (注意不是app secret) */
	public final static String APP_INNER_ID = "YOUR_BEECLOUD_INNER_APP_ID";
	/** APP SECRET */
	public final static String APP_INNER_SECRET = "YOUR_BEECLOUD_INNER_APP_SECRET";

	public final static String TEST_SECRET = "YOUR_BEECLOUD_TEST_SECRET";
	public final static String APP_INNER_TEST_SECRET = "YOUR_BEECLOUD_INNER_TEST_SECRET";

	public static void initBeecloudAccout() {
	}

	public static String getBillNum(String productNo) {
		StringBuilder sb = new StringBuilder();
		// Appends whole seconds since the epoch to the product number. For example, "P1" at
		// 1700000000123 ms gives "P11700000000", so two calls within one second give the same
		// number.
		sb.append(productNo).append(System.currentTimeMillis()/1000);
		return sb.toString();
	}

	public static void setIsInnerTestMode(boolean isInnerModel){
		isInnerMode = isInnerModel;
	}

	public static void setTestMode(boolean isTestModel){
		isTestMode = isTestModel;
	}
}
