package com.calsalix.vola.util;

import java.util.Locale;

public class StringUtil {

    /**
     * A byte count as a short readable size: 512 gives "512 B", 1536 gives "1.5 KB".
     */
    public static String getFileSizeStr(int size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;

        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }

        if (unit == 0) {
            return size + " B";
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
