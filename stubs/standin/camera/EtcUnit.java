/*
 * Part of the stand-in dash camera (see StandinCamera): the ETC toll unit (OBU) plugged into it.
 * It keeps the unit's identity and status, the card in it (balance in fen), the car it is issued
 * for (plate, car type), the tolls it paid (sample ones made at start, newest first) and the trades
 * that failed (oldest first), and answers the camera's ETC commands from them:
 *  - API_GetEtcObuInfo: {"macid","sn","version","hardver","sdkver"}
 *  - API_GetEtcObuStatus: {"bt_status","etc_status","remove_status","card_status","power_status"}
 *  - API_GetEtcTagInfo: {"tag"} (0 normal, 1 blacklisted, 2 frozen); API_GetEtcIssueStatus:
 *    {"issue_status"} (1 issued)
 *  - API_GetEtcCardInfo: {"card" (2 a card read, 0 none),"type" (2 stored value),"balance"}
 *  - API_GetEtcChangeInfo {"page":n}: {"data":[{"time","station","cardnum","cartype","cartag","cost"}]},
 *    the PAGE_SIZE tolls of page n (from 0); cartag is the plate with its first character as the
 *    4 hex digits of its GB2312 code, cost in yuan
 *  - API_GetEtcTradeErrorCode: {"trade_error_code":[{"date","code"}]}
 *  - API_GetEtcTradeErrorLog {"index":i}: failure i (from 1) as a log line, with the unit:
 *    {"totalErrorLog","obuType","obuMacId","obuSn","plateNo","errorLog"}
 *  - API_GetEtcSound: {"sound"}; API_SetEtcSound {"sound":"n"} keeps it and answers the same.
 * The numbers the app reads as text (tag, issue_status, card, type, balance, sound) go as text.
 * Without the unit (setAttached(false)) the camera refuses them all as unknown commands.
 */
package standin.camera;

import standin.Json;
import standin.camera.StandinCamera.CameraError;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class EtcUnit {
    static final int PAGE_SIZE = 20;

    private final String macId = "A4C1380E52F7";
    private final String sn = "4401220600012345";
    private final String cardNum = "44011902123456789012";
    private final String plate = "粤B12345";
    private final int carType = 1;
    private volatile boolean attached = true;
    private volatile int sound = 0;
    private volatile long balance = 52030;
    /** Tolls paid, newest first. */
    private final List<Map<String, Object>> trades = new CopyOnWriteArrayList<Map<String, Object>>();
    /** Failed trades, oldest first. */
    private final List<Map<String, Object>> failures = new CopyOnWriteArrayList<Map<String, Object>>();

    EtcUnit() {
        long now = System.currentTimeMillis();
        for (int i = 22; i >= 0; i--) {
            trade(now - (i + 1) * 86400000L, 4401001 + i, 500 + (i % 7) * 150);
        }
        fail(now - 3 * 86400000L, 0x12, 4401007);
        fail(now - 86400000L, 0x25, 4401015);
    }

    void setAttached(boolean attached) {
        this.attached = attached;
    }

    /** A toll paid at this time: the record joins the list and the card pays it. */
    synchronized void trade(long time, int station, long costFen) {
        trades.add(0, Json.obj("time", stamp(time), "station", station, "cardnum", cardNum, "cartype", carType,
                "cartag", gbTag(plate), "cost", costFen / 100.0));
        balance -= costFen;
    }

    /** A trade that failed with this code at this time and toll station. */
    void fail(long time, int code, int station) {
        failures.add(Json.obj("date", stamp(time), "code", code, "station", station));
    }

    void register(StandinCamera camera) {
        camera.registerJson("API_GetEtcObuInfo", (b, s) -> unit(Json.obj("macid", macId, "sn", sn,
                "version", "V2.1.7", "hardver", "H1.3", "sdkver", "S1.0.4")));
        camera.registerJson("API_GetEtcObuStatus", (b, s) -> unit(Json.obj("bt_status", 1, "etc_status", 0,
                "remove_status", 1, "card_status", 1, "power_status", 1)));
        camera.registerJson("API_GetEtcTagInfo", (b, s) -> unit(Json.obj("tag", "0")));
        camera.registerJson("API_GetEtcIssueStatus", (b, s) -> unit(Json.obj("issue_status", "1")));
        camera.registerJson("API_GetEtcCardInfo", (b, s) -> unit(Json.obj("card", "2", "type", "2",
                "balance", String.valueOf(balance))));
        camera.registerJson("API_GetEtcChangeInfo", (b, s) -> {
            int page = (int) Json.num(b, "page", 0);
            int from = Math.min(Math.max(page, 0) * PAGE_SIZE, trades.size());
            return unit(Json.obj("data", new ArrayList<Object>(trades.subList(from, Math.min(from + PAGE_SIZE, trades.size())))));
        });
        camera.registerJson("API_GetEtcTradeErrorCode", (b, s) -> {
            List<Object> codes = new ArrayList<Object>();
            for (Map<String, Object> f : failures) {
                codes.add(Json.obj("date", f.get("date"), "code", f.get("code")));
            }
            return unit(Json.obj("trade_error_code", codes));
        });
        camera.registerJson("API_GetEtcTradeErrorLog", (b, s) -> {
            int index = (int) Json.num(b, "index", 0);
            if (failures.isEmpty()) {
                return unit(Json.obj("totalErrorLog", 0));
            }
            if (index < 1 || index > failures.size()) {
                throw new CameraError(StandinCamera.ERR_BAD_PARAM, "index " + index);
            }
            Map<String, Object> f = failures.get(index - 1);
            return unit(Json.obj("totalErrorLog", failures.size(), "obuType", "BT-OBU", "obuMacId", macId, "obuSn", sn,
                    "plateNo", plate, "errorLog", f.get("date") + " station " + f.get("station") + " trade failed, code "
                            + String.format("0x%02X", ((Number) f.get("code")).intValue())));
        });
        camera.registerJson("API_GetEtcSound", (b, s) -> unit(Json.obj("sound", String.valueOf(sound))));
        camera.registerJson("API_SetEtcSound", (b, s) -> {
            need();
            try {
                sound = Integer.parseInt(Json.str(b, "sound"));
            } catch (NumberFormatException e) {
                throw new CameraError(StandinCamera.ERR_BAD_PARAM, "sound " + b.get("sound"));
            }
            return Json.obj("sound", String.valueOf(sound));
        });
    }

    /** The reply, when the unit is there. */
    private Map<String, Object> unit(Map<String, Object> reply) throws CameraError {
        need();
        return reply;
    }

    private void need() throws CameraError {
        if (!attached) {
            throw new CameraError(StandinCamera.ERR_UNSUPPORTED, "no ETC unit");
        }
    }

    private static String stamp(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /** "粤B12345" as the unit reports it: "D4C1B12345". */
    private static String gbTag(String plate) {
        byte[] gb = plate.substring(0, 1).getBytes(Charset.forName("GB2312"));
        return String.format("%02X%02X", gb[0] & 0xff, gb[1] & 0xff) + plate.substring(1);
    }
}
