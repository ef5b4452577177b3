package com.m200.jspider;

/**
 * Convert different data type into byte array.<br>
 * Convert byte array into different data type.
 * Interaction SMP client with SMP Server implements with byte array.
 */
public final class JTypeConverter {


    /**
     * Convert byte to short
     * @param b byte
     * @return convert byte to short
     */
    public static short byteToShort(byte b) {
        short result;
        if (b < 0) {
            // Maps a signed byte to 0..255; for example -1 becomes 255.
            result=(short)(255 + b + 1);
        }
        else {
            result=b;
        }
        return result;
    }

    /**
     * Convert byte array to short
     * @param buf byte array
     * @param offset offset the start position in the array
     * @return convert byte array to short
     */
    public static short bytesToShort(byte[] buf, int offset) {
        // Little-endian: buf[offset] is the low byte. Example: 34 12 gives 0x1234. Values from
        // 0x8000 come out negative, e.g. FF FF gives -1.
        short result=((short) (byteToShort(buf[offset + 1]) << 8));
        return (short) (byteToShort(buf[offset]) + result);
    }

    /**
     * Writes low byte first, the order bytesToShort reads.
     */
    public static void shortToBytes(byte[] buf, int offset, short val) {
        buf[offset++] = (byte)val;
        buf[offset++] = (byte)(val >> 8);
    }

    public static int bytesToInt(byte[] buf, int offset) {

        // Little-endian over four bytes, built in a long and truncated to int; FF FF FF FF gives
        // -1.
        long result=byteToShort(buf[offset + 3]);
        result=(result<<8)+byteToShort(buf[offset + 2]);
        result=(result<<8)+byteToShort(buf[offset + 1]);
        result=(result<<8)+byteToShort(buf[offset]);
        return (int)result;
    }
    public static void intToBytes(byte[] buf, int offset, int val) {
        buf[offset++] = (byte)val;
        buf[offset++] = (byte)(val >> 8);
        buf[offset++] = (byte)(val >> 16);
        buf[offset  ] = (byte)(val >> 24);
    }
    public static byte[] intToBytes(int val)
    {
        byte[] buf=new byte[4];
        buf[0]= (byte)val;
        buf[1]= (byte)(val>>8);
        buf[2]= (byte)(val>>16);
        buf[3]= (byte)(val>>24);
        return buf;
    }
}
