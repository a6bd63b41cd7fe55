/*
 * Maps BoughtRatePlan objects to rows of the boughtrateplan table and back, going through the
 * ContentResolver at CONTENT_URI rather than a database handle. toValues flattens a plan and its
 * nested SimRatePlan into columns, and query rebuilds objects from a cursor. The public methods
 * are thin wrappers that only pick a selection or a row id. CREATE_SQL, toValues and query all use
 * the same column-name constants, so renaming a column means changing all three together.
 */
package com.bririrex.app.sdk.bz.vod.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.vod.model.BoughtRatePlan;
import com.bririrex.app.sdk.provider.DbDao;
import com.bririrex.app.sdk.provider.VYDdpContract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * SIM卡已购套餐表 boughtrateplan 的读写，经 ContentResolver 访问 CONTENT_URI。套餐按SIM卡（iccid）存取
 */
public class BoughtRatePlanDao extends DbDao<BoughtRatePlan> {
    public static final String PATH = "BoughtRatePlan";
    /**
     * Built as the base content URI with "BoughtRatePlan" appended; every call in this class goes
     * through it, so the provider must route that path to this table.
     */
    public static final Uri CONTENT_URI = VYDdpContract.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String ICCID = "iccid";
    public static final String ORDER_ID = "order_id";
    public static final String BUY_DATE = "buy_date";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String RATE_PLAN_ID = "rate_plan_id";
    public static final String RATE_PLAN_NAME = "rate_plan_name";
    public static final String RATE_PLAN_TYPE = "rate_plan_type";
    public static final String RATE_PLAN_FLOW = "rate_plan_flow";
    public static final String RATE_PLAN_PRICE = "rate_plan_price";
    public static final String RATE_PLAN_DISCOUNT = "rate_plan_discount";

    /**
     * BIGINT columns hold the model's millisecond times. The flow column is VARCHAR so a
     * BigDecimal keeps its exact digits, while price and discount are stored as DOUBLE.
     */
    public static final String CREATE_SQL = "CREATE TABLE boughtrateplan ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ICCID + " VARCHAR,"
            + ORDER_ID + " VARCHAR,"
            + BUY_DATE + " BIGINT,"
            + START_DATE + " BIGINT,"
            + END_DATE + " BIGINT,"
            + RATE_PLAN_ID + " BIGINT,"
            + RATE_PLAN_NAME + " VARCHAR,"
            + RATE_PLAN_TYPE + " INTEGER,"
            + RATE_PLAN_FLOW + " VARCHAR,"
            + RATE_PLAN_PRICE + " DOUBLE,"
            + RATE_PLAN_DISCOUNT + " DOUBLE"
            + ")";

    public BoughtRatePlanDao(Context context) {
        super(context);
    }

    @Override
    public List<BoughtRatePlan> queryAll() {
        // A null selection with null arguments reads every row, ordered by start date like all
        // reads here.
        return query(null, null);
    }

    /**
     * 插入后id为新行的id
     */
    @Override
    public void insert(BoughtRatePlan m) {
        // The Uri returned by insert is ignored; the id is filled in afterwards by queryLastId, so
        // this call has to come first.
        mContext.getContentResolver().insert(CONTENT_URI, toValues(m));
        m.id = queryLastId(CONTENT_URI);
    }

    @Override
    public int update(BoughtRatePlan m) {
        // Matches on _ID, so a plan still holding the default id of -1 matches no row and 0 is
        // returned. Every column, iccid included, is overwritten with the object's current values.
        return mContext.getContentResolver().update(CONTENT_URI, toValues(m), BaseColumns._ID + "=?",
                new String[]{String.valueOf(m.id)});
    }

    public int deleteByIccid(String iccid) {
        // Deletes every plan stored for the card and returns the number of rows removed, or 0 if
        // there were none.
        return mContext.getContentResolver().delete(CONTENT_URI, ICCID + "=?", new String[]{iccid});
    }

    /**
     * simRatePlan is read without a null check, so it must not be null. A null ratePlanFlow
     * becomes SQL NULL; otherwise it is stored via toPlainString, so a BigDecimal of 1E+3 is
     * written as "1000".
     */
    private ContentValues toValues(BoughtRatePlan m) {
        ContentValues cv = new ContentValues();
        cv.put(ICCID, m.iccid);
        cv.put(ORDER_ID, m.orderId);
        cv.put(BUY_DATE, m.buyDate);
        cv.put(START_DATE, m.startDate);
        cv.put(END_DATE, m.endDate);
        cv.put(RATE_PLAN_ID, m.simRatePlan.id);
        cv.put(RATE_PLAN_NAME, m.simRatePlan.ratePlanName);
        cv.put(RATE_PLAN_TYPE, m.simRatePlan.ratePlanType);
        cv.put(RATE_PLAN_FLOW, m.simRatePlan.ratePlanFlow == null ? null : m.simRatePlan.ratePlanFlow.toPlainString());
        cv.put(RATE_PLAN_PRICE, m.simRatePlan.ratePlanPrice);
        cv.put(RATE_PLAN_DISCOUNT, m.simRatePlan.ratePlanDiscount);
        return cv;
    }

    private List<BoughtRatePlan> query(String selection, String[] selectionArgs) {
        List<BoughtRatePlan> list = new ArrayList<BoughtRatePlan>();
        // A null projection fetches all columns, and rows come back by start date ascending, so
        // the earliest-starting plan is first.
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, START_DATE + " ASC");
        // A null cursor leaves the list empty instead of failing.
        if (c != null) {
            while (c.moveToNext()) {
                // A new BoughtRatePlan already holds its own SimRatePlan, so the nested fields
                // below are set on that object.
                BoughtRatePlan m = new BoughtRatePlan();
                m.id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                m.iccid = c.getString(c.getColumnIndex(ICCID));
                m.orderId = c.getString(c.getColumnIndex(ORDER_ID));
                m.buyDate = c.getLong(c.getColumnIndex(BUY_DATE));
                m.startDate = c.getLong(c.getColumnIndex(START_DATE));
                m.endDate = c.getLong(c.getColumnIndex(END_DATE));
                m.simRatePlan.id = c.getLong(c.getColumnIndex(RATE_PLAN_ID));
                m.simRatePlan.ratePlanName = c.getString(c.getColumnIndex(RATE_PLAN_NAME));
                m.simRatePlan.ratePlanType = c.getInt(c.getColumnIndex(RATE_PLAN_TYPE));
                // A NULL flow column comes back as BigDecimal zero, so a plan saved with a null
                // flow is read back as 0, not null.
                m.simRatePlan.ratePlanFlow = new BigDecimal(c.isNull(c.getColumnIndex(RATE_PLAN_FLOW)) ? "0" : c.getString(c.getColumnIndex(RATE_PLAN_FLOW)));
                m.simRatePlan.ratePlanPrice = c.getDouble(c.getColumnIndex(RATE_PLAN_PRICE));
                m.simRatePlan.ratePlanDiscount = c.getDouble(c.getColumnIndex(RATE_PLAN_DISCOUNT));
                list.add(m);
            }
            c.close();
        }
        return list;
    }
}
