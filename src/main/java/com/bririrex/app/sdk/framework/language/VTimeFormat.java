package com.bririrex.app.sdk.framework.language;

import com.bririrex.app.sdk.contast.DateFormateConstant;
import com.bririrex.app.sdk.sharedata.VParams;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * The app's date-time format. A format the user picked is kept across restarts (getUserFull);
 * without one, the current format follows the app language (setDefault after a language change).
 */
public class VTimeFormat {
    /** Setting key of the user's full format. */
    public static final String KEY_USER_FULL = "time_format_user_full_tagstring";

    private static String current;

    /** The format the user picked, or "" when none. */
    public static String getUserFull() {
        return (String) VParams.getParam(KEY_USER_FULL, "");
    }

    /** Keeps the user's format (empty clears it) and makes it current. */
    public static void setUserFull(String format) {
        VParams.putParam(KEY_USER_FULL, format == null ? "" : format);
        current = StringUtils.isEmpty(format) ? null : format;
    }

    /**
     * Makes format current without keeping it as the user's choice; an empty format means the
     * default of the current app language.
     */
    public static void setDefault(String format) {
        current = StringUtils.isEmpty(format) ? DateFormateConstant.getLocaleFull() : format;
    }

    /** The format in use: the current one, else the user's, else the language default. */
    public static String getCurrent() {
        if (!StringUtils.isEmpty(current)) {
            return current;
        }
        String user = getUserFull();
        return StringUtils.isEmpty(user) ? DateFormateConstant.getLocaleFull() : user;
    }
}
