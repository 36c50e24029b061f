package utils;

import java.util.ArrayList;

/**
 * Bit string helpers for the card records. A bit string is made of '0' and '1' characters, most
 * significant bit first.
 */
public class BitUtils {

    /**
     * Turns each hex digit of the dump into 4 bits and cuts the result into parts of the given
     * widths, in order. Bits past the last width are dropped. A dump too short for the widths, or a
     * digit that is not hex, throws.
     */
    public static ArrayList<String> parseHexString(String hex, int[] widths) {
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            int digit = Character.digit(hex.charAt(i), 16);
            if (digit < 0)
                throw new NumberFormatException("Not a hex digit: " + hex.charAt(i));
            bits.append(intToBits(digit, 4));
        }

        ArrayList<String> parts = new ArrayList<>();
        int index = 0;
        for (int width : widths) {
            parts.add(bits.substring(index, index + width));
            index += width;
        }
        return parts;
    }

    /**
     * Gives exactly width bits: the low bits of the value in two's complement, so -1 with width 4
     * gives "1111".
     */
    public static String intToBits(int value, int width) {
        StringBuilder bits = new StringBuilder();
        for (int i = width - 1; i >= 0; i--) {
            bits.append(i < 32 && ((value >>> i) & 1) == 1 ? '1' : '0');
        }
        return bits.toString();
    }

    /**
     * Reads the bits as an unsigned number and keeps its low 32 bits, like an (int) cast.
     */
    public static int bitsToInt(String bits) {
        return (int) bitsToLong(bits);
    }

    /**
     * Keeps the low 16 bits, like a (short) cast: "1000000000000000" gives -32768.
     */
    public static short bitsToShort(String bits) {
        return (short) bitsToLong(bits);
    }

    /**
     * Keeps the low 8 bits, like a (byte) cast.
     */
    public static byte bitsToByte(String bits) {
        return (byte) bitsToLong(bits);
    }

    private static long bitsToLong(String bits) {
        long value = 0;
        for (int i = 0; i < bits.length(); i++) {
            char c = bits.charAt(i);
            if (c != '0' && c != '1')
                throw new NumberFormatException("Not a bit: " + c);
            value = (value << 1) | (c - '0');
        }
        return value;
    }

    /**
     * One hex digit for up to 4 bits. A shorter tail is taken as the high bits of its digit, the
     * missing low bits being zeros, so "10" gives "8", as parseHexString would read it back.
     */
    public static String bitToHex(String bits) {
        StringBuilder padded = new StringBuilder(bits);
        while (padded.length() < 4)
            padded.append('0');
        return Integer.toHexString(bitsToInt(padded.toString()));
    }

    /**
     * Each 4-bit group becomes one upper-case hex digit, a shorter tail as in bitToHex.
     */
    public static String bitsToHex(String bits) {
        StringBuilder result = new StringBuilder();
        int index = 0;
        while (index < bits.length()) {
            result.append(bitToHex(bits.substring(index, Math.min(index + 4, bits.length()))).toUpperCase());
            index += 4;
        }
        return result.toString();
    }

    /**
     * Two hex digits per byte, either case. An odd length or a non-hex digit throws.
     */
    public static byte[] hexToByteArray(String hex) {
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("Odd hex length: " + hex.length());

        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new NumberFormatException("Not a hex string: " + hex);
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }

    /**
     * Upper case, two digits per byte, no separators. Null gives null.
     */
    public static String byteArraytoHexString(byte[] data) {
        if (data == null)
            return null;

        StringBuilder result = new StringBuilder();
        for (byte b : data)
            result.append(String.format("%02X", b & 0xFF));
        return result.toString();
    }
}
