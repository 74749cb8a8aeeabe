/*
 * Supplies a device id that is cached in a static field once a non-empty value has been read. From
 * Android Q on, the id kept in CommonConfig is returned as is, or is replaced by the advertising
 * id when absent. Below Q, CommonConfig and a hidden file hold the value produced by
 * TurkeyMagic.func0x01, and the caller receives the value TurkeyMagic.func0x02 gives for it. The
 * two stores are written back to agree, and a stored value that fails the to/talk shape check
 * resets both to EMPTY_DEVICE_ID.
 */
package com.pririvan.totalk.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.beltanex.base.TurkeyMagic;
import com.pririvan.tkmob.core.util.AdvertisingIdHelper;
import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.CommonConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 用于管理设备唯一Id的管理类
 */
public class DeviceIdManager {

    public static final String ID_FILE_NAME = "android_devices_iden";
    public static final String HIDDEN_ID_FILE_NAME = "." + ID_FILE_NAME;
    /**
     * Re-read whenever empty, so a read that yields an empty string or null is retried on the next
     * getDeviceId call; clearCache forces the same.
     */
    private static String cachedDeviceId;

    public static void clearCache() {
        cachedDeviceId = null;
    }

    /**
     * 获取唯一设备Id
     *
     * @return 设备Id
     */
    public static String getDeviceId() {
        Context appContext = App.instance();
        if (TextUtils.isEmpty(cachedDeviceId)) {
            cachedDeviceId = readDeviceId(appContext);
        }

        return cachedDeviceId;
    }

    private static final String EMPTY_DEVICE_ID = "0000-0000-0000-0000";

    /**
     * 从配置或文件中读取设备Id
     *
     * @param appContext 上下文
     * @return 设备Id
     */
    private static String readDeviceId(Context appContext) {
        String deviceId = CommonConfig.getInstance().getDeviceId();
        String adid = AdvertisingIdHelper.getAdvertisingId();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 先尝试读取本地的id, 如果没有本地id则使用广告id
            if (!TextUtils.isEmpty(deviceId) && !TextUtils.equals(EMPTY_DEVICE_ID, deviceId)) {
                AppLog.debug("readDeviceID, 本地id: " + deviceId);
                return deviceId;
            }

            if (TextUtils.isEmpty(adid)) {
                adid = EMPTY_DEVICE_ID;
            }

            AppLog.debug("readDeviceID, ad id: " + adid);

            // Stored even when it is EMPTY_DEVICE_ID; the check above treats that value as absent,
            // so a later uncached read asks for the advertising id again.
            CommonConfig.getInstance().setDeviceId(adid);
            return adid;

        } else {
            // Below Q, external storage is used when mounted, otherwise the app's private files
            // directory; the two locations hold separate copies, so a change in mount state can
            // switch which file is read.
            boolean isSD_Card = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            File fileDeviceId;
            if (isSD_Card) {
                fileDeviceId = new File(Environment.getExternalStorageDirectory(), HIDDEN_ID_FILE_NAME);
            } else {
                fileDeviceId = new File(appContext.getFilesDir(), HIDDEN_ID_FILE_NAME);
            }

            boolean isFileExists = fileDeviceId.exists();
            AppLog.debug("readDeviceID, exists: " + isFileExists);

            // A config value wins over the file: it is written to the file unchanged so both
            // agree, while the caller gets the func0x02 result, or EMPTY_DEVICE_ID untouched.
            if (!TextUtils.isEmpty(deviceId)) {
                String decryptId = TextUtils.equals(EMPTY_DEVICE_ID, deviceId)
                        ? EMPTY_DEVICE_ID : TurkeyMagic.func0x02(deviceId, null);
                AppLog.debug("readDeviceID, cigDeviceId: " + deviceId + " 解密后： " + decryptId);
                saveDeviceId(fileDeviceId, deviceId);
                return decryptId;
            }

            if (isFileExists) {
                String cigFileDeviceId = readFile(fileDeviceId);

                if (TextUtils.isEmpty(cigFileDeviceId)) {
                    AppLog.debug("readDeviceID, fileDeviceId is null");
                    CommonConfig.getInstance().setDeviceId(EMPTY_DEVICE_ID);
                    saveDeviceId(fileDeviceId, EMPTY_DEVICE_ID);
                    return EMPTY_DEVICE_ID;
                }

                String decryptedFileId = TurkeyMagic.func0x02(cigFileDeviceId, null);

                AppLog.debug("readDeviceID, fileDeviceId: " + cigFileDeviceId + " 解密后: " + decryptedFileId);

                // Either the to prefix or the talk suffix is enough, matching the form built in
                // the generation branch below; a value with neither resets both config and file.
                if (TextUtils.isEmpty(decryptedFileId) || !(decryptedFileId.startsWith("to") || decryptedFileId.endsWith("talk"))) {
                    CommonConfig.getInstance().setDeviceId(EMPTY_DEVICE_ID);
                    saveDeviceId(fileDeviceId, EMPTY_DEVICE_ID);
                    return EMPTY_DEVICE_ID;
                }
                // The config keeps the file's stored form rather than the returned value, matching
                // what the generation branch stores.
                CommonConfig.getInstance().setDeviceId(cigFileDeviceId);
                return decryptedFileId;
            } else {
                // New ids are "to" + a random UUID + "talk", stored in both places only as the
                // func0x01 result, while the plain form is returned.
                String randomUUID = ("to" + UUID.randomUUID().toString() + "talk");
                String cigDeviceId = TurkeyMagic.func0x01(randomUUID, null);
                AppLog.debug("readDeviceID, randomUUID: " + randomUUID + " 加密后: " + cigDeviceId);
                saveDeviceId(fileDeviceId, cigDeviceId);
                CommonConfig.getInstance().setDeviceId(cigDeviceId);
                return randomUUID;
            }
        }

    }

    /**
     * 读取文本内容
     *
     * @param file 文件
     */
    public static String readFile(File file) {
        try {
            StringBuilder sb = new StringBuilder();
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(isr);
            int ch = 0;
            while ((ch = reader.read()) > -1) {
                sb.append((char) ch);
            }

            reader.close();
            return sb.toString();
        } catch (Exception e) {
            AppLog.error("readFile, e: " + e);
            // Returns EMPTY_DEVICE_ID rather than null on any read error, so callers see a
            // non-empty value.
            return EMPTY_DEVICE_ID;
        }
    }

    /**
     * 将字符串写入文件中
     *
     * @param file      文件
     * @param deviceId 要写入的字符串
     */
    public static void saveDeviceId(File file, String deviceId) {
        try {
            // FileOutputStream truncates the file, so the previous id is fully replaced; failures
            // are only logged.
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            writer.write(deviceId);
            writer.close();
            AppLog.debug("saveDeviceID, string: " + deviceId);
        } catch (Exception e) {
            AppLog.error("saveDeviceID, e: " + e);
        }
    }
}
