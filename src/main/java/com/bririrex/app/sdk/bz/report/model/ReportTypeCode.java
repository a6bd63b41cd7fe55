package com.bririrex.app.sdk.bz.report.model;

/**
 * 交通事件（违章）上报类型：服务器类型码与错误描述表中的子码
 * <p>
 * The key is the sub-code that the traffic sections of the errcode tables use for the type's
 * description (ErrCodeStr.getErrString(head, key)).
 */
public enum ReportTypeCode {
    /** 闯红灯 */
    RED_LIGHT(1, 1),
    /** 超速 */
    SPEEDING(2, 2),
    /** 违章停车 */
    ILLEGAL_PARKING(3, 3),
    /** 逆行 */
    WRONG_WAY(4, 4),
    /** 压线 */
    LINE_PRESSING(5, 5),
    /** 不礼让行人 */
    NOT_YIELD(6, 6),
    /** 违法变道 */
    ILLEGAL_LANE_CHANGE(7, 7),
    /** 占用应急车道 */
    EMERGENCY_LANE(8, 8),
    /** 其他 */
    OTHER(0, 9);

    public final int typeCode;
    public final int key;

    ReportTypeCode(int typeCode, int key) {
        this.typeCode = typeCode;
        this.key = key;
    }

    /**
     * 类型码对应的描述子码，未知类型按"其他"
     */
    public static int getKeyByTypeCode(int typeCode) {
        for (ReportTypeCode t : values()) {
            if (t.typeCode == typeCode) {
                return t.key;
            }
        }
        return OTHER.key;
    }
}
