/*
 * Stores each download URL's total file size as text in a private SharedPreferences file keyed by
 * the URL, and reads it back as an int or -1.
 */
package com.talnora.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class DownloadConfig {
	private static final String DOWNLOAD_FILE = "DownloadConfig";

	/**
	 * 存储配置配置文件
	 * 
	 * @param context
	 * @param downloadUrl
	 *            下载的链接
	 * @param fileSize
	 *            文件的整体大小
	 */
	public static void saveConfig(Context context, String downloadUrl,
			int fileSize) {
		SharedPreferences sf = context.getSharedPreferences(DOWNLOAD_FILE,
				Context.MODE_PRIVATE);
		// commit writes synchronously, and the size is stored as a string, so getConfig has to
		// parse it back.
		sf.edit().putString(downloadUrl, fileSize + "").commit();
	}

	/**
	 * 获取该文件的大小
	 * 
	 * @param context
	 * @param downloadUrl
	 *            下载的链接
	 * @return 文件尺寸 若文件尺寸没有设置或者异常 则为-1
	 */
	public static int getConfig(Context context, String downloadUrl) {
		SharedPreferences sf = context.getSharedPreferences(DOWNLOAD_FILE,
				Context.MODE_PRIVATE);
		String str=sf.getString(downloadUrl, "");
		try
		{
			// A missing key yields the empty default and returns -1, and text that does not parse
			// also returns -1, so callers cannot tell the two apart.
			if(TextUtils.isEmpty(str))
			{
				return -1;
			}else{
				return Integer.parseInt(str);
			}	
		}
		catch(NumberFormatException ex)
		{
		   return -1;
		}
	}
}
