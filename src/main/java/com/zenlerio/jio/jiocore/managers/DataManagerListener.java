package com.zenlerio.jio.jiocore.managers;

public interface DataManagerListener {
	
	public void onBytesUpdated(int datatype,long size);
	public void onCountUpdated(int datatype,int count);
	public void onDataClassFinished(int datatype,String msg);
	public void onTransferFinished(int datatype,int status);
	public void  onFileBytesTransferred(int datatype,long size);
	
}
