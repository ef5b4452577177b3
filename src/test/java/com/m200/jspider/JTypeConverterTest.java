/*
 * Checks that shorts and ints written with JTypeConverter read back the same, low byte first.
 */
package com.m200.jspider;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests the little-endian conversions of JTypeConverter.
 */
public class JTypeConverterTest {

    @Test
    public void convertsLittleEndianBothWays()
    {
        byte[] buf = new byte[6];
        JTypeConverter.shortToBytes(buf, 0, (short)0x1234);
        JTypeConverter.intToBytes(buf, 2, 0x89ABCDEF);
        // 0x1234 is stored as 0x34 then 0x12.
        assertEquals(0x34, buf[0]);
        assertEquals(0x12, buf[1]);
        assertEquals(0x1234, JTypeConverter.bytesToShort(buf, 0));
        assertEquals(0x89ABCDEF, JTypeConverter.bytesToInt(buf, 2));
        // Two 0xFF bytes read as the signed short -1, while byteToShort treats the byte 200 as
        // unsigned.
        assertEquals(-1, JTypeConverter.bytesToShort(new byte[] { (byte)0xFF, (byte)0xFF }, 0));
        assertEquals(200, JTypeConverter.byteToShort((byte)200));
    }
}
