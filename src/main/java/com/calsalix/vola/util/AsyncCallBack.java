/*
 * Callback pair: a background step given a path, then a JSON result.
 */
package com.calsalix.vola.util;

import org.json.JSONObject;

public interface AsyncCallBack {
    boolean runInBackground(String path);
    void onPostCallback(JSONObject data);
}
