/*
 * Wraps one lazily created, shared Gson instance for converting objects to and from JSON.
 */
package cn.pridalor.util;

import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtil {
	private static Gson gson = null;

	public static synchronized Gson getGson(){
		if (gson == null) {
			gson = new Gson();
		}
		return gson;
	}

	/**
	 * Returns null when parsing throws and logs the error; because of the unchecked cast, a
	 * mismatched T fails later at the caller.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromJson2(String strJson,Type t) {
		Object outObj = null;
		try {
			outObj = getGson().fromJson(strJson, t);
		} catch (Exception ex) {
			Log.d("JSonTool", "toObj Error:" + ex);
		}

		return (T) outObj;
	}

	public static String toJson2(Object object) {
		return getGson().toJson(object);
	}
}
