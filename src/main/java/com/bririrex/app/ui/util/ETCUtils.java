/*
 * Maps numeric OBU and ETC card status codes to localized display strings, and turns a two-byte
 * GBK code given as hex text into its character. Each lookup reads its string through the
 * application context held by AppLib, so that instance must be set up before these methods are
 * called. The int constants are the values the switch statements match. Several constants share a
 * value, so which meaning applies depends on the method that receives the code.
 */
package com.bririrex.app.ui.util;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.utils.VLog;

import java.io.UnsupportedEncodingException;

public class ETCUtils {

    // OBU状态改变广播
    public static final int BROASTCAST          = 0;                            // 广播
    /**
     * Any value other than BROASTCAST, including MUTE, makes getBroastcastToggle return false.
     */
    public static final int MUTE                = 1;                            // 禁用
    
    // 网关ETC功能状态
    public static final int UNOPENED            = 1;                            // 未开通
    /**
     * getTamper matches on these two values and on LOADING_FAIL.
     */
    public static final int HAS_BEEN_REMOVED    = 0;                            // 已开通
 
    // 卡类型
    public static final int DEBIT_CAR           = 0;                            // 借记卡
    public static final int PASS_CARD           = 1;                            // 通道卡
    /**
     * getHasCard also uses this value to report that a card is present.
     */
    public static final int STORED_VALUE_CARD   = 2;                            // 储值卡
    /**
     * Shares the value 2 with STORED_VALUE_CARD; getCardType matches on STORED_VALUE_CARD, so a
     * code of 2 is shown as a stored-value card.
     */
    public static final int DEBIT_CARD          = 2;                            // 借记卡
    //有卡
    public static final int NO_CARD             = 0;                            // 无卡
    public static final int A_CARD_READ_FAIL    = 1;                            // 有卡但读取失败
    /**
     * Shares the value 2 with the card-type constants; getTamper matches on it.
     */
    public static final int LOADING_FAIL        = 2;                            // 有卡且读取成功，读取信息失败
    // ETC标识
    public static final String ETC_FRAGMENT     = "etc_fragment";
    //obu系统信息标识
    public static final String OBU_SYSTEM_INFORMATION_FRAGMENT     = "obu_system_information_fragment";
    //卡信息标识
    public static final String CARD_INFORMATION_FRAGMENT     = "card_information_fragment";
    //交易流水标识
    public static final String TRANSACTION_RECORD_FRAGMENT     = "transaction_record_fragment";
    // 转换打印信息 方法
    public static String gb2312ToGBK(String codeStr) {
        // The first four characters are read as a hex number of two bytes and become one
        // character, and the rest of the string is appended unchanged. Input shorter than four
        // characters throws StringIndexOutOfBoundsException, and non-hex text throws
        // NumberFormatException.
        int code = Integer.parseInt(codeStr.substring(0, 4), 16);
        return gb2312ToGBK(code) + codeStr.substring(4, codeStr.length());
    }
    
    public static String gb2312ToGBK(int code) {
        String gbk_str = "";
        byte[] array = new byte[2];
        // The code is split high byte first; any bits above the lowest sixteen are dropped.
        array[0] = (byte) (code >>> 8);// 取高8位
        array[1] = (byte) code;// 取低8位
        try {
            // GBK is a superset of GB2312, so a GB2312 code pair decodes to the same character.
            gbk_str = new String(array, "GBK");
        } catch (UnsupportedEncodingException e) {
            VLog.e(TAG, e);
            // If the charset is unavailable, the numeric code in decimal is returned instead of a
            // character.
            gbk_str = code + "";

        }

        return gbk_str;
    }

    /**
     * 获取车辆类型(汉字)
     * etc_v2_cartype_one = 一型车 
     * etc_v2_cartype_two = 二型车 
     * etc_v2_cartype_three = 三型车 
     * etc_v2_cartype_four = 四型车 
     * etc_v2_cartype_five = 五型车 
     * etc_v2_cartype_six = 六型车
     */
    public static String getCarTypeInChinese(int cartype) {

        // Codes 1 to 6 each select their own class string; any other value, including 0 and
        // negatives, falls back to the class-one string rather than an empty one.
        switch (cartype) {
        case 1:
            return AppLib.getInstance().appContext.getString(R.string.etc_v2_cartype_one);
        case 2:
            return AppLib.getInstance().appContext.getString(R.string.etc_v2_cartype_two);
        case 3:
            return AppLib.getInstance().appContext.getString(R.string.etc_v2_cartype_three);
        case 4:
            return AppLib.getInstance().appContext.getString(R.string.etc_v2_cartype_four);
        case 5:
            return AppLib.getInstance().appContext.getString(R.string.etc_v2_cartype_five);
        case 6:
            return AppLib.getInstance().appContext.getString(R.string.etc_v2_cartype_six);
        default:
            return AppLib.getInstance().appContext.getString(R.string.etc_v2_cartype_one);
        }
    }
    /**
     * 获取车辆类型(汉字)
     * cartype_one = 一型车
     * cartype_two = 二型车
     * cartype_three = 三型车
     * cartype_four = 四型车
     * cartype_five = 五型车
     * cartype_six = 六型车
     */
        public static String getCartype(int cartype) {
            // Same mapping as getCarTypeInChinese but from a second set of string resources;
            // unknown codes also fall back to class one.
            switch (cartype) {
            case 1:
                return AppLib.getInstance().appContext.getString(R.string.cartype_one);
            case 2:
                return AppLib.getInstance().appContext.getString(R.string.cartype_two);
            case 3:
                return AppLib.getInstance().appContext.getString(R.string.cartype_three);
            case 4:
                return AppLib.getInstance().appContext.getString(R.string.cartype_four);
            case 5:
                return AppLib.getInstance().appContext.getString(R.string.cartype_five);
            case 6:
                return AppLib.getInstance().appContext.getString(R.string.cartype_six);
            default:
                return AppLib.getInstance().appContext.getString(R.string.cartype_one);
            }
        }
    /**
     * OBU状态是否支持广播，toggle为BROASTCAST时返回true
     */
    public static boolean getBroastcastToggle(int toggle) {
        // Only 0 yields true.
        if (toggle == BROASTCAST) {

            return true;
        } else {

            return false;
        }
    }
    /**
     * 三个参数分别对应 有卡但读取失败、无卡、有卡
     */
      public static String getHasCard(int state){
          // The case labels come from different constant groups: A_CARD_READ_FAIL is 1, NO_CARD is
          // 0 and STORED_VALUE_CARD is 2, so 2 maps to the card-present string. Other values
          // return an empty string, not a failure message.
          switch(state){
          case A_CARD_READ_FAIL:
              return AppLib.getInstance().appContext.getString(R.string.a_card_read_fail);
             
          case NO_CARD:
              return AppLib.getInstance().appContext.getString(R.string.no_card);
          
          case STORED_VALUE_CARD:
              return AppLib.getInstance().appContext.getString(R.string.a_card);
          
          default:
              return "";
              
          }
      }
      /**
       * 三个参数分别对应未开通、已开通、加载失败
       */
      public static  String getTamper(int state){
          // UNOPENED is 1, HAS_BEEN_REMOVED is 0 and LOADING_FAIL is 2; unknown codes give an
          // empty string.
          switch (state) {
          case UNOPENED:
              return AppLib.getInstance().appContext.getString(R.string.unopened);
             
          case HAS_BEEN_REMOVED:
              return AppLib.getInstance().appContext.getString(R.string.has_been_removed);
                       
          case LOADING_FAIL:
              return AppLib.getInstance().appContext.getString(R.string.load_fail);
           
          default:
              return "";
              }
      }
      /**
       * 三个参数分别对应借记卡、通道卡、储值卡
       */
      public static String getCardType(int code){
          // Handles codes 0, 1 and 2. DEBIT_CARD has the same value as STORED_VALUE_CARD, so only
          // DEBIT_CAR (0) reaches the debit-card string.
          switch (code) {
          case DEBIT_CAR:
              return AppLib.getInstance().appContext.getString(R.string.debit_card);
              
          case PASS_CARD:
              return AppLib.getInstance().appContext.getString(R.string.pass_card);
              
          case STORED_VALUE_CARD:
              return AppLib.getInstance().appContext.getString(R.string.stored_value_card);
           
          default:
              return "";
          }
      }
      /**
       * 发行状态
        0x00 未发行卡片
        0x01 ETC卡已发行，且状态为启用有效。
        0x02 ETC卡已发行，且状态为禁用无效。 
        0x03 ETC卡已发行，且状态为锁定无效。 
        0x04 ETC卡已发行，且状态为挂失无效。
        0xAA ETC卡已发行且状态为防拆无效。
        其他 读取失败
       */
       public static String getIssueStatus(int code) {
           // Unlike the card methods above, an unknown code maps to the read-failure string
           // instead of an empty one, so every branch returns display text.
           switch (code) {
           case 0x00:
                return AppLib.getInstance().appContext.getString(R.string.etc_v2_obu_issue_status_00);
           case 0x01:
               return AppLib.getInstance().appContext.getString(R.string.etc_v2_obu_issue_status_01);
           case 0x02:
               return AppLib.getInstance().appContext.getString(R.string.etc_v2_obu_issue_status_02);
           case 0x03:
               return AppLib.getInstance().appContext.getString(R.string.etc_v2_obu_issue_status_03);
           case 0x04:
               return AppLib.getInstance().appContext.getString(R.string.etc_v2_obu_issue_status_04);
           case 0xAA:
               return AppLib.getInstance().appContext.getString(R.string.etc_v2_obu_issue_status_aa);
           default:
            return AppLib.getInstance().appContext.getString(R.string.etc_v2_read_fail);
           }
       }
/**
 * ETCMCC状态
 * 00 未启用  （有拆卸动作） 
	01 未启用  正常状态   
	其他 读取失败
 */
  public static String getTamperV2(int code) {
      // Only 0x00 and 0x01 have their own strings; every other code maps to the shared
      // read-failure string.
      switch (code) {
      case 0x00:
          return AppLib.getInstance().appContext.getString(R.string.etc_v2_tamper_0x00);
      case 0x01:
          return AppLib.getInstance().appContext.getString(R.string.etc_v2_tamper_0x01);
      default:
        return AppLib.getInstance().appContext.getString(R.string.etc_v2_read_fail);
      }
  }
   
    /**
     * Although declared last, this static field is set during class initialization, before any
     * call to gb2312ToGBK can log with it.
     */
    private static String TAG           = "ETCUtils";
}
