package com.elderex.indoorlocation.implementation.util;

import android.text.TextUtils;

/**
 *
 * Class that holds common text formatting methods
 */
public class TextFormatter {

    /**
     * Capitalizes distinct words in the input string (the first letter of a word will be capitalized)
     * @param input String to capitalize
     * @return String with capitalized words
     */
    public static String capitalizeWords(String input) {
        // Check for empty input
        if (TextUtils.isEmpty(input))
            return input;
        // Only the first letter after whitespace is upper-cased, and the rest keeps its case:
        // "hello wORLD" gives "Hello WORLD". Leading non-letters keep the flag set, so "4g" gives
        // "4G". Null or empty input is returned unchanged.
        char[] arr = input.toCharArray();
        boolean capitalizeNext = true;
        String result = "";
        for (char c: arr) {
            //Check for capitalizeNext flag and if character is alphabetical - should be capitalized
            if (capitalizeNext && Character.isLetter(c)) {
                result += Character.toUpperCase(c);
                // Clear capitalize next
                capitalizeNext = false;
                continue;
            }
            else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            result += c;
        }
        return result;
    }
}
