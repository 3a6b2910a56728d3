/*
 * Static wrappers over one private SharedPreferences file named config. Each getter returns the
 * stored value or the given default, and each setter or remove writes with commit, which blocks
 * until the write is done. Keys of every type share the one file, so reading a key as a type other
 * than the one stored throws ClassCastException.
 */
package com.obmemex.scanbeacon;

import android.content.Context;

/**
 * 与存取数据到共享参数相关的工具方法的封装
 *
 */
public class PrefUtils {
	/**
	 * 存取boolean类型数据
	 * @param key
	 * @param value
	 */
	public static void putBoolean(String key, boolean value,Context context) {
		// commit returns whether the write succeeded, and that result is dropped here.
		context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putBoolean(key, value).commit();
	}

	public static boolean getBoolean(String key, boolean value,Context context) {
		return context.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean(
				key, value);
	}

	/**
	 * 存取String类型数据
	 * @param key
	 * @param value
	 */
	public static void putString(String key, String value,Context context) {
		context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	public static String getString(String key, String value,Context context) {
		return context.getSharedPreferences("config", Context.MODE_PRIVATE).getString(key,
				value);
	}

	public static void putInt(String key, int valueInt,Context context)
	{
		context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putInt(key, valueInt)
				.commit();
	}

	public static int getInt(String key, int defaultValue,Context context)
	{
		return context.getSharedPreferences("config", Context.MODE_PRIVATE).getInt(key, defaultValue);
	}
	/**
	 * 从共享参数中移除对应key的数据
	 * @param key
	 */
	public static void remove(String key,Context context) {
		context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.remove(key).commit();
	}
}
