/*
 * Packs the app's save files into an in-memory zip for cloud upload, and writes a downloaded zip
 * back into internal storage. create gathers the top-level files plus ".usr" files at any depth
 * under CB and JB. Record stores (the names in rms_files or any ".ms" file) go through MS_RMS, and
 * other files are copied byte for byte; onLoad reverses this per entry after a path check.
 * saveIfModified starts an upload only when bModified is set and no upload is running, and
 * onUploaded ends it. tmPlayedInstance counts play time since the last upload or load.
 */
package velnerel.lib;

import android.content.ContextWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import velnerel.game.wjc.Tournament;

public class SaveFile {
	static final String TAG="SaveFile";
    final static String HEX = "0123456789ABCDEF";
    
    static final String[] rms_files={"CCC3cfg","CCCpd"};
    private static List<String> fileList = new ArrayList<String>();

    public static long tmPlayedInstance = 0;

    public static void updatePlayedTime()
    {
    	tmPlayedInstance+=GameView._dt;
    }

    public static long getCurrentProgress()
    {
    	return Tournament.my!=null? Tournament.my.Win+Tournament.my.Draw+Tournament.my.Lose : 0;
    }
    public static String getSaveTitle()
    {
    	return Tournament.my.toString();
    }
    
    /**
     * Set when an upload starts and cleared only by onUploaded, so saveIfModified does nothing in
     * between.
     */
    static boolean bInSaving = false;
    public static boolean bModified = false;    //用在Auto Save的條件

    public static void saveIfModified()
    {
    	if(bInSaving) return;
    	if(!bModified) return;
    	// Signed out, nothing uploads: the change waits for a sign-in instead of holding bInSaving.
    	if(!ArmActivity.mGPGS.isConnected()) return;
    	if(!isAllFileExist()) return;
    	// bModified is cleared before the upload starts, so a change made during the upload marks
    	// a new save.
    	bModified = false;
        bInSaving = true;
    	ArmActivity.mGPGS.saveDefault();
    }
    
    public static boolean isAllFileExist()
    {
    	MS_RMS rms;
        for(String s: rms_files) {
		    rms = new MS_RMS();
		    if (!rms.open(s, false))
                return false;
            rms.close();
	    }
    	return true;
    }
    
    public static void loadIfExist()
    {
    	bModified = false;
		ArmActivity.mGPGS.loadFromSnapshot();
    }
    
	/**
	 * pipe (or copy) all data from an InputStream to the given
	 * OutputStream. ...of course, it closes neither stream!
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
    private static void pipe(InputStream in, OutputStream out)
            throws IOException {
        byte[] buf = new byte[4096];
        int read;

        while (true) {
            read = in.read(buf);
            if (read == -1) {
                break;
            }
            out.write(buf, 0, read);
        }
    }
    
    /**
     * Returns the newest modification time among the rms_files stores. File.lastModified gives 0
     * for a missing file, so with none present the result is 0.
     */
    public static long getLastModifiedTimestamp(){
        ContextWrapper c = new ContextWrapper(ArmActivity.theActivity);
        long modtime=0,time;
        File root = c.getFilesDir();
        for( String s : rms_files) {
        	File file = new File(root, s);
        	time=file.lastModified();
        	if(time>modtime) modtime = time;
        }
        return modtime;
    }

    public static byte[] create() throws Exception,Error 	{
    	ByteArrayOutputStream bao = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bao);
        fileList.clear();
        
		File root = GameView.mContext.getFilesDir();
		// The files directory is scanned without recursion or filter, so its subdirectories are
		// skipped there; CB and JB are searched at any depth for ".usr" files.
		addFileList(root, null, false);
		addFileList(new File(root, "CB"), ".usr", true);
		addFileList(new File(root, "JB"), ".usr", true);
		
		MS_RMS rms;
		InputStream is;
		for (String f : fileList) {
			// Entry names are relative to the files directory: "<root>/CB/a.usr" becomes
			// "CB/a.usr".
			String name = f.substring(root.getAbsolutePath().length() + 1,	f.length());
			if (isRMSFile(name)) {
				rms = new MS_RMS();
				if(rms.open(name, false)){
					ZipEntry ze = new ZipEntry(name);
					zos.putNextEntry(ze);
					rms.pipe(zos);
					zos.closeEntry();
					rms.close();
				}				
			} 
			else {
				ZipEntry ze = new ZipEntry(name);
				zos.putNextEntry(ze);
				is = new FileInputStream(f);
				pipe(is, zos);
				is.close();
				zos.closeEntry();
			}
		}

		// release resource.
		zos.close();

		// The bytes are taken after zos.close has written the zip's central directory, which a
		// reader needs to list the entries.
		return bao.toByteArray();
	}

	private static void addFileList(File root, String ext, boolean recursive) {
		File[] files = root.listFiles();
		if (files == null || files.length <= 0)
			return;
		for (File f : files) {
			if (f.isFile()) {
				if (ext != null) {
					if (f.getName().endsWith(ext)) {
						fileList.add(f.getAbsolutePath());
					}
				} else {
					fileList.add(f.getAbsolutePath());
				}
			} else if (recursive) {
				addFileList(f, ext, recursive);
			}
		}
	}
	
    public static void onUploaded(){
        bInSaving = false;
		tmPlayedInstance=0;
    }
    
    /**
     * Deletes children first, since File.delete cannot remove a non-empty directory; clean()
     * applies this to the whole files directory, that directory included.
     */
    public static void clean(File file){
    	if(file.isDirectory()){
    		File[] files = file.listFiles();
    		for(File f : files)
    			clean(f);
    	}
		file.delete();    	
    }

    public static void clean(){
    	clean(GameView.mContext.getFilesDir());
    }
    
	/**
	 * Compares the whole relative name, so only a top-level entry matches rms_files, while any
	 * path ending in ".ms" counts.
	 */
	static boolean isRMSFile(String filename) {
		for (String s : rms_files) {
			if (filename.equals(s))
				return true;
		}
		if (filename.endsWith(".ms"))
			return true;
		return false;
	}

	// 防止 zip Path Traversal Vulnerability.
	private static void ensureZipPathSafety(final File outputFile, final File dstDir) throws Exception {
        final String dstDirCanonicalPath = dstDir.getCanonicalPath();
        final String outputFilCanonicalPath = outputFile.getCanonicalPath();
        if (!outputFilCanonicalPath.startsWith(dstDirCanonicalPath)) {
            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", outputFilCanonicalPath));
        }
    }

	public static void onLoad(byte[] data) throws IOException {
		if (data==null || data.length==0) {
			ArmActivity.mGPGS.saveDefault();
			return;
		}
		MS_RMS rms;
		File root = GameView.mContext.getFilesDir();
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data));
		ZipEntry ze;
		File file;

		while ((ze = zin.getNextEntry()) != null) {
			String name = ze.getName();

			file = new File(root, name);
			try {
				// An entry that resolves outside the files directory stops extraction, and entries
				// already written stay.
				ensureZipPathSafety(file, root);
			}catch (Exception e){
				e.printStackTrace();
				return;
			}

			// mkdirs also makes a directory at the entry's own path; the delete that follows
			// removes it, or an old file, so the entry can be created as a file.
			file.mkdirs();
			if (file.exists())
				file.delete();
			if (!isRMSFile(name)) {
				if (file.createNewFile()) {
					FileOutputStream fout = new FileOutputStream(file);
					// Reads only to the end of the current entry, since ZipInputStream reports end
					// of stream there.
					pipe(zin, fout);
					fout.flush();
					fout.close();
				}
			} else {
				rms = new MS_RMS();
				rms.open(name, true);
				rms.purge(zin);
				rms.close();
			}
			zin.closeEntry();
		}
		zin.close();
		tmPlayedInstance=0;
	}

    /**
     * Encodes the string's bytes in the platform default charset as two uppercase hex digits each;
     * "A" becomes "41".
     */
    public static String HexEncode(String data){
        StringBuilder sb = new StringBuilder("");
        byte[] raw = data.getBytes();

        for (int i=0;i<raw.length;i++) {
            int j = raw[i] & 0x0FF;
            sb.append(HEX.charAt(j>>4));
            sb.append(HEX.charAt(j&0x0F));
        }

        return sb.toString();
    }       

}
