package com.zalmevik.higame.sdk.utils;

import java.util.Calendar;

/**
 * Checks of the real-name form: a Chinese name and an 18-character PRC ID number.
 */
public class StringUtil {

    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CODES = "10X98765432";

    /**
     * Two or more Chinese characters; a middle dot may join parts, as in "阿依古丽·买买提".
     */
    public static boolean verifyName(String name) {
        return name != null && name.matches("[\\u4e00-\\u9fa5]+(·[\\u4e00-\\u9fa5]+)*")
                && name.replace("·", "").length() >= 2;
    }

    /**
     * 17 digits whose 7th to 14th form a past birth date (yyyyMMdd), then the ISO 7064 MOD 11-2
     * check character (0-9 or X/x).
     */
    public static boolean verifyId(String id) {
        if (id == null || !id.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        if (ID_CHECK_CODES.charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) {
            return false;
        }
        int year = Integer.parseInt(id.substring(6, 10));
        int month = Integer.parseInt(id.substring(10, 12));
        int day = Integer.parseInt(id.substring(12, 14));
        Calendar birth = Calendar.getInstance();
        birth.clear();
        birth.setLenient(false);
        birth.set(year, month - 1, day);
        try {
            return year >= 1900 && !birth.getTime().after(Calendar.getInstance().getTime());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
