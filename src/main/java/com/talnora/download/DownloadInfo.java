/*
 * Holds one URL's download record, with one field per column of the download table. DownLoaderTask
 * fills it on the first attempt, raises downloadSize after every chunk, and hands it to
 * FileService to insert, update or delete the row.
 */
package com.talnora.download;

/**
 * 一个url的下载信息，与数据库中的一行对应
 */
public class DownloadInfo {
	/**
	 * The table has a column for this, but DownLoaderTask never sets it, so it stays 0 there.
	 */
	private int threadId;
	/** 远程文件大小 */
	private int fileSize;
	/** 已经下载的大小 */
	private int downloadSize;
	private String fileName;
	private String downUrl;
	private String saveFilePath;

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}

	public String getSaveFilePath() {
		return saveFilePath;
	}

	public void setSaveFilePath(String saveFilePath) {
		this.saveFilePath = saveFilePath;
	}
}
