/*
 * Downloads one URL on a background thread into a tmp file. When both the stored record and the
 * tmp file for that URL exist, it resumes with a Range request from the stored byte count. After
 * each chunk it stores the count through FileService and notifies CONTENT_URI, where the observer
 * registered in onPreExecute listens. onPostExecute unregisters the observer and maps the result
 * code to one listener callback, and a finished tmp file gets the final name.
 */
package com.talnora.download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StatFs;

import com.talnora.download.listener.EfunDownLoadListener;
import com.talnora.service.FileService;
import com.talnora.utils.DownloadConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <p>
 * 下载一个url到保存目录，进度存入数据库，暂停后再次下载时从已下载的位置继续
 * </p>
 * 
 */
public class DownLoaderTask extends AsyncTask<String, Integer, Integer> {
	/** 每次存入进度后通知的Uri，EfunDownloadObserver在上面监听 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.talnora.downloader/download");

	/**
	 * Result codes passed from doInBackground to onPostExecute. PAUSE has no case there, so a
	 * paused run ends with no listener call.
	 */
	private static final int FINISH = 0;
	private static final int UN_FINISH = 1;
	private static final int NOT_FIND = 2;
	private static final int LACK_SPACE = 3;
	private static final int PAUSE = 4;

	private Context context;
	private String downUrl;
	private String saveDirectoryPath;
	private String saveFilePath;
	private EfunDownLoadListener listener;
	private EfunDownloadObserver observer;
	/**
	 * setPause writes this on the caller's thread and the download loop reads it, so volatile
	 * makes the change visible between chunks.
	 */
	private volatile boolean pause = false;

	public DownLoaderTask(Context context, String downUrl,
			String saveDirectoryPath) {
		this.context = context;
		this.downUrl = downUrl;
		this.saveDirectoryPath = saveDirectoryPath;
		this.saveFilePath = new File(saveDirectoryPath,
				FileService.getFileName(downUrl)).getPath();
	}

	public void setListener(EfunDownLoadListener listener) {
		this.listener = listener;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	@Override
	protected void onPreExecute() {
		// 在主线程创建，Observer的Handler需要Looper
		observer = new EfunDownloadObserver(context,
				context.getContentResolver(), downUrl);
		observer.setLoadListener(listener);
		context.getContentResolver().registerContentObserver(CONTENT_URI,
				false, observer);
	}

	@Override
	protected Integer doInBackground(String... params) {
		File tmpFile = new File(saveDirectoryPath,
				FileService.getFileNameTmp(downUrl));
		DownloadInfo info = FileService.getLocalData(context, downUrl);
		// Resuming needs both the record and the tmp file. A record alone is deleted here, and a
		// tmp file alone is deleted below, so either way the download starts at 0.
		if (info != null && !tmpFile.exists()) {
			// 临时文件已不在(已经下载完成)，记录作废，重新下载
			FileService.delete(context, info);
			info = null;
		}
		if (info == null) {
			// 没有记录的临时文件是残留的
			FileService.deleteFile(tmpFile);
		}
		int downloadSize = info == null ? 0 : info.getDownloadSize();
		HttpURLConnection conn = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(downUrl).openConnection();
			if (downloadSize > 0) {
				conn.setRequestProperty("Range", "bytes=" + downloadSize + "-");
			}
			if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				return NOT_FIND;
			}
			// A range response's content length counts only the remaining bytes, so a resumed run
			// uses the full size saved by the first run. For example, 100000 bytes resumed at
			// 40000 report 60000, but 100000 is used.
			int fileSize = downloadSize > 0 ? DownloadConfig.getConfig(context,
					downUrl) : conn.getContentLength();
			publishProgress(fileSize);
			// The folder must exist before StatFs can read it. The space check counts only the
			// bytes still missing.
			new File(saveDirectoryPath).mkdirs();
			if (new StatFs(saveDirectoryPath).getAvailableBytes() < fileSize
					- downloadSize) {
				return LACK_SPACE;
			}
			// The record is created only after the 404 and space checks, so those results leave no
			// record behind.
			if (info == null) {
				DownloadConfig.saveConfig(context, downUrl, fileSize);
				info = new DownloadInfo();
				info.setFileName(FileService.getFileName(downUrl));
				info.setFileSize(fileSize);
				info.setSaveFilePath(saveFilePath);
				info.setDownUrl(downUrl);
				FileService.insertDownloadInfo(context, info);
			}
			InputStream in = conn.getInputStream();
			out = new FileOutputStream(tmpFile, true);
			byte[] buffer = new byte[8192];
			int len;
			// pause is checked before each read of up to 8192 bytes. A pause therefore stops at a
			// chunk boundary and keeps every byte already written and stored.
			while (!pause && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				downloadSize += len;
				info.setDownloadSize(downloadSize);
				FileService.update(context, info);
				context.getContentResolver().notifyChange(CONTENT_URI, null);
			}
			if (pause) {
				return PAUSE;
			}
			if (downloadSize < fileSize) {
				return UN_FINISH;
			}
			out.close();
			// The record stays in the database after the rename. The next run deletes it because
			// its tmp file is gone.
			tmpFile.renameTo(new File(saveFilePath));
			return FINISH;
		} catch (IOException e) {
			e.printStackTrace();
			return UN_FINISH;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (listener != null) {
			listener.reachFile(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		context.getContentResolver().unregisterContentObserver(observer);
		if (listener == null) {
			return;
		}
		switch (result) {
		case FINISH:
			listener.finish(downUrl, saveFilePath);
			break;
		case UN_FINISH:
			listener.unFinish();
			break;
		case NOT_FIND:
			listener.remoteFileNotFind();
			break;
		case LACK_SPACE:
			listener.lackStorageSpace();
			break;
		}
	}
}
