/*
 * Checks a system name against host-name rules and reports the first rule it breaks as an
 * InvalidValue carrying a message for the user. The rules, in order, are: not null or empty, at
 * most 8 characters, no leading or trailing hyphen, and only ASCII letters, digits and hyphens.
 * isValidCharacter is public, and SystemHostnameKeyPressHandler uses it to filter typing with the
 * same character rule.
 */
package com.briberia.xadmin.client.util;

import com.briberia.xadmin.client.util.ui.InvalidValue;

public class SystemHostnameValidator {
    
    public static void validate(String system_name) throws InvalidValue {
        if (system_name == null || system_name.equals(""))
            throw new InvalidValue("The system name cannot be empty.");
        // Length is checked before characters, so a 9-character name that also holds bad
        // characters gets the length message.
        if (system_name.length() > 8)
            throw new InvalidValue("The system name is limited to 8 characters.");
        if (system_name.startsWith("-") || system_name.endsWith("-"))
            throw new InvalidValue("The system name cannot start or end with the '-' character.");
        char[] chars = system_name.toCharArray();
        // The loop stops at the first character outside the allowed set.
        for (char c : chars) {
            if (!isValidCharacter(c))
                throw new InvalidValue("The system name can only contain the following characters [A-Z a-z 0-9 -]");
        }
    }
    
    public static boolean isValidCharacter(char c) {
        return isAsciiDigit(c) || isAsciiLetter(c) || c == '-';
    }
    
    private static boolean isAsciiDigit(char c) {
        return c >= '0' && c <= '9';
    }
    
    private static boolean isAsciiLetter(char c) {
        // Letters are tested as explicit ASCII ranges, so accented or other non-ASCII letters are
        // rejected.
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
    }

}
