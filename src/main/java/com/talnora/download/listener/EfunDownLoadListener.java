package com.talnora.download.listener;

/**
 * Sizes are ints, as read from the local database. MainActivity uses them directly as the progress
 * bar's maximum and position.
 */
public interface EfunDownLoadListener {

	/**
	 * 更新进度条
	 * @param fileSize  远程文件大小
	 *        downLoadedSize  已经下载的文件大小
	 * */
	public void update(int fileSize, int downLoadedSize);
	
	
	
	/**
	 * 下载完成
	 * @param downUrl  下载的url地址
	 *        saveFilePath  存放的路径
	 * */
	public void finish(String downUrl,String saveFilePath);
	/**
	 * 下载被迫中止
	 * */
	public void unFinish();
	
	
	/**
	 * 接收获取到远程文件的大小
	 * 此步可以判断本地手机的存储空间是否足够
	 * */
	public void reachFile(int fileSize);
	
	/**
	 * 远程文件没有找到
	 * */
	public void remoteFileNotFind();
	
	
	/**
	 * 所需要的存储空间不足
	 * */
	public void lackStorageSpace();
	
	/**
	 * 文件已经在下载了
	 * */
	public void fileInDownloading();
	
	
}
