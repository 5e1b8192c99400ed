/*
 * Runs the downloader under Robolectric against a local HTTP server that serves 100000 random
 * bytes. The server is reached by pointing the JVM's HTTP proxy at it, so the example URL never
 * leaves the machine. Tests drive MainActivity by clicks, or EfunDownLoader directly. finishTasks
 * then waits for the background work and the main looper before the tests check recorded
 * callbacks, saved bytes, the tmp file and the stored record. Latches in the listener and in a
 * content observer hold the download thread at a chosen point.
 */
package com.talnora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.talnora.download.DownLoaderTask;
import com.talnora.download.DownloadInfo;
import com.talnora.download.EfunDownloadObserver;
import com.talnora.download.EfunDownLoader;
import com.talnora.download.listener.EfunDownLoadListener;
import com.talnora.downloader.R;
import com.talnora.service.FileService;
import com.talnora.stub.DownloadServer;
import com.talnora.utils.DownloadConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final String URL = "http://download.example/app/sample.apk";

	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	private DownloadServer server;
	/**
	 * 100000 bytes need about 13 reads of 8192, so a pause can land mid-download.
	 */
	private byte[] data = new byte[100000];
	private Context context = RuntimeEnvironment.getApplication();
	private List<String> calls = new ArrayList<>();
	/**
	 * The observer's thread appends here while the test thread polls the size.
	 */
	private List<Integer> updates = new CopyOnWriteArrayList<>();
	/**
	 * go starts at count 0, so update never blocks unless a test replaces it.
	 */
	private CountDownLatch reading = new CountDownLatch(1), go = new CountDownLatch(0);
	private EfunDownLoadListener listener = new EfunDownLoadListener() {
		public void update(int fileSize, int downLoadedSize) {
			updates.add(downLoadedSize);
			reading.countDown();
			try {
				go.await();
			} catch (InterruptedException e) {
			}
		}

		public void finish(String downUrl, String saveFilePath) {
			calls.add("finish " + downUrl + " " + saveFilePath);
		}

		public void unFinish() {
			calls.add("unFinish");
		}

		public void reachFile(int fileSize) {
			calls.add("reachFile " + fileSize);
		}

		public void remoteFileNotFind() {
			calls.add("remoteFileNotFind");
		}

		public void lackStorageSpace() {
			calls.add("lackStorageSpace");
		}

		public void fileInDownloading() {
			calls.add("fileInDownloading");
		}
	};

	@Before
	public void setUp() throws Exception {
		// Seed 1 gives the same bytes on every run.
		new Random(1).nextBytes(data);
		Files.write(new File(served.newFolder("app"), "sample.apk").toPath(), data);
		server = new DownloadServer(served.getRoot());
		// Each test resets the proxy because brokenConnectionKeepsWhatArrived points it elsewhere.
		proxyTo(server.getPort());
		// FileService keeps one database for the whole run: each test starts with no record
		DownloadInfo stale = new DownloadInfo();
		stale.setDownUrl(URL);
		FileService.delete(context, stale);
		// Robolectric's StatFs has no room until it is given some
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// MainActivity, as a person uses it

	@Test
	public void startsWithBarAndBothButtons() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertTrue(activity.findViewById(R.id.progressBar) instanceof ProgressBar);
		assertEquals("Download", ((Button) activity.findViewById(R.id.download)).getText());
		assertEquals("Pause", ((Button) activity.findViewById(R.id.pause)).getText());
	}

	@Test
	public void downloadSavesFileAndFillsBar() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.download).performClick();
		finishTasks();
		assertSaved(FileService.getDefaultSaveDirectory(activity));
		assertFalse(new File(FileService.getDefaultSaveDirectory(activity), "sample.tmp").exists());
		ProgressBar bar = activity.findViewById(R.id.progressBar);
		// Progress reaches the bar through the content observer, which can lag behind the task, so
		// this polls for up to 5 s.
		for (int i = 0; i < 500 && bar.getProgress() < data.length; i++) {
			Thread.sleep(10);
		}
		assertEquals(data.length, bar.getMax());
		assertEquals(data.length, bar.getProgress());
		assertTrue(ShadowLog.getLogsForTag("efun").stream().anyMatch(l -> l.msg.equals("finish download")));
	}

	@Test
	public void tapWhileDownloadingShowsToastAndStartsNoSecondTask() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.download).performClick();
		activity.findViewById(R.id.download).performClick();
		assertEquals("the file is downloading", ShadowToast.getTextOfLatestToast());
		finishTasks();
		assertEquals(1, ShadowLog.getLogsForTag("efun").stream().filter(l -> l.msg.equals("finish download")).count());
		// With no listener, a second start must still not fail. The test passes when nothing
		// throws and the queue drains.
		EfunDownLoader quiet = new EfunDownLoader();
		quiet.setDownUrl(URL);
		quiet.startDownLoad(context);
		quiet.startDownLoad(context);
		finishTasks();
	}

	@Test
	public void pauseKeepsProgressAndNextDownloadResumes() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		final CountDownLatch stored = new CountDownLatch(1), paused = new CountDownLatch(1);
		// This observer has no Handler, so onChange blocks the download thread right after the
		// first chunk is stored. The pause click lands before the next read, and counting down
		// paused lets the loop see it.
		activity.getContentResolver().registerContentObserver(DownLoaderTask.CONTENT_URI, false,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						stored.countDown();
						try {
							paused.await();
						} catch (InterruptedException e) {
						}
					}
				});
		activity.findViewById(R.id.download).performClick();
		stored.await(10, TimeUnit.SECONDS);
		activity.findViewById(R.id.pause).performClick();
		paused.countDown();
		finishTasks();
		String dir = FileService.getDefaultSaveDirectory(activity);
		// The kept count must match the tmp file's length. The final file must not exist yet.
		int kept = FileService.getLocalData(context, URL).getDownloadSize();
		assertTrue(kept > 0 && kept < data.length);
		assertEquals(kept, new File(dir, "sample.tmp").length());
		assertFalse(new File(dir, "sample.apk").exists());

		// The second click sends a Range request from the kept count. assertSaved proves the
		// appended rest lines up with the first part byte for byte.
		activity.findViewById(R.id.download).performClick();
		finishTasks();
		assertSaved(dir);
	}

	// EfunDownLoader with a caller's own folder and listener

	@Test
	public void ownFolderGetsFileAndCallbacks() throws Exception {
		String dir = new File(Environment.getExternalStorageDirectory(), "mine").getPath();
		start(URL, dir);
		// update calls go to updates, not calls, so only reachFile and finish appear here.
		assertEquals(List.of("reachFile " + data.length, "finish " + URL + " " + dir + "/sample.apk"), calls);
		assertSaved(dir);
	}

	@Test
	public void missingRemoteFileLeavesNothing() throws Exception {
		File dir = served.newFolder("missing");
		start("http://download.example/app/none.apk", dir.getPath());
		assertEquals(List.of("remoteFileNotFind"), calls);
		// The folder stays empty because mkdirs and the tmp file both come after the 404 check.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void shortStorageDownloadsNothing() throws Exception {
		File dir = served.newFolder("short");
		// Ten free blocks are too little room for 100000 bytes. The space check comes before the
		// record is inserted, so no record is left.
		ShadowStatFs.registerStats(dir, 10, 10, 10);
		start(URL, dir.getPath());
		assertEquals(List.of("reachFile " + data.length, "lackStorageSpace"), calls);
		assertEquals(0, dir.list().length);
		assertNull(FileService.getLocalData(context, URL));
	}

	@Test
	public void brokenConnectionKeepsWhatArrived() throws Exception {
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/", exchange -> {
			// The server announces the full length but sends 1000 bytes and closes. Whether the
			// read fails or ends early, the result is unFinish, and both the tmp file and the
			// record keep those 1000 bytes.
			exchange.sendResponseHeaders(200, data.length);
			OutputStream out = exchange.getResponseBody();
			out.write(data, 0, 1000);
			out.close();
		});
		broken.start();
		proxyTo(broken.getAddress().getPort());
		File dir = new File(Environment.getExternalStorageDirectory(), "broken");
		start(URL, dir.getPath());
		broken.stop(0);
		assertEquals(List.of("reachFile " + data.length, "unFinish"), calls);
		assertEquals(1000, FileService.getLocalData(context, URL).getDownloadSize());
		assertEquals(1000, new File(dir, "sample.tmp").length());
	}

	// the rules the jobs rest on

	@Test
	public void localDataNeedsExactlyOneRow() {
		DownloadInfo info = new DownloadInfo();
		info.setDownUrl(URL);
		// Reset first so that cursors leaked by earlier code are not counted.
		ShadowCloseGuard.reset();
		assertNull(FileService.getLocalData(context, URL));
		FileService.insertDownloadInfo(context, info);
		assertEquals(URL, FileService.getLocalData(context, URL).getDownUrl());
		FileService.insertDownloadInfo(context, info);
		// Two rows for one URL give null, just as zero rows do.
		assertNull(FileService.getLocalData(context, URL));
		// every lookup closes its cursor
		assertEquals(List.of(), ShadowCloseGuard.getErrors());
	}

	@Test
	public void progressStoredWhileObserverReadsIsForwarded() throws Exception {
		DownloadInfo info = new DownloadInfo();
		info.setDownUrl(URL);
		info.setDownloadSize(1);
		FileService.insertDownloadInfo(context, info);
		EfunDownloadObserver observer = new EfunDownloadObserver(context, context.getContentResolver(), URL);
		observer.setLoadListener(listener);
		// The first update blocks on go after counting down reading. A second change is stored
		// while it waits, and both sizes must still arrive in order.
		go = new CountDownLatch(1);
		observer.onChange(false);
		reading.await(10, TimeUnit.SECONDS);
		info.setDownloadSize(2);
		FileService.update(context, info);
		observer.onChange(false);
		go.countDown();
		for (int i = 0; i < 200 && updates.size() < 2; i++) {
			Thread.sleep(10);
		}
		assertEquals(List.of(1, 2), updates);
	}

	@Test
	public void tmpNameSwapsTheExtension() {
		assertEquals("sample.tmp", FileService.getFileNameTmp(URL));
		// A name with no dot is replaced whole, giving tmp.
		assertEquals("tmp", FileService.getFileNameTmp("http://download.example/app/sample"));
	}

	@Test
	public void configIsMinusOneWhenMissingOrNotANumber() {
		assertEquals(-1, DownloadConfig.getConfig(context, URL));
		// A value that is not a number reads as -1, the same as a missing one.
		context.getSharedPreferences("DownloadConfig", Context.MODE_PRIVATE).edit().putString(URL, "x").commit();
		assertEquals(-1, DownloadConfig.getConfig(context, URL));
		DownloadConfig.saveConfig(context, URL, 5);
		assertEquals(5, DownloadConfig.getConfig(context, URL));
	}

	private static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		// HttpURLConnection reads these properties for later http connections, so every request
		// goes to the given local port.
		System.setProperty("http.proxyPort", "" + port);
	}

	/** Waits for the downloads queued so far, then runs what they posted to the main thread. */
	private static void finishTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after the
		// tasks queued before it. Idling the main looper then runs their onPostExecute.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertSaved(String dir) throws Exception {
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "sample.apk").toPath()));
	}

	private void start(String url, String dir) throws InterruptedException {
		EfunDownLoader downLoader = new EfunDownLoader();
		downLoader.setDownUrl(url);
		downLoader.setSaveDirectoryPath(dir);
		downLoader.setDownLoadListener(listener);
		downLoader.startDownLoad(context);
		finishTasks();
	}
}
