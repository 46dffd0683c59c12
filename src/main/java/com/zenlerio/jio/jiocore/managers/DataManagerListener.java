/*
 * Callbacks a data manager uses to report progress per data type: bytes, item counts, info
 * messages, and per-file and whole-class completion.
 */
package com.zenlerio.jio.jiocore.managers;

public interface DataManagerListener {
	
	public void transferClassByteProgress(int datatype,long size);
	public void transferClassItemProgress(int datatype,int count);
	public void transferInfo(int datatype,String msg);
	public void transferCompleteForDataClass(int datatype,int status);
	public void  transferCompleteForFile(int datatype,long size);
	
}
