/*
 * Holds process-wide player settings loaded from a JSON array cached on disk, and answers
 * device-specific questions from them. readConfigsFromLocalFile clears the previous state and
 * fills CONFIGS with name/value pairs. initPlayerConfigs then derives the parsed statics
 * (seek-disable device list, definition map, ad config, player switch, report domain) from that
 * map. Most queries match comma-separated or JSON-listed model fragments against Build.MODEL by
 * substring. CPU facts (NEON, x86) are probed once and cached in nullable Boolean fields. All
 * state is static and unsynchronized, so the getters return whatever the last load left.
 */
package com.alvilin.plugincenter.media.player.videoimpl.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerConfig {
    private static final String TAG = "PlayerConfig";
    /**
     * Raw name/value pairs from the last load; entries with an empty name or value are never
     * stored, so getStringConfig returns "" for them.
     */
    private static final HashMap<String, String> CONFIGS = new HashMap<String, String>();
    private static JSONObject sProgramsKeepAd;
    private static JSONObject sDefinitionMapObj;
    private static boolean sUseAlvilinPlayer = false;
    /**
     * Null means not probed yet; hasNEON sets it once and reuses it afterwards.
     */
    private static Boolean hasNeon = null;
    private static String sSeekDisableDevices = "";
    /**
     * Default report domain, replaced only by a non-empty mta_report_domain; clearOldConfigs does
     * not reset it, so a later load without that key keeps the last loaded value rather than this
     * default.
     */
    private static String sMtaReportDomain = "http://stats.example/report";
    /**
     * Null until the ABI is read successfully; a failed read leaves it null so the next call
     * probes again.
     */
    private static Boolean x86Platform = null;

    public static boolean useAlvilinPlayer() {
        return sUseAlvilinPlayer;
    }

    public static boolean hasNEON() {
        if (hasNeon != null) {
            return hasNeon;
        }
        // x86 is checked first so the /proc/cpuinfo scan is skipped on that ABI; the result is
        // cached even when false.
        hasNeon = !isX86Platform() && isPlatformContainFeature("neon");
        return hasNeon;
    }

    private static boolean isPlatformContainFeature(String feature) {
        try {
            // With a null filter the whole file is joined without line breaks, so the feature is
            // found anywhere in the text, including inside another word.
            String cpuInfo = getStringFromFile(new File("/proc/cpuinfo"), null);
            if (cpuInfo.contains(feature)) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private static boolean isX86Platform() {
        if (x86Platform != null) {
            return x86Platform;
        }

        try {
            // Reads the primary ABI system property through a shell command; only the first output
            // line is used.
            Process process = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");

            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            String abi = input.readLine();
            input.close();
            process.destroy();
            // When the command prints nothing, abi is null and this line throws; the exception is
            // caught and the cache stays unset.
            x86Platform = abi.contains("x86");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // the abi could not be read: treat as non-x86
        return x86Platform != null && x86Platform;
    }

    public static JSONObject getAdConfig() {
        return sProgramsKeepAd;
    }

    public static String getMtaDomain() {
        return sMtaReportDomain;
    }

    /**
     * Clearing comes first so stale entries cannot survive. initPlayerConfigs runs after the loop
     * even when parsing threw partway, using whatever pairs were stored before the failure. A
     * missing file leads to initPlayerConfigs with an empty map. An empty file returns before
     * initPlayerConfigs, so the derived statics keep their previous values while CONFIGS and both
     * JSON objects are cleared.
     */
    public static void readConfigsFromLocalFile(Context context) {
        try {
            clearOldConfigs();

            File alvilinParam = new File(context.getCacheDir() + "/paramters.xml");
            if (alvilinParam.exists()) {
                String onlineConfig = getStringFromInputStream(new FileInputStream(alvilinParam));
                if (TextUtils.isEmpty(onlineConfig)) {
                    return;
                }
                // Expected shape is [{"name":"k","value":"v"}, ...]; a non-object element yields
                // null, and the following optString throws, ending the loop.
                JSONArray configs = new JSONArray(onlineConfig);
                for (int i = 0; i < configs.length(); i++) {
                    JSONObject paramObj = configs.optJSONObject(i);
                    String key = paramObj.optString("name");
                    String value = paramObj.optString("value");
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        CONFIGS.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initPlayerConfigs();
    }

    /**
     * Does not touch sUseAlvilinPlayer, sSeekDisableDevices or sMtaReportDomain; initPlayerConfigs
     * overwrites the first two.
     */
    private static void clearOldConfigs() {
        CONFIGS.clear();
        sDefinitionMapObj = null;
        sProgramsKeepAd = null;
    }

    private static void initPlayerConfigs() {
        try {
            // Becomes null when the key is absent; seekNeedRestart treats null and empty alike.
            sSeekDisableDevices = CONFIGS.get("seek_disable_devices");
            Log.i(TAG, "seek disable devices : " + sSeekDisableDevices);


            String definitionMap = CONFIGS.get("qq_definitions_map");
            if (!TextUtils.isEmpty(definitionMap)) {
                try {
                    // A malformed map leaves sDefinitionMapObj null, so definition2String falls
                    // back to the fixed table.
                    sDefinitionMapObj = new JSONObject(definitionMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String adConfig = CONFIGS.get("ad_play_config");
            if (!TextUtils.isEmpty(adConfig)) {
                sProgramsKeepAd = new JSONObject(adConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // getStringConfig returns "" for a missing key, which takes the else branch and turns the
        // player switch off.
        String alvilinPlayerConfig = getStringConfig("alvilin_player_config");
        if (!TextUtils.isEmpty(alvilinPlayerConfig)) {
            try {
                JSONObject object = new JSONObject(alvilinPlayerConfig);
                // Enabled when use_alvilin_player is 1, otherwise when any entry of
                // force_use_alvilin_player_devices is a substring of the model; a malformed JSON
                // string leaves the previous value in place.
                sUseAlvilinPlayer = object.optInt("use_alvilin_player") == 1;
                if (!sUseAlvilinPlayer) {
                    sUseAlvilinPlayer = findDevice(object.optJSONArray("force_use_alvilin_player_devices"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            sUseAlvilinPlayer = false;
        }

        String mtaDomain = CONFIGS.get("mta_report_domain");
        if (!TextUtils.isEmpty(mtaDomain)) {
            sMtaReportDomain = mtaDomain;
            Log.d(TAG, "mta domain is : " + sMtaReportDomain);
        }
        Log.d(TAG, "force use alvilin player : " + sUseAlvilinPlayer);
    }

    /**
     * A null array and empty entries never match, so an absent or empty list forces nothing.
     */
    private static boolean findDevice(JSONArray devices) {
        Log.v(TAG, "device arr : " + devices);
        if (devices != null) {
            for (int i = 0; i < devices.length(); ++i) {
                String item = devices.optString(i);
                if (!TextUtils.isEmpty(item) && Build.MODEL.contains(item)) {
                    Log.v(TAG, "this is use alvilin player device");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the configured map unless it has no valid entry for this number or the stream lists the
     * definition among its cloud sources; both of those cases use the fixed table. Example: map
     * {"3":"fhd"} with definition 3 gives "fhd", but if origin_content.yunbo_sources holds
     * {"definition":3} the result is "shd"; definition 7 with no map entry gives "auto".
     */
    public static String definition2String(JSONObject vInfo, int definition) {
        String def = getDefinitionStringFromMapJson(definition);
        if (TextUtils.isEmpty(def) || isCloudDefinition(vInfo, definition)) {
            def = alvilinDefinition2QQDefinition(definition);
        } else {
            Log.i(TAG, "return def d >>>>>>>>>> " + def);
        }
        return def;
    }

    /**
     * Only type 1 can need a restart. The list holds comma-separated model fragments matched by
     * substring: "BOX,S905" with model "MiBOX3" returns true.
     */
    public static boolean seekNeedRestart(int type) {
        if (TextUtils.isEmpty(sSeekDisableDevices) || type != 1) {
            return false;
        }
        if (!TextUtils.isEmpty(Build.MODEL)) {
            String[] devices = sSeekDisableDevices.split(",");
            for (String s : devices) {
                if (Build.MODEL.contains(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null vInfo throws inside the try and is reported as not cloud.
     */
    private static boolean isCloudDefinition(JSONObject vInfo, int definition) {
        try {
            JSONObject originContent = vInfo.optJSONObject("origin_content");
            if (originContent != null) {
                JSONArray yunbo_sources = originContent.optJSONArray("yunbo_sources");
                if (yunbo_sources != null) {
                    for (int i = 0; i < yunbo_sources.length(); i++) {
                        JSONObject source = yunbo_sources.optJSONObject(i);
                        if (source != null && source.optInt("definition", -1) == definition) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Numbers 1 to 4 map to sd, hd, shd and fhd; any other value yields "auto".
     */
    private static String alvilinDefinition2QQDefinition(int definition) {
        String def = "auto";
        switch (definition) {
            case DEFINITION_QQLIVE_SD:
                def = FORMAT_SD;
                break;
            case DEFINITION_QQLIVE_HD:
                def = FORMAT_HD;
                break;
            case DEFINITION_QQLIVE_SUPER:
                def = FORMAT_SHD;
                break;
            case DEFINITION_QQLIVE_BLUERAY:
                def = FORMAT_FHD;
                break;
        }
        return def;
    }

    /**
     * Limits configured values to the five strings the fixed table can also produce.
     */
    private static boolean isValidDefinitionString(String definition) {
        return FORMAT_SD.equals(definition) || FORMAT_HD.equals(definition) || FORMAT_SHD.equals(definition) || FORMAT_FHD.equals(definition) || "auto".equals(definition);
    }

    private static String getDefinitionStringFromMapJson(int definition) {
        if (sDefinitionMapObj != null) {
            // Keys are the decimal definition number; optString gives "" for a missing key, which
            // fails validation and yields null.
            String configDef = sDefinitionMapObj.optString(String.valueOf(definition));
            if (isValidDefinitionString(configDef)) {
                return configDef;
            }
        }
        return null;
    }

    public static String getStringConfig(String key) {
        if (CONFIGS.containsKey(key)) {
            return CONFIGS.get(key);
        }
        return "";
    }

    public static boolean isWeboxDevice() {
        return findFeature(getStringConfig("webox_device_name"));
    }

    /**
     * Same comma-separated substring match as seekNeedRestart, applied to webox_device_name; null
     * or empty config never matches.
     */
    private static Boolean findFeature(String feature) {
        if (feature == null || feature.length() <= 0) {
            return false;
        }
        String[] value = feature.split(",");
        for (String val : value) {
            if (Build.MODEL.contains(val)) {
                return true;
            }
        }
        return false;
    }

    private static final int DEFINITION_QQLIVE_SD = 1;
    private static final int DEFINITION_QQLIVE_HD = 2;
    private static final int DEFINITION_QQLIVE_SUPER = 3;
    private static final int DEFINITION_QQLIVE_BLUERAY = 4;

    private static final String FORMAT_SD = "sd";
    private static final String FORMAT_HD = "hd";
    private static final String FORMAT_SHD = "shd";
    private static final String FORMAT_FHD = "fhd";


    /**
     * With an empty feature, every line is appended without separators; otherwise only the first
     * line containing feature is kept, or "" if no line contains it.
     */
    private static String getStringFromFile(File file, String feature)
            throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(file));
        StringBuilder sb = new StringBuilder();

        String temp;
        while ((temp = br.readLine()) != null) {
            if (TextUtils.isEmpty(feature)) {
                sb.append(temp);
                continue;
            }
            if (temp.contains(feature)) {
                sb.append(temp);
                break;
            }
        }
        br.close();
        return sb.toString();
    }

    private static String getStringFromInputStream(InputStream is) {
        BufferedReader br = null;
        StringBuilder sb = null;
        try {
            // available() only sizes the builder; lines are joined without their line breaks.
            sb = new StringBuilder(is.available());
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream and the reader are closed on success and on error; after an error the
            // method falls through to return "".
            closeIO(is);
            closeIO(br);
        }
        return "";
    }

    private static void closeIO(Closeable io) {
        try {
            if (io != null) {
                io.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
