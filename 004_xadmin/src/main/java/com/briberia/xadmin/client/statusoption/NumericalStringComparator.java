/*
 * Orders objects by their toString text, so runs of digits compare by numeric value and other
 * characters compare one by one, optionally ignoring case. Null objects or null strings sort
 * before everything, and two nulls are equal. compare walks both strings with separate indexes,
 * because skipped leading zeros can put the two strings at different positions. At each
 * digit-against-digit position it skips leading zeros and ranks the shorter run lower; only runs
 * of equal length are compared digit by digit. If the walk ends without finding a difference, the
 * string that ran out first ranks lower; if both ran out, the shorter original string does.
 */
package com.briberia.xadmin.client.statusoption;

import java.util.Comparator;

/**
 * This comparator can sort strings with numbers correctly.
 * For example, 
 * Given input string  "A", "1", "2", "3", "10", "hey", "hello",
 * This comparator should return    "1", "2", "3", "10", "A", "hello", "hey".
 * Note that this comparator is designed to handle ASCII text only.
 */
public class NumericalStringComparator<Type> implements Comparator<Type> {
    private final boolean ignoreCase;
    
    // The default constructor ignores case.
    public NumericalStringComparator() {
        ignoreCase = true;
    }
    
    public NumericalStringComparator(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public int compare(Type object1, Type object2) {
        final String string1 = object1 == null ? null : object1.toString();
        final String string2 = object2 == null ? null : object2.toString();
        
        if (string1 == null && string2 == null) {
            return 0;
        } else if (string1 == null) {
            return -1;
        } else if (string2 == null) {
            return 1;
        }
        
        int index1 = 0, index2 = 0;
        while (index1 < string1.length() && index2 < string2.length()) {
            char c1 = string1.charAt(index1);
            char c2 = string2.charAt(index2);
            // Digits are compared as numbers only when both strings have a digit at the current
            // position; a digit against a letter goes to the character branch, so "5" (0x35) sorts
            // before "A" (0x41).
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                // Strip all leading 0's of the two numbers.
                while (index1 < string1.length() && string1.charAt(index1) == '0') {
                    index1++;
                }
                while (index2 < string2.length() && string2.charAt(index2) == '0') {
                    index2++;
                }
                // "All zeros" here means zeros up to the end of the string, not just to the end of
                // the run: "00" against "0" breaks out here, and the final length check then ranks
                // "00" after "0".
                boolean containsOnlyZeroes1 = (index1 == string1.length());
                boolean containsOnlyZeroes2 = (index2 == string2.length());
                if (containsOnlyZeroes1 && containsOnlyZeroes2) {
                    break;
                } else if (containsOnlyZeroes1) {
                    return -1;
                } else if (containsOnlyZeroes2) {
                    return 1;
                }
                // Now neither position is a leading zero.
                // Find out the number of consecutive digits in each string.
                int numberOfDigits1 = 0, numberOfDigits2 = 0;
                // Counting starts at the first nonzero character, so zeros followed by a letter
                // count as 0 digits: "0a" against "5" gives 0 against 1 digit and returns -1.
                while (index1 + numberOfDigits1 < string1.length() &&
                        Character.isDigit(string1.charAt(index1 + numberOfDigits1))) {
                    numberOfDigits1++;
                }
                while (index2 + numberOfDigits2 < string2.length() &&
                        Character.isDigit(string2.charAt(index2 + numberOfDigits2))) {
                    numberOfDigits2++;
                }
                // Fewer significant digits means a smaller number: "3" against "10" compares 1
                // digit with 2 and returns -1.
                if (numberOfDigits1 < numberOfDigits2) {
                    return -1;
                } else if (numberOfDigits1 > numberOfDigits2) {
                    return 1;
                }
                // Same number of digits for the two numbers.  Compare every digit.
                for (int i = 0; i < numberOfDigits1; i++) {
                    c1 = string1.charAt(index1);
                    c2 = string2.charAt(index2);
                    int answer;
                    if (c1 == c2) {
                        answer = 0;
                    } else if (c1 < c2) {
                        answer = -1;
                    } else {
                        answer = 1;
                    }
                    if (answer != 0) {
                        return answer;
                    }
                    index1++;
                    index2++;
                }
            } else {
                c1 = string1.charAt(index1);
                c2 = string2.charAt(index2);
                // With ignoreCase, "hello" against "hey" reaches L against Y and returns -1;
                // without it, lowercase letters sort after all uppercase ones because their char
                // codes are higher.
                if (ignoreCase) {
                    // Need to convert to upper case to compare.
                    c1 = Character.toUpperCase(c1);
                    c2 = Character.toUpperCase(c2);
                }
                int answer;
                if (c1 == c2) {
                    answer = 0;
                } else if (c1 < c2) {
                    answer = -1;
                } else {
                    answer = 1;
                }
                if (answer != 0) {
                    return answer;
                }
                index1++;
                index2++;
            }
        }
        
        // Reached when one string ran out, or when both numbers were all zeros. If only one ended,
        // the other has leftover text and ranks higher, so "abc" against "ab" returns 1. If both
        // ended, their lengths can differ only through stripped leading zeros, so "05" against "5"
        // returns 1.
        boolean exceeded1 = (index1 == string1.length());
        boolean exceeded2 = (index2 == string2.length());
        if (exceeded1 && exceeded2) {
            if (string1.length() == string2.length()) {
                return 0;
            } else if (string1.length() < string2.length()) {
                return -1;
            } else {
                return 1;
            }
        } else if (exceeded1) {
            return -1;
        } else {
            return 1;
        }
    }
}
