/*
 * Static helpers around one shared database helper that keeps a row per download URL with its
 * thread id, file name, size, downloaded length and local path. Each database method first calls
 * checkSqlite, which creates the helper from the first context it is given. The class also derives
 * final and temporary file names from a URL, deletes files or directories recursively and builds
 * the default save directory. The constructor stores nothing.
 */
package com.talnora.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.talnora.download.DownloadInfo;
import com.talnora.sqlite.EfunDownLoadSqlite;

import java.io.File;

/**
 * 文件存储服务类
 * 
 */
public class FileService {
	private static EfunDownLoadSqlite sqlite;

	public FileService(Context context) {
	}

	/**
	 * 获取指定url的下载信息
	 * 
	 * @param downUrl
	 *            下载的url
	 * @return 返回的下载信息 如果有下载过 就肯定不会为null，否则就可能为null
	 */

	public static DownloadInfo getLocalData(Context context, String downUrl) {
		// A result is built only when exactly one row matches the URL; zero or several rows give
		// null.
		checkSqlite(context);
		DownloadInfo downloadInfo = null;
		// 获取local文件中定义的DownloadInfo信息
		Cursor cursor = sqlite.query(null, "downloadUrl=?",
				new String[] { downUrl }, null);
		if (cursor != null && cursor.getCount() == 1) {
			try {
				cursor.moveToFirst();
				// The object exists before the columns are read, so an exception in a read returns
				// it partly filled instead of null.
				downloadInfo = new DownloadInfo();
				int threadId = cursor.getInt(cursor
						.getColumnIndex("threadId"));
				int fileSize = cursor.getInt(cursor
						.getColumnIndex("fileSize"));
				int downlength = cursor.getInt(cursor
						.getColumnIndex("downlength"));
				String fileName = cursor.getString(cursor
						.getColumnIndex("fileName"));
				String downloadUrl = cursor.getString(cursor
						.getColumnIndex("downloadUrl"));
				String localpath = cursor.getString(cursor
						.getColumnIndex("localpath"));
				downloadInfo.setDownloadSize(downlength);
				downloadInfo.setDownUrl(downloadUrl);
				downloadInfo.setFileName(fileName);
				downloadInfo.setFileSize(fileSize);
				downloadInfo.setSaveFilePath(localpath);
				downloadInfo.setThreadId(threadId);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The cursor is closed in every branch, including a failed read.
				cursor.close();
			}
		} else if (cursor != null) {
			cursor.close();
		}
		return downloadInfo;
	}

	/**
	 * 插入url所下载的信息
	 * 
	 * @return 插入的该行的rowId
	 * */
	public static long insertDownloadInfo(Context context,
			DownloadInfo downloadInfo) {
		// A null argument returns -2 without touching the database.
		if (downloadInfo != null) {
			checkSqlite(context);
			ContentValues values = new ContentValues();
			values.put("threadId", downloadInfo.getThreadId());
			values.put("fileName", downloadInfo.getFileName());
			values.put("fileSize", downloadInfo.getFileSize());
			values.put("downlength", downloadInfo.getDownloadSize());
			values.put("localpath", downloadInfo.getSaveFilePath());
			values.put("downloadUrl", downloadInfo.getDownUrl());
			return sqlite.insert(values);
		}
		// 下载信息为空，则返回-2
		return -2;
	}

	/**
	 * 更新下载的文件的file信息，目前只更新该url已经下载的值
	 * 
	 * @param downloadInfo
	 *            下载信息
	 */
	public synchronized static void update(Context context,
			DownloadInfo downloadInfo) {
		ContentValues values = new ContentValues();
		checkSqlite(context);
		// Only the downloaded length changes; the other columns keep their inserted values, and
		// the row is matched by URL.
		values.put("downlength", downloadInfo.getDownloadSize());
		sqlite.update(values, "downloadUrl=?",
				new String[] { downloadInfo.getDownUrl() });

	}

	/**
	 * 删除下载信息
	 * 
	 * @param downloadInfo
	 *            下载信息
	 */
	public static void delete(Context context, DownloadInfo downloadInfo) {
		checkSqlite(context);
		// Removes every row whose URL matches, not only one.
		sqlite.delete("downloadUrl=?",
				new String[] { downloadInfo.getDownUrl() });
	}

	/**
	 * 获取当前url地址中的文件名称
	 * 
	 * @param downUrl
	 *            下载的地址url
	 * @return 文件名
	 */
	public static String getFileName(String downUrl) {
		// For the sample URL the last slash precedes sample.apk, which is returned; a URL with no
		// slash gives position -1 and the whole trimmed string.
		int position = downUrl.lastIndexOf('/');
		return downUrl.substring(position + 1).trim();
	}

	/**
	 * 获取当前url地址的临时文件名
	 * 
	 * @param downUrl
	 *            下载的地址url
	 * @return 文件名
	 */
	public static String getFileNameTmp(String downUrl) {
		String fileName = getFileName(downUrl);
		// sample.apk becomes sample. plus tmp, that is sample.tmp; a name with no dot gives an
		// empty prefix and just tmp.
		String tmpFileName = (fileName.substring(0, fileName.lastIndexOf(".") + 1)) + "tmp";
		Log.d("efun","tmp file name:"+tmpFileName);
		return tmpFileName;
	}

	/**
	 * 删除文件
	 */

	public static void deleteFile(File file) {
		if (file != null && file.exists()) {
			if (file.isFile()) {
				Log.d("efun", "删除文件");
				file.delete();
			} else if (file.isDirectory()) {
				// A directory's entries are deleted first, because File.delete cannot remove a
				// directory that is not empty.
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i]);
				}
			}
			file.delete();
		}
	}

	private static void checkSqlite(Context context) {
		if (sqlite == null) {
			sqlite = new EfunDownLoadSqlite(context);
		}
	}

	/**
	 * 获取默认的文件目录
	 * 
	 * @return 文件存储的地址
	 */
	public static String getDefaultSaveDirectory(Context context) {
		// Built as external storage root, then edown, then the application's package name, joined
		// with the platform separator.
		return new StringBuilder().append(
				Environment.getExternalStorageDirectory().getAbsolutePath())
				.append(File.separator).append("edown").append(File.separator)
				.append(context.getPackageName()).toString();
	}
}
