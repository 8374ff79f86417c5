/*
 * Compares the ASCII bytes of a string with the start or the end of a byte array, and returns
 * false when the array is shorter than the encoded string.
 */
package com.zalvivan.android.hs2btlib.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ByteArrayHelper {
    public static boolean startsWithSequence(final byte[] data, final String sequence) {
        return _hasSequenceAt(data, 0, sequence);
    }

    public static boolean endsWithSequence(final byte[] data, final String sequence) {
        // For a short array the offset is negative, but the length check in _hasSequenceAt fails
        // before copyOfRange is reached.
        return _hasSequenceAt(data, data.length - sequence.length(), sequence);
    }

    private static boolean _hasSequenceAt(final byte[] data, final int offset, final String sequence) {
        // Characters outside ASCII encode as '?' by the charset's standard replacement.
        final byte[] bytes = sequence.getBytes(StandardCharsets.US_ASCII);
        return data.length >= bytes.length && Arrays.equals(Arrays.copyOfRange(data, offset, offset + bytes.length), bytes);
    }
}
