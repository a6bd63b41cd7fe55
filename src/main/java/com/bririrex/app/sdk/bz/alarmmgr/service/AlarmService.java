package com.bririrex.app.sdk.bz.alarmmgr.service;

import android.content.Context;

import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.bz.alarmmgr.model.Alarm;
import com.bririrex.app.sdk.framework.AbsService;
import com.bririrex.app.sdk.framework.IMsgObserver;
import com.bririrex.app.sdk.utils.VLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 告警管理：记录当前存在的告警
 * <p>
 * An alarm id is its mode key times 256 plus a sub id: 1281 (327936..) for the camera's storage,
 * 1282 (328192..) for the phone's storage. Sub id 0 of each mode, 327936 and 328192, is the
 * "alarm state changed" message of that mode. Notifying an id with an Alarm of state 1 records
 * it, state 2 removes it; when the set changes the mode's state-changed message follows.
 */
public class AlarmService extends AbsService implements IMsgObserver {
    private static final String TAG = "AlarmService";
    /** 摄像头存储告警 */
    public static final int MODE_KEY_DEV_STORAGE = 1281;
    /** 手机存储告警 */
    public static final int MODE_KEY_APP_STORAGE = 1282;
    /** 手机存储空间达到阈值 */
    public static final int ALARM_APP_STORAGE_DOORSILL = 328193;

    /** 当前存在的告警：告警id -> 告警 */
    public Map<Integer, Alarm> alarmMap = new ConcurrentHashMap<Integer, Alarm>();

    public AlarmService(Context context) {
        super(context);
    }

    @Override
    public void preInit() {
    }

    @Override
    public void init() {
        // The phone storage check result decides the phone's storage alarm.
        AppLib.getInstance().phoneMgr.register(131331, this);
    }

    @Override
    public void initData() {
    }

    @Override
    public void destroy() {
        AppLib.getInstance().phoneMgr.unRegister(this);
        super.destroy();
    }

    @Override
    public boolean msgArrival(int msgId, Object obj) {
        if (msgId == 131331 && obj instanceof Boolean) {
            boolean spaceEnough = (Boolean) obj;
            boolean raised = alarmMap.containsKey(ALARM_APP_STORAGE_DOORSILL);
            if (!spaceEnough && !raised) {
                notifyMessage(ALARM_APP_STORAGE_DOORSILL, new Alarm(Alarm.STATE_RAISE));
            } else if (spaceEnough && raised) {
                notifyMessage(ALARM_APP_STORAGE_DOORSILL, new Alarm(Alarm.STATE_CLEAR));
            }
        }
        return false;
    }

    @Override
    public boolean notifyMessage(int msgId, Object obj) {
        boolean changed = false;
        if (obj instanceof Alarm && msgId % 256 != 0) {
            Alarm alarm = (Alarm) obj;
            if (alarm.state == Alarm.STATE_RAISE) {
                changed = alarmMap.put(msgId, alarm) == null;
            } else if (alarm.state == Alarm.STATE_CLEAR) {
                changed = alarmMap.remove(msgId) != null;
            }
        }
        boolean consumed = super.notifyMessage(msgId, obj);
        if (changed) {
            VLog.v(TAG, "alarm " + msgId + " -> " + obj + ", alarms = " + alarmMap.keySet());
            super.notifyMessage((msgId / 256) * 256, obj);
        }
        return consumed;
    }

    /**
     * 是否存在该模式下的告警，如1281摄像头存储告警
     */
    public boolean isContainWarnWithModeKey(int modeKey) {
        for (Integer id : alarmMap.keySet()) {
            if (id / 256 == modeKey) {
                return true;
            }
        }
        return false;
    }

    /**
     * 清除该模式下的全部告警
     */
    public void cleanWarnByModeKey(int modeKey) {
        boolean changed = false;
        for (Integer id : alarmMap.keySet()) {
            if (id / 256 == modeKey) {
                alarmMap.remove(id);
                changed = true;
            }
        }
        if (changed) {
            super.notifyMessage(modeKey * 256, new Alarm(Alarm.STATE_CLEAR));
        }
    }
}
