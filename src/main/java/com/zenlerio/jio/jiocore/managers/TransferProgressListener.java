package com.zenlerio.jio.jiocore.managers;

public interface TransferProgressListener {
	public void onProgress(int datatype,int count,long total);
}
