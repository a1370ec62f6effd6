/*
 * Formats byte counts, elapsed times, hex strings and a short hash tag for display or requests,
 * and checks or parses user-typed email addresses and numbers. Each method is static, keeps no
 * state and stands alone, except that generateBzSanity and the String overload of toHexString both
 * pass their bytes to the byte-array toHexString.
 */
package com.evrinor.android.utils;

import android.content.Context;
import android.util.Log;

import com.evrinor.android.R;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.regex.Pattern;

public class StringUtil {
    private static final String TAG = "BzStringFormat";

    /**
     * The unit is picked by whole-unit thresholds of 1024. Only gigabytes keep two decimals.
     * Smaller sizes are truncated to a whole number, so 1,572,864 bytes gives mb = 1 and shows 1
     * with the megabyte unit, while 1,610,612,736 bytes shows 1.5 with the gigabyte unit.
     */
    public static String formatFileSize(Context ctx, long fileSizeInBytes) {
        long bytes = fileSizeInBytes;
        long gigs = bytes / 1073741824;
        long mb = bytes / 1048576;
        long kb = bytes / 1024;

        String unit;

        if (gigs > 0) {
            return roundTwoDecimals(bytes / 1073741824.0) + " " + ctx.getString(R.string.units_gigabytes);
        } else if (mb > 0) {
            bytes = mb;
            unit = ctx.getString(R.string.units_megabytes);
        } else if (kb > 0) {
            bytes = kb;
            unit = ctx.getString(R.string.units_kilobytes);
        } else {
            unit = ctx.getString(R.string.units_bytes);
        }

        // Uses the default locale's grouping, so a large byte count below 1 KB or a large MB count
        // may gain separators.
        NumberFormat formatNumber = NumberFormat.getInstance();
        return formatNumber.format(bytes) + " " + unit;
    }

    public static String roundTwoDecimals(double d) {
        // The "#" pattern drops trailing zeros, so 2.0 prints "2" and 1.50 prints "1.5".
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return twoDForm.format(d);
    }

    public static String getFormattedDateWithRelativeTimeStamp(Context context, long timestamp) {
        long current = System.currentTimeMillis();
        // The difference is in whole seconds; a timestamp in the future gives a negative value and
        // so an empty string.
        long difference = (current - timestamp) / 1000;

        // Zero is checked before any elapsed-time branch, so it always yields the initial-backup
        // text.
        if (timestamp == 0) {
            return context.getString(R.string.initial_backup);
        } else if (difference < 1) {
            return "";
        } else if (difference < 60) {
            return context.getString(R.string.less_than_a_minute_ago);
        } else if (difference < 60 * 60) {
            long minutes =  difference / 60;
            if (minutes == 1) {
                return context.getString(R.string.one_minute_ago);
            } else {
                return String.format(context.getString(R.string.multiple_minutes_ago), minutes);
            }
        } else if (difference < 60 * 60 * 24) {
            // Example: 7,200 seconds gives 2 hours, formatted into the multiple-hours string.
            long hours = difference / 60 / 60;
            if (hours == 1) {
                return context.getString(R.string.one_hour_ago);
            } else {
                return String.format(context.getString(R.string.multiple_hours_ago), hours);
            }
        } else if (difference < 60 * 60 * 24 * 7) {
            long days = difference / 60 / 60 / 24;
            if (days == 1) {
                return context.getString(R.string.yesterday);
            } else if (days == 7) {
                return context.getString(R.string.last_week);
            } else {
                return String.format(context.getString(R.string.multiple_days_ago), days);
            }
        } else {
            // Reached at 7 days or more; 8 days gives weeks = 1 and the last-week text.
            long weeks = difference / 60 / 60 / 24 / 7;
            if (weeks == 1) {
                return context.getString(R.string.last_week);
            } else {
                return String.format(context.getString(R.string.multiple_weeks_ago), weeks);
            }
        }
    }

    public static String toHexString(String value) {
        // getBytes() uses the platform default charset; every byte is written, so "é" gives "c3a9".
        byte[] bytes = value.getBytes();
        return toHexString(bytes, bytes.length);
    }

    /**
     * Only the first bufLength bytes are written, two lowercase hex digits each. A bufLength
     * larger than the array throws inside the loop; the error is logged and the digits built so
     * far are returned.
     */
    public static String toHexString(byte[] b, int bufLength) {
        if (b == null || b.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder(b.length);
        try {
            for (int i = 0; i < bufLength; i++) {
                // A byte below 16 has an empty high nibble, and Integer.toHexString would give one
                // digit, so a zero is added first: 0x0A becomes "0a".
                if ((b[i] & 0xF0) == 0x00) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(b[i] & 0xFF));
            }
        } catch (Exception ex) {
            Log.w(StringUtil.TAG, "Failed to hex string " + Arrays.toString(b), ex);
        }

        return sb.toString();
    }

    /**
     * Returns null for null input, and an empty string if hashing fails.
     */
    public static String generateBzSanity(String value) {
        if (value == null) {
            return null;
        }

        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            for (byte byteValue : value.getBytes()) {
                digest.update(byteValue);
            }
            hash = toHexString(digest.digest(), digest.digest().length);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to generate bzsanity.", ex);
        }

        StringBuilder sb = new StringBuilder();
        // A SHA-1 digest gives 40 hex characters, so the tag is the four characters at indexes 1,
        // 3, 5 and 7.
        if (hash != null && hash.length() > 7) {
            sb.append(hash.charAt(1));
            sb.append(hash.charAt(3));
            sb.append(hash.charAt(5));
            sb.append(hash.charAt(7));
        }

        return sb.toString();
    }

    public static boolean isEmail(String email) {
        if (email == null || email.isEmpty()) {
           return false;
        }

        // The top-level label must be 2 to 9 letters; case-insensitive matching lets upper or
        // lower case pass, and the input is trimmed first.
        String regex = "^[\\w\\+\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,9}$";

        return Pattern.compile(regex,Pattern.CASE_INSENSITIVE)
                .matcher(email.trim())
                .matches();
    }

    /**
     * Commas are stripped, so "1,234" gives 1234. Null, empty or non-numeric input yields 0
     * instead of an exception.
     */
    public static long parseLong(String numberStr) {
        long result = 0;
        try {
           if (!numberStr.isEmpty()) {
               if (numberStr.contains(",")) {
                  numberStr = numberStr.replace(",", "");
               }
               result = Long.parseLong(numberStr);
           }
        } catch (Exception x){ // empty block
        }

        return result;
    }
}
