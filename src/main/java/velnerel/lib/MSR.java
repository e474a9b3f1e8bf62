/*
 * Reads numbered chunks from a packed .msr asset through one shared stream. The header is a
 * little-endian count N followed by N+1 offsets, so chunk i spans offset[i] up to offset[i+1].
 * Each loader sizes a buffer from two adjacent offsets and calls loadChunk. loadChunk moves the
 * stream to the chunk start and records in lPos where the read stopped, so chunks read in rising
 * order need no reopen.
 */
package velnerel.lib;

import android.graphics.Movie;

import java.io.InputStream;

public class MSR
{
	InputStream is = null;
	int offset[]	= null;
	/**
	 * Stream position as an absolute file offset; loadChunk compares it with the chunk offset to
	 * choose between skipping forward and reopening.
	 */
	int lPos		= 0;
	int nSize		= 0;
	String strChunkFile = "";
	int LastRID		= -1;
	String strFullPath;
	
	public synchronized int getSize() {
		return nSize-1;
	}
	
	public synchronized boolean openChunkFile(String filename)
	{
		if((filename+".msr").equals(strChunkFile))
			return true;
	
		if(is!=null) 
			closeChunkFile();
		
		strChunkFile = (filename+".msr");
		// Tries the folder named by ArmActivity.mResType first, then falls back to en/.
		if(!_openfile(ArmActivity.mResType + "/"+strChunkFile) &&
			!_openfile("en/"+strChunkFile))
		{
			strChunkFile = null;
			return false;
		}
		
		return true;
	}
	
	private synchronized boolean _openfile(String strFullPath)
	{
		try {
			is =GameView.mContext.getAssets().open(strFullPath);
			// The header stores the chunk count, and one more offset than that is needed to close
			// the last chunk.
			offset		= new int[nSize = readInt()+1];
			
			for(int i=0;i<nSize;i++)
				offset[i]	= readInt();
		} catch (Exception e) {
			return false;
		}
		
		lPos		= offset[0];
		this.strFullPath = strFullPath;
		return true;
		

	}
	
	public synchronized void loadChunk(int nRID, byte data[])
	{
		try {
			// The stream cannot seek backward, so a target before lPos reopens the asset and skips
			// from byte 0.
			if(lPos > offset[nRID])
			{
				is.reset();
				is.close();
				is = null;
				is =GameView.mContext.getAssets().open(strFullPath);					
				is.skip(offset[nRID]);
			}
				
			else if(lPos <offset[nRID]) {
				int skip = offset[nRID]-lPos;
				is.skip(skip);
			}
					
			is.read(data); lPos = offset[nRID+1];
		} catch (Exception e) {
		}
	}
	
	public synchronized int readInt() throws Exception {
				
		// Little-endian: the first byte read is the lowest.
		return
		(is.read())|(is.read()<<8)|(is.read()<<16)|(is.read()<<24);
	}
	
	public synchronized void closeChunkFile()
	{
		if(is!=null)
		{
			offset= null;
			try {
				is.close();
			} catch (Exception e) {
			}
			is = null;
			strChunkFile = null;
		}
	}
	
	public synchronized MMF loadChunkMMF(int nRID)
	{
		// Ids at or above the chunk count are rejected, because chunk nRID needs offset[nRID+1]
		// for its end.
		if(nRID>=getSize())
			return null;
		MMF mmf = new MMF();
		mmf.buffer = new byte[ offset[nRID+1] - offset[nRID]];
		loadChunk(nRID,mmf.buffer);
		return mmf;
	}
	
	
	public synchronized Movie loadChunkMovie(int nRID)
	{
		if(nRID>=getSize())
			return null;
		byte buffer[] = new byte[ offset[nRID+1] - offset[nRID]];
		loadChunk(nRID,buffer);
		return Movie.decodeByteArray(buffer, 0,buffer.length);
	}
	
	public synchronized Image loadChunkImage(int nRID)
	{
		if(nRID>=getSize())
			return null;
		byte buffer[] = new byte[ offset[nRID+1] - offset[nRID]];
		loadChunk(nRID,buffer);
		return Image.createImage(buffer, 0,buffer.length);
	}	
	
	public synchronized byte[] loadData(int nRID)
	{
		if(nRID>=getSize())
			return null;
		byte buffer[] = new byte[ offset[nRID+1] - offset[nRID]];
		loadChunk(nRID,buffer);
		return buffer;
	}	
	

}
