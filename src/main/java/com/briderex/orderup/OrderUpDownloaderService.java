/*
 * Supplies the expansion-file downloader base class with what it asks for through overrides: the
 * Base64 licensing public key, the salt byte array and the alarm receiver's class name. The key is
 * picked on each call from the static flag OrderUpActivity.mJoymoaBuild, so that flag must be set
 * before the service asks for it.
 */
package com.briderex.orderup;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class OrderUpDownloaderService extends DownloaderService {
    public static final String BASE64_PUBLIC_KEY = "BASE64_PUBLIC_KEY_PLACEHOLDER";
    public static final String BASE64_PUBLIC_KEY_JOYMOA_JP = "BASE64_PUBLIC_KEY_JOYMOA_JP_PLACEHOLDER";
    public static final String BASE64_PUBLIC_KEY_JOYMOA_KR = "BASE64_PUBLIC_KEY_JOYMOA_KR_PLACEHOLDER";
    // Generate your own 20 random bytes, and put them here.
    public static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9,
        10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };

    @Override
    public String getPublicKey() {
        return OrderUpActivity.mJoymoaBuild ? BASE64_PUBLIC_KEY_JOYMOA_JP : BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return OrderUpAlarmReceiver.class.getName();
    }
}
