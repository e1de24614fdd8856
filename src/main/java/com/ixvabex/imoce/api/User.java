/*
 * Builds requests for the account host, which is separate from Service's host: sending a code,
 * logging in and registering. Each one goes to JsonInvoke.asyncInvoke with Get, and its answer
 * comes back only through the callback.
 */
package com.ixvabex.imoce.api;

import android.content.Context;

public class User {

    private static String serverUrl = "https://account.example";

    public static void userLogin(String uuid, String mobile, String code, Context context, JsonInvoke.OnResultListener callback) {
        // type 00 distinguishes this login from techLogin's 01; both logins send deviceType 3, as
        // Service.bindDevice does.
        String query = JsonInvoke.keyValues("uuid", uuid, "phone", mobile, "code", code, "type", "00", "deviceType", 3);
        String url = serverUrl + "/uc/login?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void sendCode(String uuid, String mobile, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("uuid", uuid, "phone", mobile);
        String url = serverUrl + "/uc/sendCode?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    /**
     * Registration uses type 01 like techLogin but sends no deviceType, unlike either login call.
     */
    public static void techLogon(String uuid, String mobile, String code, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("uuid", uuid, "phone", mobile, "code", code, "type", "01");
        String url = serverUrl + "/uc/reg?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

    public static void techLogin(String uuid, String mobile, String code, Context context, JsonInvoke.OnResultListener callback) {
        String query = JsonInvoke.keyValues("uuid", uuid, "phone", mobile, "code", code, "type", "01", "deviceType", 3);
        String url = serverUrl + "/uc/login?" + query;
        JsonInvoke.asyncInvoke(context, JsonInvoke.HttpMethod.Get, url, callback);
    }

}
