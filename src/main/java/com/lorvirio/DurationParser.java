/*
 * Evaluates an expression of duration terms joined by '+' and '-' into one number. Bare numbers
 * and terms ending in 'm' are taken as they are. Terms ending in 'h', 'min' or 's' are turned into
 * seconds and multiplied by speed / 1000. parseDuration splits the text and applies the signs,
 * parseSegment values a single term, and isNumber gates every numeric conversion.
 * Double.POSITIVE_INFINITY marks a term that could not be read.
 */
package com.lorvirio;

import android.text.TextUtils;

class DurationParser {
    /**
     * Trims, then deletes every run of space characters inside the text, so "1 h + 30 s" becomes
     * "1h+30s". Tabs and other whitespace stay.
     */
    static String removeSpaces(String s) {
        if (s != null) {
            s = s.trim();
            String[] parts = s.split(" +");
            StringBuilder buff = new StringBuilder();
            int count = parts.length;

            for(int i = 0; i < count; ++i) {
                buff.append(parts[i]);
            }

            return buff.toString();
        } else {
            return null;
        }
    }

    /**
     * The suffix is always the last character and the number is what comes before it. With speed
     * 500, "2min" ends in 'n', the text before "min" is "2", and the result is 2 * 60 * 500 / 1000
     * = 60. "1.5h" at speed 1000 gives 1.5 * 3600 = 5400.
     */
    private static double parseSegment(String segmentText, double speed) {
        double ret;
        if (isNumber(segmentText)) {
            ret = Double.parseDouble(segmentText) + 0.0;
        } else if (segmentText.isEmpty()) {
            ret = Double.POSITIVE_INFINITY;
        } else {
            String numberText = segmentText.substring(0, segmentText.length() - 1).trim();
            String unit = segmentText.substring(segmentText.length() - 1);
            byte unitIndex = -1;
            switch(unit.hashCode()) {
            case 109:
                if (unit.equals("m")) {
                    unitIndex = 1;
                }
                break;
            case 110:
                if (unit.equals("n")) {
                    unitIndex = 2;
                }
                break;
            case 115:
                if (unit.equals("s")) {
                    unitIndex = 3;
                }
                break;
            case 104:
                if (unit.equals("h")) {
                    unitIndex = 0;
                }
            }

            // Any other last character leaves unitIndex at -1, and the term fails.
            switch(unitIndex) {
            case 0:
                if (isNumber(numberText)) {
                    ret = Double.parseDouble(numberText) * 60.0D * 60.0D * speed / 1000.0D + 0.0D;
                } else {
                    ret = Double.POSITIVE_INFINITY;
                }
                break;
            case 1:
                if (isNumber(numberText)) {
                    ret = Double.parseDouble(numberText) + 0.0D;
                } else {
                    ret = Double.POSITIVE_INFINITY;
                }
                break;
            case 2:
                int minIndex = segmentText.indexOf("min");
                if (minIndex > 0) {
                    String minText = segmentText.substring(0, minIndex);
                    minText = removeSpaces(minText);
                    if (isNumber(minText)) {
                        ret = Double.parseDouble(minText) * 60.0D * speed / 1000.0D + 0.0D;
                    } else {
                        ret = Double.POSITIVE_INFINITY;
                    }
                } else {
                    ret = 0.0D;
                }
                break;
            case 3:
                if (isNumber(numberText)) {
                    ret = Double.parseDouble(numberText) * speed / 1000.0D + 0.0D;
                } else {
                    ret = Double.POSITIVE_INFINITY;
                }
                break;
            default:
                ret = Double.POSITIVE_INFINITY;
            }
        }

        return ret;
    }

    /**
     * Accepts only unsigned digits with an optional fraction: "3" and "2.5" pass, while "-1",
     * ".5", "1." and "1e3" fail, as do null and empty text.
     */
    static boolean isNumber(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        } else {
            String pattern = "^\\d+(\\.\\d+)?";
            return s.matches(pattern);
        }
    }

    // 解析由 '+' 和 '-' 连接的周期时间字符串; isUserInput 为 true 时格式错误返回 Double.POSITIVE_INFINITY
    static double parseDuration(String durationText, double speed, boolean isUserInput) {
        if (durationText == null) {
            return Double.POSITIVE_INFINITY;
        } else {
            durationText = removeSpaces(durationText);
            if (isUserInput && durationText.endsWith("+")) {
                return Double.POSITIVE_INFINITY;
            } else {
                double duration = 0.0D;
                // With speed 1000, "1h+30s-5s" gives 3600 + 30 - 5 = 3625. A "-" inside a
                // segment subtracts every part after the first.
                String[] segments = durationText.split("\\+");
                if (segments.length == 0 && isUserInput && durationText.matches("^\\++(\\++)?")) {
                    return Double.POSITIVE_INFINITY;
                } else {
                    for (String m : segments) {
                        m = m.trim();
                        if (m.equals("") && isUserInput) {
                            return Double.POSITIVE_INFINITY;
                        }

                        double value = parseSegment(m, speed);
                        // A term that reads cleanly is added whole; only a failing term is split
                        // on '-'. For "10-3", parseSegment sees the suffix '3' and fails, so the
                        // head "10" is added and "3" subtracted, giving 7.
                        if (value != Double.POSITIVE_INFINITY) {
                            duration += value;
                        } else {
                            int minusIndex = m.indexOf("-");
                            // When minusIndex is 0, the part before '-' is empty and only subtractions
                            // apply. When there is no '-', minusIndex is -1 and the whole segment is
                            // retried as one subtraction.
                            if (minusIndex > 0) {  // value = Double.POSITIVE_INFINITY 时
                                double headValue = parseSegment(m.substring(0, minusIndex).trim(), speed);
                                if (headValue != Double.POSITIVE_INFINITY) {
                                    duration += headValue;
                                }
                                else if (isUserInput) {
                                    return Double.POSITIVE_INFINITY;
                                }
                            }

                            // For "-5", subIndex is 1 and the duration drops by 5. With no '-',
                            // the whole term is retried as a subtraction and fails again, so user
                            // input returns infinity and other input ignores the term.
                            int subIndex = minusIndex + 1;
                            if (subIndex < m.length()) {
                                String[] subs = m.substring(subIndex).trim().split("-");
                                for (String s : subs) {
                                    s = s.trim();
                                    // Two '-' in a row, as in "10--3", leave an empty part: user
                                    // input fails, while other input ignores it and yields 7.
                                    if (s.equals("") && isUserInput) {
                                        return Double.POSITIVE_INFINITY;
                                    }

                                    value = parseSegment(s, speed);
                                    if (value != Double.POSITIVE_INFINITY) {
                                        duration -= value;
                                    }
                                    else if (isUserInput) {
                                        return Double.POSITIVE_INFINITY;
                                    }
                                }
                            } else if (isUserInput) {
                                return Double.POSITIVE_INFINITY;
                            }
                        }
                    }

                    // The total can be negative: "-5" returns -5. When isUserInput is false,
                    // unreadable terms add nothing, so "abc+10" returns 10.
                    return duration;
                }
            }
        }

    }
}
