package com.evrinor.android.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class HguidUtil {

    /**
     * Generate an hguid - an identifier built from the network mac address and the current time
     *
     * @param context the context to use to find the network mac address
     * @return string hguid
     */
    public static String getHguid(final Context context) {
        Random random = new Random();

        String macString = null;
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (null != manager) {
            WifiInfo info = manager.getConnectionInfo();
            if (null != info) {
                macString = info.getMacAddress();
            }
        }

        // A usable MAC has the 17-character "aa:bb:cc:dd:ee:ff" shape. The fallback pads random
        // digits to 12 characters and inserts dashes at the colon positions, so the slicing below
        // works on either.
        if ((macString == null) || (macString.length() < 17)) {
            // if we weren't able to get the mac, just make something up
            StringBuilder sb = new StringBuilder();
            sb.append(random.nextInt(99999999)).append(random.nextInt(99999999)).append(random.nextInt(99999999)).append("1234567890");
            sb.delete(12, sb.length());
            sb.insert(2, "-");
            sb.insert(5, "-");
            sb.insert(8, "-");
            sb.insert(11, "-");
            sb.insert(14, "-");
            macString = sb.toString().toLowerCase();
        }

        // strip ":"s from the mac
        StringBuilder sb = new StringBuilder();
        // Keeps the 12 characters between the separators.
        sb.append(macString.substring(0, 2)).append(macString.substring(3, 5)).append(macString.substring(6, 8)).append(macString.substring(9, 11)).append(macString.substring(12, 14)).append(macString.substring(15, 17));
        int insertPt = 11;
        long now = System.currentTimeMillis();

        // get the hex for the timestamp

        String hexStamp = StringUtil.toHexString(ByteBuffer.allocate(Long.SIZE / Byte.SIZE).order(ByteOrder.LITTLE_ENDIAN).putLong(now).array(), 6);

        // Inserting from index 11 downward interleaves the strings as t0 m0 t1 m1 … t11 m11, 24
        // characters in all. hexStamp needs at least 12 characters.
        while (insertPt >= 0) {
            sb.insert(insertPt, hexStamp.charAt(insertPt));
            --insertPt;
        }

        // randomize the second character with a hex character
        sb.setCharAt(1, Integer.toHexString(random.nextInt(16)).charAt(0));

        // avoid a leading "99"
        if (sb.toString().startsWith("99")) {
            sb.setCharAt(1, (char) (random.nextInt(9) + '0'));
        }

        // Lowercased because the MAC may arrive in uppercase.
        return sb.toString().toLowerCase();
    }
}
