/*
 * Static helpers that the protocol requests use to lay out fixed-width numbers; a float goes out
 * as its IEEE 754 bit pattern in four bytes.
 */
package com.gartalia.control.sdk;

/**
 * Conversions between numbers and the bytes of the wire protocol. Every conversion is big-endian:
 * the most significant byte comes first.
 */
public class DataTypesConvert {

    /**
     * The low length bytes of value, e.g. 0x0701 with length 2 gives {0x07, 0x01}.
     */
    public static byte[] changeIntToByte(int value, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i from the right takes bits 8i to 8i+7, and bits above length bytes are
            // dropped: 0x10203 with length 2 gives {0x02, 0x03}.
            data[length - 1 - i] = (byte) (value >> (8 * i));
        }
        return data;
    }

    /**
     * Reads bytes start through end, both inclusive, as an unsigned number.
     */
    public static int changeByteToInt(byte[] bytes, int start, int end) {
        int value = 0;
        for (int i = start; i <= end; i++) {
            // Masking with 0xFF stops a negative byte from sign-extending: {0xFF, 0x01} gives
            // 0xFF01 = 65281; with more than four bytes the first ones are shifted out.
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public static byte[] int2byte(int value) {
        return changeIntToByte(value, 4);
    }

    public static byte[] floatToByte(float value) {
        return int2byte(Float.floatToIntBits(value));
    }
}
