/*
 * Holds one user's point figures; AccountService fills them from the user/points reply, and
 * UserDao stores them in three columns.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import java.io.Serializable;

/**
 * 用户积分：总积分、本周积分与本周排名
 */
public class Points implements Serializable {
    private static final long serialVersionUID = 1L;

    public int totalPoints;
    public int curWeekPoints;
    /** 本周排名，从1开始 */
    public int curWeekSort;

    @Override
    public String toString() {
        return "Points [totalPoints=" + totalPoints + ", curWeekPoints=" + curWeekPoints + ", curWeekSort="
                + curWeekSort + "]";
    }
}
