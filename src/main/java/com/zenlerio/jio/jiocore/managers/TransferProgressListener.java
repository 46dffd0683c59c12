/*
 * Receives a data type's item count and byte total after counting.
 */
package com.zenlerio.jio.jiocore.managers;

public interface TransferProgressListener {
	public void initItemCount(int datatype,int count,long total);
}
