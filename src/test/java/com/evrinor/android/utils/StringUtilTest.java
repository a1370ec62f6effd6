package com.evrinor.android.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StringUtilTest {
    @Test
    public void hexOfANameCoversAllItsBytes() {
        // search and file_info name the drive so; "Jörg's PC" is 10 bytes in 9 characters
        assertEquals("4ac3b672672773205043", StringUtil.toHexString("Jörg's PC"));
    }
}
