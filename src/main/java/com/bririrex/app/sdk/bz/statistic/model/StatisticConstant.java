/*
 * Names the statistic items as enums: count items, status items for device settings, and the
 * string values that status items take. The statisticName strings are what the event classes copy,
 * what the DAOs store and what StatisticService uploads. For the STATUS_* enums, the value field
 * is the stored text rather than the constant's name.
 */
package com.bririrex.app.sdk.bz.statistic.model;

/**
 * 统计项的名称与取值。计数类与状态类统计项各有名称；状态类的取值见STATUS_*
 */
public class StatisticConstant {

    /**
     * 计数类统计项。名称可改（如按型号区分的连接次数），改动对同一常量的后续使用都有效
     */
    public enum STATISTIC_COUNT_INFO {
        /** 连接摄像头次数 */
        CAMERA_CONNECT_COUNT("cameraConnectCount"),
        /** 下载社区视频 */
        COMMUNITY_DOWNLOAD_VIDEO("communityDownloadVideo"),
        /** 剪辑 */
        MAIN_FUNCTION_CUT("mainFunctionCut"),
        /** 数据叠加 */
        MAIN_FUNCTION_DATA_OVERLAY("mainFunctionDataOverlay"),
        /** 音乐叠加 */
        MAIN_FUNCTION_MUSIC_OVERLAY("mainFunctionMusicOverlay"),
        /** 分享到路况之前 */
        MAIN_FUNCTION_SHARE_ONROAD_BEFORE("mainFunctionShareOnroadBefore"),
        /** 在线时长，秒 */
        OTHER_ONLINE_TIME("otherOnlineTime");

        /**
         * This field is not final, and setStatisticName changes the enum constant itself, which is
         * shared across the whole process. Events built afterwards carry the new name, while
         * events already built keep the old one. Because stored counts are summed per name, a
         * renamed item collects into a separate row.
         */
        private String statisticName;

        STATISTIC_COUNT_INFO(String statisticName) {
            this.statisticName = statisticName;
        }

        public String getStatisticName() {
            return statisticName;
        }

        public void setStatisticName(String statisticName) {
            this.statisticName = statisticName;
        }
    }

    /**
     * 状态类统计项（设备设置）
     */
    public enum STATISTIC_STATUS_INFO {
        /** 录音 */
        DEV_RECORDING_SESSION("devRecordingSession"),
        /** 停车监控时长 */
        DEV_PARKING_MONITORING("devParkingMonitoring"),
        /** 拍摄模式 */
        DEV_PHOTOGRAPHY_MODE("devPhotographyMode"),
        /** 开机提示音 */
        DEV_BOOTPROMPT_TONE("devBootpromptTone"),
        /** 时间水印 */
        DEV_TIME_WATERMARK("devTimeWatermark"),
        /** 事件录像 */
        DEV_CAMERA_RELATED_VIDEO("devCameraRelatedVideo"),
        /** 事件录像时长 */
        DEV_CAMERA_RELATED_TIME("devCameraRelatedTime"),
        /** 修改摄像头wifi密码 */
        DEV_UPDATE_PASSWORD("devUpdatePassword");

        /**
         * final, so status names cannot be renamed the way count names can.
         */
        private final String statisticName;

        STATISTIC_STATUS_INFO(String statisticName) {
            this.statisticName = statisticName;
        }

        public String getStatisticName() {
            return statisticName;
        }
    }

    /** 拍摄模式的取值 */
    public enum STATUS_DISPLAY_MODE {
        /**
         * For example, BLUE_CINEMA is stored as "blueCinema".
         */
        FULL_SCREEN("fullScreen"),
        BLUE_CINEMA("blueCinema"),
        NOT_SUPPORT_SETTING("notSupportSetting");

        public final String value;

        STATUS_DISPLAY_MODE(String value) {
            this.value = value;
        }
    }

    /** 开关的取值 */
    public enum STATUS_ON_OFF {
        /**
         * StatisticService.getConfigValue maps camera switch values onto these two.
         */
        ON("on"),
        OFF("off");

        public final String value;

        STATUS_ON_OFF(String value) {
            this.value = value;
        }
    }

    /** 摄像头密码的取值 */
    public enum STATUS_CAMERA_PASSWORD {
        /**
         * The only value of this enum.
         */
        CHANGE("change");

        public final String value;

        STATUS_CAMERA_PASSWORD(String value) {
            this.value = value;
        }
    }
}
