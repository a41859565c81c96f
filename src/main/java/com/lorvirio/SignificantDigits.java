/*
 * Returns the leading significant digits of a double as a digit string, truncated rather than
 * rounded, leaving out the sign, the decimal point and the exponent.
 */
package com.lorvirio;

import android.text.TextUtils;

/** 截取有效数字 */
class SignificantDigits {
    static String formatSignificant(double data, int significantDigit) {
        String returnValue = "";

        String str = data + "";
        int size = str.length();

        for (int i = 0; i < size; i++) {
            String ch = str.charAt(i) + "";

            // 数据可能是科学计数法，跳过符号、0、小数点和指数符号
            if (TextUtils.isEmpty(ch) || ch.equals("+") || ch.equals("-") || ch.equals("0") || ch.equals(".") || ch.equals("E") || ch.equals("e")) {
                continue;
            }
            // 找到第一个不是0的位置作为开始
            // The exponent is cut off, so that only the mantissa's digits count.
            String digits = str.substring(i).split("[Ee]")[0];// 截取开始的数字

            int digitCount = digits.length();
            returnValue = "";
            for (int k = 0, j = 0; k < digitCount; k++) {
                String digit = digits.charAt(k) + "";
                if (TextUtils.isEmpty(digit) || digit.equals(".") || digit.equals("E") || digit.equals("e") || digit.equals("-")) {
                    continue;
                }
                // Zeros after the first non-zero digit count, so 12.0 with 3 digits gives "120"; a
                // significantDigit of 0 or less gives "".
                if (j >= significantDigit) {
                    return returnValue;
                }
                returnValue += digit;// 将有效数字加起来
                j++;
            }
            return returnValue;
        }
        // Reached when every character is skipped, as for 0.0, so the result is "".
        return returnValue;
    }
}
