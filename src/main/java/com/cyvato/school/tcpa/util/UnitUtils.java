/*
 * Static formatting and parsing helpers for timestamps and byte sizes.
 */
package com.cyvato.school.tcpa.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class UnitUtils {

    private static String tag = "UnitUtils";

    public static String convertTime(long milliseconds) {
        Date date = new Date(milliseconds);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm",
                                                    Locale.TAIWAN);
        return sdf.format(date);
    }

    public static String getTimeNow() {
        SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd-HH-mm-ss",
            Locale.TAIWAN);
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Divides by 1024 while the quotient stays above 1, up to GB, then truncates: Bytes and KB get
     * no decimals, MB and GB two. Examples: 1536 gives "1 KB"; exactly 1024 gives "1024 Bytes"
     * because 1.0 is not above 1; 5242880 gives "5.00 MB".
     */
    public static String convertUnit(long sourceSize) {
        double diskSize = sourceSize;
        String[] unit = {"Bytes", "KB", "MB", "GB"};
        int i = 0;
        String tmp;

        for (i = 0; i < unit.length - 1; i++) {
            if (diskSize / 1024.0 > 1.0) {
                diskSize = diskSize / 1024.0;
            } else {
                break;
            }
        }

        BigDecimal abig = new BigDecimal(diskSize);

        if (i > 1) {
            tmp = String.valueOf(abig.setScale(2, BigDecimal.ROUND_DOWN));
            tmp = tmp + " " + unit[i];
        } else {
            tmp = String.valueOf(abig.setScale(0, BigDecimal.ROUND_DOWN));
            tmp = tmp + " " + unit[i];
        }
        return tmp;
    }

    /**
     * The pattern allows zero digits, so an empty string counts as numeric.
     */
    public static boolean isNumeric(String inputString) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(inputString).matches();
    }

    /**
     * Returns the text after the last dash, or the whole string when there is none.
     */
    public static String convertString(String allsize) {
        String aString = allsize;
        int index = aString.lastIndexOf("-");
        aString = aString.substring(index + 1, aString.length());
        return aString;
    }

    /**
     * Parses a whole-gigabyte string such as "2GB" into 2147483648 bytes. Other suffixes give 0,
     * and a string with no "G" throws because the index is -1.
     */
    public static long convertUnit(String allsize) {
        String aString = allsize;
        long ad = 0;
        int index = aString.lastIndexOf("G");
        if (aString.substring(index, aString.length()).equals("GB")) {
            ad = 1024 * 1024 * 1024 * Long.parseLong(aString.substring(0,
                                                                       index));
        }
        return ad;
    }
}
