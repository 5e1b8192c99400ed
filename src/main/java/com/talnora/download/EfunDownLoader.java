/*
 * Starts, restarts and pauses one background download task for a configured URL, save directory
 * and listener. The setters must be called before startDownLoad, because each new task is built
 * from the values current at that moment. The single task field keeps this object from running two
 * tasks at once. A start request while a task runs goes only to the listener.
 */
package com.talnora.download;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.talnora.download.listener.EfunDownLoadListener;
import com.talnora.service.FileService;

/**
 * <p>
 * 下载的工具类
 * </p>
 * 
 */
public class EfunDownLoader {
	private DownLoaderTask downLoaderTask;
	private String downUrl;
	/** 文件保存的目录 */
	private String saveDirectoryPath;
	private EfunDownLoadListener downLoadListener;

	public void startDownLoad(Context context) {
		// Filled once on the first start when no directory was set, giving a path of the form
		// root/edown/package name; later starts keep it.
		if (TextUtils.isEmpty(saveDirectoryPath)) {
			saveDirectoryPath = FileService.getDefaultSaveDirectory(context);
		}

		// No task has been created yet, so one is built from the current settings.
		if (downLoaderTask == null) {
			downLoaderTask = new DownLoaderTask(context, downUrl,saveDirectoryPath);
			downLoaderTask.setListener(downLoadListener);
			downLoaderTask.execute("");
		} else if (downLoaderTask.getStatus() == AsyncTask.Status.PENDING) {
			// 还没有活动的
			downLoaderTask.setListener(downLoadListener);
			// A task created but not yet executed is reused, with the current listener set on it.
			downLoaderTask.execute("");
		} else if (downLoaderTask.getStatus() == AsyncTask.Status.FINISHED) {
			// 已经执行完成了
			downLoaderTask = new DownLoaderTask(context, downUrl,saveDirectoryPath);
			downLoaderTask.setListener(downLoadListener);
			downLoaderTask.execute("");
		} else {
			// 其他的都是正在进行中
			if (downLoadListener != null) {
				// A running task is left alone and the listener is told the file is already
				// downloading.
				downLoadListener.fileInDownloading();

			}
		}

	}

	public void pauseDownLoad(Context context) {
		if (downLoaderTask != null) {
			// Sets a pause flag on the existing task and does nothing if no download was ever
			// started.
			downLoaderTask.setPause(true);
		}
	}

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}

	public String getSaveDirectoryPath() {
		return saveDirectoryPath;
	}

	public void setSaveDirectoryPath(String saveDirectoryPath) {
		this.saveDirectoryPath = saveDirectoryPath;
	}

	public EfunDownLoadListener getDownLoadListener() {
		return downLoadListener;
	}

	public void setDownLoadListener(EfunDownLoadListener downLoadListener) {
		this.downLoadListener = downLoadListener;
	}

}
