/*
 * Checks e-mail and mobile-number input with two precompiled patterns; null input is rejected.
 */
package com.dy.sso.util;

import java.util.regex.Pattern;

/**
 * Input checks of the sign-on screens.
 */
public class Tools {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * Eleven digits with "1" first and 3–9 second: "13000000000" matches, but "12000000000" does
     * not.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isValidEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    /** An 11-digit mobile number. */
    public static boolean isMobileNO(String s) {
        return s != null && MOBILE.matcher(s).matches();
    }
}
