/*
 * Reads a whole file into a byte array and writes a byte array to a file, printing or ignoring I/O
 * errors rather than passing them on.
 */
package com.renvodor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class IOUtil {
	public static byte[] getByte(File file) throws Exception {
		byte[] byteData = null;
		// A missing or empty file has length zero and yields null, not an empty array.
		if (file.length() != 0) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
				byteData = new byte[(int) file.length()];
				int len = 0;
				// Copying through the stream makes the result hold only the bytes actually read,
				// whatever the buffer size.
				while ((len = fis.read(byteData)) != -1) {
					bos.write(byteData, 0, len);
				}
				bos.close();
				byteData = bos.toByteArray();
			} catch (IOException e) {
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {}
			}
		}
		return byteData;
	}
	
	public static byte[] getByte(String filename) throws Exception {
		return getByte(new File(filename));
    }

	public static void SaveFile(String filename, byte[] data) { 
		if(data==null)
			return;
		File file=new File(filename);
		FileOutputStream fs = null;
		try {
			// Opening without append mode replaces any existing content.
			fs = new FileOutputStream(file);
			fs.write(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fs != null)
					fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
