/*
 * Keeps a small record file in app-private storage as one in-memory buffer led by a 4-byte
 * big-endian CRC-32. Write mode allocates RMS_MAX_SIZE bytes and appends at nPosition from offset
 * 4; close then stamps the CRC, scrambles the buffer and writes it out. Read mode loads the whole
 * file, unscrambles it and checks the CRC, and the read methods must then consume values in the
 * order they were written. The static SECURE_LEVEL picks the CRC seed and whether scrambling
 * happens.
 */
package velnerel.lib;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class MS_RMS
{
	private int				nPosition;					//파일포인터
	public int				nFileSize;
	private FileInputStream	hInFile;
	private FileOutputStream	hOutFile;
	private boolean			bWriteMode = false;
	byte[]	iobuffer = null;						//파일입출력버퍼
	public	int RMS_MAX_SIZE = 4096;
    public static int SECURE_LEVEL = 0;				// >0: keyed CRC seed, >=2: contents also scrambled
    /**
     * With -1 the crc routine gives standard CRC-32; a file written under one seed will normally
     * fail the check under the other.
     */
    private int crcSeed = -1;
    private int otpSeed = 20110420;
    private byte[] keyBytes;
    /**
     * Static and reseeded with otpSeed before each use, so encrypt and decrypt draw the same
     * 256-byte pad every time.
     */
    static Random rnd = new Random();
    byte[]	otp = new byte[256];
    String strKey;
    
	//crc table for the CRC-32. The poly is 0x edb88320
	private int  crc_table[] = null;

	public MS_RMS() {
	    init();
    }

    public MS_RMS(int nMaxSize) {
        RMS_MAX_SIZE = nMaxSize;
        init();
    }

    /**
     * init runs first, so this key replaces the device-derived keyBytes.
     */
    public MS_RMS(String strKey) {    	
		init();
    	keyBytes = strKey.getBytes();
    }

    public void init() {
	    if (SECURE_LEVEL > 0) {
	        crcSeed = 1801680230;
	    } else
	        crcSeed = -1;
	    otpSeed = 20110420;
	    try {
			// The scrambling key comes from the device's ANDROID_ID; any failure here, including a
			// null value, falls back to a fixed string.
			keyBytes = Settings.System.getString(GameView.mContext.getContentResolver(),
	                Settings.System.ANDROID_ID).getBytes();
		} catch (Exception e) {
			keyBytes = "88Light".getBytes();
		} 
    }
    
    public static void delete(String strKey) {
    	ContextWrapper cw = new ContextWrapper(GameView.mContext);
    	try {
    		cw.deleteFile(strKey);
    	} catch (Exception e) {    		
    	}
    }

	public boolean open(String strKey,boolean writemode)
    {
		nPosition	= 0;
		bWriteMode = writemode;
		hInFile = null;
		hOutFile = null;
		this.strKey = strKey;
		ContextWrapper cw = new ContextWrapper(GameView.mContext);
		
		if(!writemode)
		{
			try {
				hInFile = cw.openFileInput(strKey);
				iobuffer = new byte[hInFile.available()];
		        hInFile.read(iobuffer);
			} catch (Exception e) {
				return false;
			}

			try {
				nFileSize = iobuffer.length - 4;
				decrypt();
				// readInt consumes the stored CRC at offset 0 and leaves nPosition at 4, the first
				// payload byte; on a mismatch the file is closed and open reports failure.
				if(readInt() ==  crc(iobuffer,4,iobuffer.length - 4,crcSeed))
					return true;
				close();
				return false;
			} catch (Exception e) {
				Log.d("RMS","RMS.open():"+e.toString());
				return false;
			}        
		}		
		else
		{
			try {
				iobuffer	= new byte[RMS_MAX_SIZE];
				// Bytes 0..3 are reserved for the CRC that close fills in.
				nPosition = 4;
				nFileSize = RMS_MAX_SIZE - 4;
			} catch (Exception e) {
				Log.d("RMS","RMS.open():"+e.toString());
				return false;
			}
			return true;
		}
		
		
    }
	
	
	
	
	public void close()
	{
		try {
			if(bWriteMode)
			{
				ContextWrapper cw = new ContextWrapper(GameView.mContext);
				// Storage is untouched in write mode until this point, where the file's contents
				// are replaced.
				hOutFile = cw.openFileOutput(strKey,Context.MODE_PRIVATE);
				// The CRC has to be taken before encrypt, because open checks it after decrypt.
				writeInt(iobuffer, 0, crc(iobuffer,4,nPosition-4,crcSeed));
				encrypt();
				// encrypt ran over the whole buffer, but the pad for byte i depends only on i and
				// the key, so writing just the first nPosition bytes still decrypts correctly.
				hOutFile.write(iobuffer,0,nPosition);
				hOutFile.close();
				hOutFile	= null;
				iobuffer    = null;
			}
			
			if(hInFile != null)
			{
				hInFile.close();
				hInFile	= null;
				iobuffer    = null;
			}
			
		} catch (Exception e) {
			Log.d("RMS","RMS.close():"+e.toString());	
		}
	}	
	
	
	
	public void pipe(OutputStream os) throws IOException
	{
		// Copies every byte from nPosition to the end of the buffer to os and marks them consumed.
		os.write(iobuffer,nPosition,iobuffer.length - nPosition);
		nPosition = iobuffer.length;
	}
	
	
	
	public void purge(InputStream is) throws IOException 
	{
		// Appends a whole stream in 4 KB reads; input larger than the space left after nPosition
		// makes the copy throw.
		byte[] buffer = new byte[4096];
		int i = 0;
		while((i = is.read(buffer)) != -1)
			writeByteArray(buffer, 0 ,i);
	}

    void decrypt() {
        if (SECURE_LEVEL < 2) return;
        rnd.setSeed(otpSeed);
        rnd.nextBytes(otp);
        int nLength = keyBytes.length;
        int nPadIndex = 0;
        for (int i = 0; i < iobuffer.length; i++) {
            byte cS = iobuffer[i];
            // The pad index is a running sum of key bytes, cycling through the key, masked to the
            // 256-entry pad.
            nPadIndex += keyBytes[i % nLength];
            cS -= otp[nPadIndex & 0xFF];
            iobuffer[i] = cS;
        }
    }
    void encrypt() {
        if (SECURE_LEVEL < 2) return;
        rnd.setSeed(otpSeed);
        rnd.nextBytes(otp);
        int nLength = keyBytes.length;
        int nPadIndex = 0;
        for (int i = 0; i < iobuffer.length; i++) {
            byte cS = iobuffer[i];
            nPadIndex += keyBytes[i % nLength];
            cS += otp[nPadIndex & 0xFF];
            iobuffer[i] = cS;
        }
    }    
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	
	public boolean eof() {
		// True when fewer than 4 bytes remain: with a 12-byte buffer, position 8 still allows one
		// int and position 9 does not.
		return 	(nPosition+4) > iobuffer.length;
	}

	
	
	public boolean readBool() {
		return readInt() == 1;
	}
	
	
	public byte readByte() {
		return  iobuffer[nPosition++];
	}
	
	
	public int readInt() {
		int nResult = readInt(iobuffer,nPosition);
		nPosition += 4;
		return nResult;
	}
	
	
	public int readInt(byte buffer[], int nOffset) {
		// Big-endian, the reverse of MSR.readInt's byte order; each byte is masked to stop sign
		// extension.
		return	(
				((buffer[nOffset] & 0xFF) << 24) +
				((buffer[nOffset+1] & 0xFF) << 16) +
				((buffer[nOffset+2] & 0xFF) << 8) +
				((buffer[nOffset + 3] & 0xFF))
				);
	}
	
	
	public long readLong() {
		long lResult = 0;
		for(int i=0,offset = 56; i < 8; i++,offset -= 8)
			lResult |= (((long)(iobuffer[nPosition++] & 0xFF)) << offset);
	    return lResult;
	}
	
	
	public void readIntArray(int target[]) {
		for(int i = 0;i <target.length;i++)
			target[i] = readInt();
	}
	
	
	public void readByteArray(byte target[]) {
		System.arraycopy(iobuffer,nPosition,target,0,target.length);
		nPosition += target.length;
	}
	
	
	public String readString(int nLength) {
		byte [] buffer = new byte[nLength];
		readByteArray(buffer);
		// trim strips the zero padding that writeString adds, along with any leading or trailing
		// spaces.
		return new String(buffer).trim();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public void writeBool(boolean in) {
		// Stored as a full 4-byte int, so readBool returns true only for the value 1.
		writeInt(in?1:0);
	}	
	
	
	public void writeByte(byte in) {
		iobuffer[nPosition++] = in;
	}
	
	
	public void writeInt(int in)
	{
		writeInt(iobuffer, nPosition, in);
		nPosition+=4;		
	}
	
	
	public void writeInt(byte buffer[], int nOffset, int in) {
		buffer[nOffset + 3] = (byte)(in & 0xFF);
		buffer[nOffset + 2] = (byte)((in>>8) & 0xFF);
		buffer[nOffset + 1] = (byte)((in>>16) & 0xFF);
		buffer[nOffset + 0] = (byte)((in>>24) & 0xFF);
	}
	
	
	public void writeLong(long lData)
	{
		writeInt((int) ((lData >> 32) & 0xFFFFFFFF));			
		writeInt((int) ((lData >> 0) & 0xFFFFFFFF));
	}
	
	
	public void writeIntArray(int source[])
	{
		for(int i =0;i<source.length;i++)
			writeInt(source[i]);
	}	
	
	
	public void writeByteArray(byte source[])
	{
		System.arraycopy(source, 0, iobuffer, nPosition, source.length);
		nPosition+=source.length;
	}
	
	
	public void writeByteArray(byte source[],int nOffset,int nLength)
	{
		System.arraycopy(source, nOffset, iobuffer, nPosition, nLength);
		nPosition+=nLength;
	}
	
	
	public void writeString(String source,int nMaxLength)
	{		
		byte buffer[] = new byte[nMaxLength];
		// Bytes use the platform default charset and the rest of the field stays zero; a string
		// whose bytes exceed nMaxLength makes the copy throw.
		System.arraycopy(source.getBytes(), 0, buffer, 0,	source.getBytes().length);
		writeByteArray(buffer,0, nMaxLength);		
	}



	////////////////////////////////////////////////////////////////////////////////////////////////////
	// CRC32 built-in function	
	 
	    /**
	     * Update a running CRC with the bytes buf[0..len-1]--the CRC should be
	     * initialized to all 1's, and the transmitted value is the 1's complement of
	     * the final running CRC (see the crc() routine below)).
	     */
	    protected int update_crc(int crc, byte buf[], int offset, int len)
	    {
	    	int n;
	    	if (crc_table == null)
	    		make_crc_table();
	    	for (n = 0; n < len; n++) {
	    		crc = crc_table[(crc ^ buf[n + offset]) & 0xff] ^ (crc >>> 8);
	    	}
	    	return crc;
	    }
	 
	 
	    /**
	     * Return the CRC of the bytes buf[0..len-1].
	     */
	    protected int crc(byte buf[], int offset, int len, int crc_seed)
	    {
	    	 // With seed -1 and the final inversion this is standard CRC-32; for example, empty
	    	 // input returns 0.
	    	 return update_crc(crc_seed, buf, offset, len) ^ 0xffffffff;
	    }
	    
		    
	    /**
	     * Make the table for a fast byte-wise CRC-32 calculation.
	     */
	    protected void make_crc_table()
    {
        int c;
        int n, k;

        crc_table = new int[256];
        for (n = 0; n < 256; n++) {
            c = n;
            for (k = 0; k < 8; k++)
		        if ((c & 1) == 1)
	                c = 0xedb88320 ^ (c >>> 1);
		        else
			        c >>>= 1;
            crc_table[n] = c;
        }
    }

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
}
