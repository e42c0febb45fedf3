/*
 * Holds one OkHttpClient, created at class load and shared by every caller.
 */
package cn.pridalor.util;

import okhttp3.OkHttpClient;

public class HttpClientHolder {
    private static OkHttpClient client = new OkHttpClient();
    public static OkHttpClient getClient(){
        return client;
    }
}
