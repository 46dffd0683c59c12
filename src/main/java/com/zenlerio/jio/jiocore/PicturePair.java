/*
 * Holds the shared state of a picture-pairing step: one picture index and one peer id for each
 * side, plus lookups from a picture index to its small and big drawable.
 */
package com.zenlerio.jio.jiocore;

import com.zenlerio.jio.switchapp.R;

public class PicturePair 
{
	private static PicturePair INSTANCE = null;
	
	private int firstIndex = -1;
	
	private int secondIndex = -1;
	
	private String firstPeerId;
	
	private String secondPeerId;

	protected PicturePair()
	{
		super();
	}
	
	public static PicturePair getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new PicturePair();
		}
		return INSTANCE;
	}

	public void reset()
	{
		// Clears only the indices and leaves the peer ids. Afterwards both indices are -1, so
		// isMatched reports true until an index is set.
		firstIndex = -1;
		secondIndex = -1;
	}
	
	public int getSecondIndex()
	{
		return secondIndex;
	}

	public void setSecondIndex(int secondIndex)
	{
		this.secondIndex = secondIndex;
	}

	public int getFirstIndex()
	{
		return firstIndex;
	}

	public void setFirstIndex(int firstIndex)
	{
		this.firstIndex = firstIndex;
	}

	public String getFirstPeerId()
	{
		return firstPeerId;
	}

	public void setFirstPeerId(String fierstPeerId)
	{
		this.firstPeerId = fierstPeerId;
	}

	public String getSecondPeerId()
	{
		return secondPeerId;
	}

	public void setSecondPeerId(String secondPeerId)
	{
		this.secondPeerId = secondPeerId;
	}
	
	public boolean isMatched()
	{
		// Compares the indices only, not the peer ids: first 2 and second 2 match, while 2 and 1
		// do not.
		return (firstIndex == secondIndex);
	}
	
	public static int getPictureResource(int index)
	{
		// Indices 0 to 2 map to the three pictures; any other index returns 0.
		int imageId = 0;
		switch(index)
		{
		case 0: imageId = R.drawable.picpair_1;
			break;
			
		case 1: imageId = R.drawable.picpair_2;
			break;
			
		case 2: imageId = R.drawable.picpair_3;
			break;
		}
		
		return imageId;
	}
	
	public static int getBigPictureResource(int index)
	{
		int imageId = 0;
		switch(index)
		{
		case 0: imageId = R.drawable.picpair_1_big;
			break;
			
		case 1: imageId = R.drawable.picpair_2_big;
			break;
			
		case 2: imageId = R.drawable.picpair_3_big;
			break;
		}
		
		return imageId;
	}
}
