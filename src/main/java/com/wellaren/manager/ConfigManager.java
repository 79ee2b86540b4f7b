/*
 * Reads each module's optional Config object from the app data into a map keyed by the module's
 * Guid.
 */
package com.wellaren.manager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Each module's own settings, by the module's guid.
 */
public final class ConfigManager {

    public static final class ModuleConfig {
        public boolean IsShowAd;
    }

    private final Map<String, ModuleConfig> configs = new HashMap<>();

    public ConfigManager(JSONArray modules) throws JSONException {
        for (int n = 0; n < modules.length(); n++) {
            JSONObject module = modules.getJSONObject(n);
            JSONObject data = module.optJSONObject("Config");
            ModuleConfig config = new ModuleConfig();
            // A module with no Config object, or a Config without IsShowAd, gets false.
            config.IsShowAd = data != null && data.optBoolean("IsShowAd");
            // A repeated Guid overwrites the earlier module's config; getModuleConfig returns null
            // for a guid not seen here.
            configs.put(module.getString("Guid"), config);
        }
    }

    public ModuleConfig getModuleConfig(String guid) {
        return configs.get(guid);
    }
}
