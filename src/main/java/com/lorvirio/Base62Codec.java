package com.lorvirio;

import java.util.ArrayList;
import java.util.List;

class Base62Codec {
    private static final String[] ALPHABET = new String[]{"U", "6", "r", "i", "b", "O", "V", "7", "/", "n", "1", "E", "F", "M", "q",
            "o", "p", "9", "z", "K", "h", "J", "C", "D", "t", "d", "m", "e", "3", "L", "j", "a", "k",
            "8", "G", "c", "+", "P", "f", "0", "X", "R", "g", "4", "Z", "y", "v", "H", "N", "u", "w",
            "B", "S", "x", "W", "2", "A", "5", "T", "Q", "s", "Y"};


    /**
     * Encode long.
     *
     * @param decimal the decimal
     * @param random  whether a random offset is used and written as the first character
     * @param padding unused
     * @return the encoded string
     */
    static String encode(long decimal, boolean random, int padding) {
        // The offset rotates every digit lookup. When random is set, the offset is written as the
        // leading character so decode can recover it.
        int offset = random ? (int)(Math.random() * ALPHABET.length) : 0;

        StringBuilder encoded = new StringBuilder(); //生成编码

        // Digits come out least significant first and are prepended. The do-while makes 0 encode
        // to one character.
        do {
            int reminder = (int)(decimal % ALPHABET.length);
            encoded.insert(0, ALPHABET[wrapAdd(reminder, offset, ALPHABET.length)]);
            decimal /= ALPHABET.length;
        } while (decimal > 0);

        return (random ? ALPHABET[offset] : "") + encoded.toString();
    }

    /**
     * Decode long.
     *
     * @param base62      the base62
     * @param random      whether the first character holds the offset
     * @param defaultBase the offset used when random is false
     * @return the long
     */
    static long decode(String base62, boolean random, int defaultBase) {
        // When random is false, defaultBase must equal the offset used to encode, which is 0 for
        // encode(..., false, ...).
        int offset = random ? indexOfChar("" + base62.charAt(0)) : defaultBase;
        List<Integer> indexes = new ArrayList<>();

        for (int i = random ? 1 : 0; i < base62.length(); ++i) {
            int index = indexOfChar("" + base62.charAt(i));

            // Inserting at the front reverses the order, so the power loop sees the least
            // significant digit first.
            indexes.add(0, wrapSubtract(index, offset, ALPHABET.length));
        }

        long decoded = 0;
        int pos = 0;

        for (Integer index : indexes)
            decoded += (long)(index * Math.pow(ALPHABET.length, pos++));
        return decoded;
    }

    private static int indexOfChar(String character) {
        for (int index = 0; index < ALPHABET.length; ++index) {
            if (ALPHABET[index].equals(character))
                return index;
        }

        // -1 means the character is not in the alphabet.
        return -1;
    }

    private static int wrapAdd(int x, int y, int mod) {
        int result = x + y;

        return result >= mod ? result - mod : result;
    }

    private static int wrapSubtract(int x, int y, int mod) {
        int result = x - y;

        return result < 0 ? result + mod : result;
    }
}
