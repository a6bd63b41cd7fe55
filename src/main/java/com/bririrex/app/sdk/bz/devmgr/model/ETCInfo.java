/*
 * Holds a device's ETC status and its transaction and failure records: private scalar fields
 * behind getters and setters, and two public lists that start empty. Most int fields start at -1,
 * which the field comments define as unknown or no card, and balance starts as the text 0 because
 * it is kept as a string in cents. isApplyTestData is a static check on the app's currently
 * connected device and reads no instance state.
 */
package com.bririrex.app.sdk.bz.devmgr.model;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.contast.VerConstant;

import java.util.ArrayList;
import java.util.List;

public class ETCInfo {
    //macid
    private String macId;
    //sn
    private String sn;
    //版本号
    private String version;
    //硬件版本号
    private String hardwareVersion;
    //sdk版本号
    private String sdkVersion;
    //-1：未知，0：正常，1：黑名单，2：冻结
    private int tag =-1;
    //发行状态：-1：未知，0：未发行，1：已发行
    private int issueStatus =-1;
    //卡片状态，-1：无卡，0：有卡
    private int card =-1;
    //12:储蓄卡，13：信用卡
    private int type =-1;
    //金额,单位：分
    private String balance="0";
    //开关声音：0：关，1：开
    private int sound =-1;
    //交易记录条数
    private int num;

    /**
     * Public and mutable with no setter, so callers add to these lists directly; toString prints
     * only the first one.
     */
    public List<ETCChangeInfo> mETCChangeInfoList = new ArrayList<>();
    public List<ETCFailureInfo> mETCTradeFailCodeList = new ArrayList<>();

    public String getBalance() {
        return balance;
    }

    public int getCard() {
        return card;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public int getIssueStatus() {
        return issueStatus;
    }

    public String getMacId() {
        return macId;
    }

    public int getNum() {
        return num;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getSn() {
        return sn;
    }

    public int getSound() {
        return sound;
    }

    public int getTag() {
        return tag;
    }

    public int getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setCard(int card) {
        this.card = card;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setIssueStatus(int issueStatus) {
        this.issueStatus = issueStatus;
    }

    public void setMacId(String macId) {
        this.macId = macId;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setSound(int sound) {
        this.sound = sound;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Omits hardwareVersion, sdkVersion, issueStatus and the failure list.
     */
    @Override
    public String toString() {
        return "ETCInfo{" +
                "macId='" + macId + '\'' +
                ", sn='" + sn + '\'' +
                ", version='" + version + '\'' +
                ", tag=" + tag +
                ", card=" + card +
                ", type=" + type +
                ", balance='" + balance + '\'' +
                ", sound=" + sound +
                ", num=" + num +
                ", mETCChangeInfoList=" + mETCChangeInfoList +
                '}';
    }

    /**
     * Looks up the current connected device through the AppLib singleton, passes it to
     * VerConstant.modeMatchMethod and compares the result with one fixed model string; equals is
     * called on that result, so a null from it would throw NullPointerException.
     */
    public static boolean isApplyTestData(){
        Device dev = AppLib.getInstance().devMgr.getCurConnectDev();
        String match = VerConstant.modeMatchMethod(dev);
        return match.equals("VOLVO M6");
    }

}
