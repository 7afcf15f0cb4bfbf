package de.eltavik.App.ZAARC.RemoteDownload.Helpers;

import java.util.Formatter;

/**
 * Helper class for byte operations.
 *
 */
public class ByteHelper {

    /**
     * Returns the hexadecimal string representation of bytes.
     *
     * @param buffer - the byte array to be encoded to a hexadecimal string
     * @return the hexadecimal string representation of bytes
     */
    public static String hexEncode(byte[] buffer) {
        return buffer != null ?
                hexEncode(buffer, 0, buffer.length) : "";
    }

    /**
     * Returns the hexadecimal string representation of bytes.
     *
     * @param buffer - the byte array to be encoded to a hexadecimal string
     * @param offset - the position in the array where the encoding is started
     * @param len - the position in the array where the encoding is stopped (exclusive)
     * @return the hexadecimal string representation of bytes
     */
    public static String hexEncode(byte[] buffer, int offset, int len) {
        String string = "";

        if (buffer != null) {
            StringBuilder sb = new StringBuilder(len * 3);
            Appendable appendable = hexEncode(buffer, offset, len, sb);
            string = appendable.toString();
        }

        return string;
    }

    /**
     * Returns the hexadecimal string representation of bytes.
     *
     * @param buffer - the byte array to be encoded to a hexadecimal string
     * @param offset - the position in the array where the encoding is started
     * @param len - the position in the array where the encoding is stopped (exclusive)
     * @param appendable - an Appendable where the resulting string is appended
     * @return the Appendable representation of the hexadecimal string representation of bytes
     */
    private static Appendable hexEncode(byte[] buffer, int offset, int len, Appendable appendable) {
        Formatter formatter = new Formatter(appendable);

        for (int i = offset; i < len; i++) {
            formatter.format("%02X ", buffer[i]);
        }

        formatter.close();

        return appendable;
    }

    /**
     * Returns the hexadecimal string representation of a value.
     *
     * @param value - a value as an int
     * @return the hexadecimal string representation of the value
     */
    public static String hexEncode(int value) {
        StringBuilder sb = new StringBuilder(2);
        Formatter formatter = new Formatter(sb);
        formatter.format("%02X", value);
        formatter.close();

        return sb.toString();
    }

    /**
     * Returns a unsigned int representation of the signed byte.
     *
     * @param value - the byte representation of an signed byte
     * @return unsigned int representation of the signed byte
     */
    public static final int toInt(byte value) {
        return value & 0xff;
    }

    /**
     * Returns an array of unsigned int representation of the signed byte array.
     *
     * @param value - the signed byte array
     * @return an unsigned array of int
     */
    public static final int[] toIntArray(byte[] value) {
        int bufferLength = value.length;
        int[] buffer = new int[bufferLength];

        for (int i = 0; i < bufferLength; i++) {
            buffer[i] = toInt(value[i]);
        }

        return buffer;
    }

    /**
     * Returns the boolean value of a byte value.
     *
     * @param value - the byte value to test
     * @return the boolean value of the byte
     */
    public static final boolean toBoolean(byte value) {
        return value != 0;
    }
}
