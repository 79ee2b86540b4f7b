/*
 * Turns the app data's Modules array into Module objects, kept in the array's order, and finds
 * them by id.
 */
package com.wellaren.manager;

import com.wellaren.data.Module;
import com.wellaren.data.Web;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app data's modules, in their order.
 */
public final class DataManager {

    public final List<Module> modules = new ArrayList<>();

    public DataManager(JSONArray data) throws JSONException {
        for (int n = 0; n < data.length(); n++) {
            JSONObject module = data.getJSONObject(n);
            JSONObject web = module.optJSONObject("Web");
            // Id, Guid, Type and Title are required and throw JSONException when missing; Web and
            // Url are optional and become null.
            modules.add(new Module(module.getLong("Id"), module.getString("Guid"), module.getString("Type"),
                    module.getString("Title"), web == null ? null : new Web(web.getString("Type"), web.getString("Data")),
                    module.optString("Url", null)));
        }
    }

    public Module getModule(long id) {
        // A linear search that returns the first module with the id, so with duplicate ids the
        // earlier one wins; null when none matches.
        for (Module module : modules) {
            if (module.id == id) {
                return module;
            }
        }
        return null;
    }

    public Web getWeb(long id) {
        // An unknown id makes getModule return null, so this throws NullPointerException.
        return getModule(id).web;
    }
}
