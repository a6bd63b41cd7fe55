/*
 * Keeps a shared table from numeric error codes to descriptions, filled by loadErrorInfo from an
 * XML resource chosen by locale. A code divided by OFFSET_FACTOR gives its type head, and the rest
 * modulo WEIGHT_FACTOR gives the short code within that type. Before loadErrorInfo runs the table
 * is empty.
 */
package com.bririrex.app.ui.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public class ErrCodeStr {

	/**
	 * Shared by all callers; loadErrorInfo clears and refills it.
	 */
	private static final HashMap<Integer, String> errorDic = new HashMap<Integer, String>(
			100);// 错误号与描述的映射表
	public static final int KEY_COMM_UNKNOWN = 0x10101000;
	public static final String TAG = "ErrCodeStr";
	
	public static final int WEIGHT_FACTOR = 0x1000;//权重因子
	public static final int OFFSET_FACTOR = 0x100000;//分类偏移因子
	
	public static final int TYPE_KEY_HEAD_REPORT = 273;//流量上报
	public static final int TYPE_KEY_HEAD_REPORT_CAR_SZ = 274;//流量上报 深圳项目
	public static final int TYPE_KEY_HEAD_REPORT_CAR_NJ = 275;//流量上报 南京项目

	/**
	 * 得到操作错误信息
	 * @param code 错误码
	 * @return 错误描述
	 */
	public static String getErrString(int code) {
		String errInfo = errorDic.get(code);
		// A missing or empty description falls back to the generic entry, which is itself null
		// until the table has been loaded.
		if(StringUtils.isEmpty(errInfo)) errInfo = errorDic.get(KEY_COMM_UNKNOWN);
		
		return errInfo;
	}
	
	/**
	 * 根据类型头获取错误码映射表
	 * @param keyHead 类型头
	 */
	public static HashMap<Integer, String> getTypeByKeyHead(int keyHead) {
		HashMap<Integer, String> mapType = new HashMap<Integer, String>();	
		Set<Entry<Integer, String>> set = errorDic.entrySet();
		for (Entry<Integer, String> e : set) {
			// Integer division keeps the category; e.g. keyHead 274 matches keys from 274*0x100000
			// up to 275*0x100000 - 1.
			if(e.getKey()/OFFSET_FACTOR==keyHead){
				mapType.put(e.getKey(), e.getValue());
			}
		}
		return mapType;
	}

	/**
	 * 获取类型头
	 * @param code 类型码
	 * @param weight 有没有权重，有权重时先减去 WEIGHT_FACTOR
	 * @param carType 车厂类型 0 深圳 1南京 
	 * @return 类型头 TYPE_KEY_HEAD_REPORT_CAR_SZ 274 深圳 TYPE_KEY_HEAD_REPORT_CAR_NJ 275 南京
	 */
	public static int getTrafficTypeHead(int code,boolean weight,int carType){
			// With weight, 0x1000 is subtracted first, so 0x1000 + 315 counts as 315. Only 315
			// chooses its head by carType; every other code gets TYPE_KEY_HEAD_REPORT_CAR_SZ.
			code = weight?code-WEIGHT_FACTOR:code;
			if(code==315) {//获取流量
				if(carType==0) return TYPE_KEY_HEAD_REPORT_CAR_SZ;
				else return TYPE_KEY_HEAD_REPORT_CAR_NJ;
			}
			return TYPE_KEY_HEAD_REPORT_CAR_SZ;
	}
	
	public static String getErrString(int keyHead,int code) {
		HashMap<Integer, String> mapType;
		Set<Entry<Integer, String>> set;
		String errInfo;
		
		mapType = getTypeByKeyHead(keyHead);
		set = mapType.entrySet();	
		for (Entry<Integer, String> e : set) {
			// The key is reduced to its offset within the category and then below WEIGHT_FACTOR,
			// so weighted and unweighted keys can both match; the first match in HashMap iteration
			// order wins.
			if(code==e.getKey()%(OFFSET_FACTOR*keyHead)%WEIGHT_FACTOR){
				errInfo = e.getValue();
				return errInfo;
			}
		}	
		errInfo = errorDic.get(KEY_COMM_UNKNOWN);//错误未定义
		
		return errInfo;
	}

	public static String getErrString(Context context, int code, int defaultResId) {
		String errInfo = errorDic.get(code);
		// Here a missing code falls back to the caller's string resource instead of the table's
		// generic entry.
		if(StringUtils.isEmpty(errInfo)) errInfo = context.getResources().getString(defaultResId);
		
		return errInfo;
	}

	//加载错误信息
	public static synchronized void loadErrorInfo(Context context){
		errorDic.clear();
		String lan = "";
		String code = "";
		String value = "";
		// English is the default. The language_country pair must match a listed value exactly, so
		// e.g. fr_CA also loads English.
		int resId = R.xml.errcode_string_en_us;
        if(GlobalConfig.curLocale!=null) {
        	lan = GlobalConfig.curLocale.getLanguage()+"_"+GlobalConfig.curLocale.getCountry();
        }
		
		if(lan.equals("zh_CN")){
			resId = R.xml.errcode_string_zh_cn;
		}else if(lan.equals("zh_TW")){
			resId=R.xml.errcode_string_zh_tw;
		}else if(lan.equals("ru_RU")){
			resId=R.xml.errcode_string_ru_ru;
		}else if(lan.equals("pt_PT")){
			resId=R.xml.errcode_string_pt_pt;
		}else if(lan.equals("es_ES")){
			resId=R.xml.errcode_string_es_es;
		}else if(lan.equals("de_DE")){
			resId=R.xml.errcode_string_de_de;
		}else if(lan.equals("it_IT")){
			resId=R.xml.errcode_string_it_it;
		}else if(lan.equals("fr_FR")){
			resId=R.xml.errcode_string_fr_fr;
		}else if(lan.equals("ko_KR")){
			resId=R.xml.errcode_string_ko_kr;
		}

		XmlResourceParser xmlParser = context.getResources().getXml(resId);
		try {
	        while (xmlParser.getEventType() != XmlResourceParser.END_DOCUMENT) {

	        	if(xmlParser.getEventType() == XmlResourceParser.START_TAG&& "String".equalsIgnoreCase(xmlParser.getName())){
	        		for(int i = 0; i < xmlParser.getAttributeCount(); i++) {
	        			// The name attribute is read as hex after its first two characters are
	        			// dropped, and desc becomes the text.
	        			if("name".equals(xmlParser.getAttributeName(i)))
	        				code = xmlParser.getAttributeValue(i).substring(2);
	        			else if("desc".equals(xmlParser.getAttributeName(i)))
	        				value = xmlParser.getAttributeValue(i);
	        		}
	        		// code and value persist across elements, so an element without one attribute
	        		// reuses the previous element's value. A parse error ends the loop and keeps
	        		// the entries read so far.
	        		errorDic.put(Integer.parseInt(code, 16), value);
	        	}
	        	//文档的下一条记录
	        	xmlParser.next();
	        }
		} catch (Exception e) {
			VLog.e(TAG, e);
		}
		finally {
			if(xmlParser != null){
				xmlParser.close();
			}
		}
	
	}
	
}
