package com.calsalix.vola.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The device's UUID: made once from ANDROID_ID (a random one where the device gives none) and kept
 * in prefs, so every call and every launch returns the same value.
 */
public class DeviceUuidFactory {

    public static String getDeviceUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Define.PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = PrefUtil.getString(prefs, Define.PREF_UUID);

        if (uuid == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && !androidId.isEmpty()) {
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
            } else {
                uuid = UUID.randomUUID().toString();
            }
            PrefUtil.put(prefs, Define.PREF_UUID, uuid);
        }

        return uuid;
    }
}
