/*
 * Watches a content URI and, on each change notice, reads the stored progress for one URL on a
 * background thread and passes it to the listener. startUpdate and the worker share the running
 * flag and the thread field under this object's lock. Notices that arrive during a read are merged
 * into one more pass, and the worker clears the thread field when no notice came since its last
 * read. The listener is called on that worker thread.
 */
package com.talnora.download;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.text.TextUtils;

import com.talnora.download.listener.EfunDownLoadListener;
import com.talnora.service.FileService;

public class EfunDownloadObserver extends ContentObserver {
	private ContentResolver resolver;
	private EfunDownLoadListener loadListener;
	private DownloadUpdateThread thread;
	private String downUrl;
	private boolean running = false;
	private Context context;

	public EfunDownLoadListener getLoadListener() {
		return loadListener;
	}

	public void setLoadListener(EfunDownLoadListener loadListener) {
		this.loadListener = loadListener;
	}

	public EfunDownloadObserver(Context context, ContentResolver resolver,
			String downUrl) {
		// The no-argument Handler binds to the constructing thread's Looper, so the observer must
		// be created on a thread that has one.
		super(new Handler());
		this.resolver = resolver;
		this.context = context;
		this.downUrl = downUrl;
	}

	public void onChange(boolean selfChange) {
		this.startUpdate();
	}

	/**
	 * At most one update thread exists at a time. While one exists, a further call makes it read
	 * once more, so the last stored progress is not missed.
	 */
	public synchronized void startUpdate() {
		// Set before the thread check so that a worker already in its loop sees the flag and reads
		// once more.
		this.running = true;
		if (this.thread == null) {
			this.thread = new DownloadUpdateThread();
			this.thread.start();
		}
	}

	public class DownloadUpdateThread extends Thread {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			if (resolver == null) {
				return;
			}
			while (true) {
				// Checking and clearing under the same lock as startUpdate means a new notice
				// either sets running before this check or finds the thread field null and starts
				// a new worker.
				synchronized (EfunDownloadObserver.this) {
					if (EfunDownloadObserver.this.running == false) {
						EfunDownloadObserver.this.thread = null;
						return;
					}
					EfunDownloadObserver.this.running = false;
				}
				// The query runs outside the lock so notices are not blocked meanwhile; three
				// notices during one read cause just one extra pass.
				if(loadListener!=null&&context!=null&&!TextUtils.isEmpty(downUrl)){
					DownloadInfo info=FileService.getLocalData(context, downUrl);
					// 该url还没有下载记录时没有进度可更新
					if (info != null) {
						loadListener.update(info.getFileSize(), info.getDownloadSize());
					}
				}
			}

		}
	}

}
