/*
 * Joins the device's supported ABI names from Build.SUPPORTED_ABIS into one builder, with a comma
 * after each name, so a non-empty result ends with a trailing comma.
 */
package com.lorvirio;

import android.os.Build;

final class AbiUtil {

    /**
     * 获取支持的ABI类型
     *
     * @return 返回支持的所有ABI类型,每个ABI后跟一个",".
     */
    static StringBuilder joinSupportedAbis() {
        final String[] supportedAbis = getSupportedAbis();
        final StringBuilder abis = new StringBuilder();
        // A null array yields an empty builder.
        if (supportedAbis != null) {
            for (String abi : supportedAbis) {
                abis.append(abi).append(',');
            }
        }
        return abis;
    }

    private static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }
}
