/*
 * Character-class checks for form input: most methods walk the text one character at a time, match
 * each character against a small regex and set flags that decide the result, while email checking
 * uses the platform's EMAIL_ADDRESS pattern. Empty text passes isCharacterOnly, isNumberandPeriod,
 * isNumberOnly and isUsername_Valid, but fails the length, email and password checks.
 */
package com.example.mew.base;

import android.util.Patterns;

import java.util.regex.Pattern;

public class AppUtility {
    /**
     * Fails on any digit, plus sign or underscore; letters, spaces and other symbols pass, so "ab
     * c" is true and "a1" false.
     */
    public static boolean isCharacterOnly(String text) {
        char[] chars = text.toCharArray();
        boolean is_num = false;
        boolean is_plus = false;
        boolean is_underscore = false;
        for (char c : chars) {
            if (Pattern.compile("^[0-9]+$").matcher(String.valueOf(c)).matches()) {
                is_num = true;
                continue;
            }
            if (Pattern.compile("^\\+$").matcher(String.valueOf(c)).matches()) {
                is_plus = true;
                continue;
            }
            if (Pattern.compile("_").matcher(String.valueOf(c)).matches()) {
                is_underscore = true;
            }
        }
        return !is_num && !is_underscore && !is_plus;
    }

    /**
     * Only lowercase letters and underscores fail, so "3.5" passes, but so do "3A" and "3,5".
     */
    public static boolean isNumberandPeriod(String text) {
        char[] chars = text.toCharArray();
        boolean is_character = false;
        boolean is_underscore = false;
        for (char c : chars) {
            if (Pattern.compile("^[a-z]+$").matcher(String.valueOf(c)).matches()) {
                is_character = true;
                continue;
            }
            if (Pattern.compile("_").matcher(String.valueOf(c)).matches()) {
                is_underscore = true;
            }
        }
        return !is_character && !is_underscore;
    }

    public static boolean isNumberOnly(String text) {
        char[] chars = text.toCharArray();
        boolean is_character = false;
        boolean is_symbol = false;
        boolean is_underscore = false;
        for (char c : chars) {
            if (Pattern.compile("^[a-z]+$").matcher(String.valueOf(c)).matches()) {
                is_character = true;
                continue;
            }
            // \W matches any character outside letters, digits and underscore, so a period or
            // space makes the text fail; uppercase letters still pass, since only a to z is
            // checked.
            if (Pattern.compile("^\\W+$").matcher(String.valueOf(c)).matches()) {
                is_symbol = true;
                continue;
            }
            if (Pattern.compile("_").matcher(String.valueOf(c)).matches()) {
                is_underscore = true;
            }
        }
        return !is_character && !is_symbol && !is_underscore;
    }

    public static boolean isUsername_Valid(String text) {
        char[] chars = text.toCharArray();
        boolean is_symbol = false;
        for (char c : chars) {
            // ASCII letters, digits and underscores are allowed; any other character, including a
            // space, makes the result false.
            if (Pattern.compile("^\\W+$").matcher(String.valueOf(c)).matches()) {
                is_symbol = true;
            }
        }
        return !is_symbol;
    }

    public static boolean islength_eight(String text) {
        char[] chars = text.toCharArray();
        boolean length_eight = false;
        for (char c : chars) {
            // The whole length is tested on every pass, so the result is just length of at least
            // eight; empty text gives false.
            if (chars.length > 7) {
                length_eight = true;
            }
        }
        return length_eight;
    }

    public static boolean isEmailValid(String email) {
        if (email.isEmpty())
            return false;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            return false;
        return true;
    }

    /**
     * Needs eight or more characters with at least one uppercase A to Z and one digit: "Passw0rd"
     * passes, while "password1" fails for want of a capital.
     */
    public static boolean isPasswordValid(String password) {
        char[] chars = password.toCharArray();
        boolean length_eight = false;
        boolean is_number = false;
        boolean is_uppercase = false;

        for (char c : chars) {
            if (chars.length > 7)
                length_eight = true;
            if (Pattern.compile("^[A-Z]+$").matcher(String.valueOf(c)).matches())
                is_uppercase = true;
            if (Pattern.compile("^[0-9]+$").matcher(String.valueOf(c)).matches())
                is_number = true;
        }
        return is_uppercase && is_number && length_eight;
    }
}
