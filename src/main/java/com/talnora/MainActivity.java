/*
 * Demo screen that wires a downloader to a progress bar and two buttons. It builds the downloader
 * with a fixed URL and registers a listener whose progress callback resizes and fills the bar. The
 * download button starts or restarts the transfer and the pause button flags the current one. Most
 * other listener callbacks only log, and three do nothing.
 */
package com.talnora;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talnora.download.EfunDownLoader;
import com.talnora.download.listener.EfunDownLoadListener;
import com.talnora.downloader.R;

public class MainActivity extends Activity {

	EfunDownLoader downLoader;
	ProgressBar bar;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		bar = findViewById(R.id.progressBar);
		String saveDir = Environment.getExternalStorageDirectory().getPath()
				+ "/efundown/test";

		Log.i("efun", "saveDir:" + saveDir);
		downLoader = new EfunDownLoader();
		String url = "http://download.example/app/sample.apk";
		downLoader.setDownUrl(url);

		downLoader.setDownLoadListener(new EfunDownLoadListener() {

			@Override
			public void update(int fileSize, int downLoadedSize) {
				Log.i("efun", "fileSize:" + fileSize + " downLoadedSize:"
						+ downLoadedSize);

				// The maximum is reset to the remote size on every update, so the bar shows a
				// fraction of the whole file; for example fileSize 2000 and downLoadedSize 500
				// fill a quarter of it.
				bar.setMax(fileSize);
				bar.setProgress(downLoadedSize);

			}

			@Override
			public void unFinish() {

			}

			@Override
			public void reachFile(int fileSize) {
				Log.i("efun", "fileSize:" + fileSize);
			}

			@Override
			public void remoteFileNotFind() {

			}

			@Override
			public void lackStorageSpace() {

			}

			@Override
			public void finish(String downUrl, String saveFilePath) {
				Log.i("efun", "finish download");
			}

			@Override
			public void fileInDownloading() {
				// Reached when the download button is pressed while the current task is still
				// running.
				Toast.makeText(MainActivity.this, "the file is downloading",
						Toast.LENGTH_SHORT).show();
			}

		});
		findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A press while a task runs only triggers fileInDownloading; after a task has
				// finished, a press starts a fresh one.
				downLoader.startDownLoad(MainActivity.this);
			}
		});

		findViewById(R.id.pause).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only sets a flag on the current task, so a press before the first start has no
				// effect.
				downLoader.pauseDownLoad(MainActivity.this);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}
