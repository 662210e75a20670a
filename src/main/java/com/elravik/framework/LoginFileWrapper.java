/*
 * Keeps one login-info string in a private file under the app's internal files directory, through
 * a lazily created shared instance. setContext must be called before saveToFile or getFileContent,
 * because writeFile and readFile open files through the stored Context. With it still null, both
 * fail inside their catch blocks and return false or an empty string. saveToFile overwrites the
 * whole file, and getFileContent reads it back, turning an empty result into null. The
 * URL-encoding helpers, date formatter and log wrappers use none of this class's fields.
 */
package com.elravik.framework;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;

public class LoginFileWrapper {
	private static final String mFileName = "WX_LOGIN_INFO.txt";
	private Context mContext = null;
	private static LoginFileWrapper mInstance = null;
	private static final String LOG_TAG = "LoginFileWrapper";

	public static LoginFileWrapper getInstance() {
		if (mInstance == null)
			mInstance = new LoginFileWrapper();
		return mInstance;
	}

	/**
	 * Drops the shared instance; the next getInstance builds a new one whose context is null, so
	 * setContext has to be called again.
	 */
	public static void release() {
		mInstance = null;
	}

	public void setContext(Context ctx) {
		mContext = ctx;
	}


	/**
	 * Returns null both when the file is absent or unreadable and when it is empty, since readFile
	 * reports all of these as an empty string.
	 */
	public String getFileContent() {
		String fileContent = null;
		String str = readFile(mFileName);
		if (str != null && str.length() > 0) {
			fileContent = str;
		}
		return fileContent;
	}

	public boolean saveToFile(String info) {
		boolean result = false;
		try {
			result = writeFile(mFileName, info);
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * MODE_PRIVATE replaces any existing content rather than appending. Returns true only after
	 * the bytes are written and the stream closed without an exception.
	 */
	protected boolean writeFile(String fileName, String writestr) {
		boolean result = false;
		LogD("writeFile:" + fileName + "," + writestr);
		try {
			FileOutputStream fout = mContext.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			try {
				// getBytes uses the platform default charset, which on Android is UTF-8, matching
				// the UTF-8 decoding in readFile.
				byte[] bytes = writestr.getBytes();

				fout.write(bytes);
			} finally {
				fout.close();
			}
			result = true;
		} catch (FileNotFoundException e) {
			LogE("writeFile error:FileNotFoundException", e);
		} catch (Exception e) {
			LogE("writeFile error:Exception", e);
		}
		return result;
	}

	/**
	 * The existence check looks in getFilesDir(), where openFileOutput writes and openFileInput
	 * reads.
	 */
	protected String readFile(String fileName) {
		String res = "";
		LogD("readFile:" + fileName);
		try {
			File f = new File(mContext.getFilesDir(), fileName);
			// next read file
			if (f.exists()) {
				FileInputStream fin = mContext.openFileInput(fileName);
				try {
					// The buffer is sized from available() and filled by a single read.
					int length = fin.available();

					byte[] buffer = new byte[length];
					fin.read(buffer);

					res = EncodingUtils.getString(buffer, "UTF-8");
				} finally {
					fin.close();
				}
			}
		} catch (FileNotFoundException e) {
			LogE("readFile error:FileNotFoundException", e);
		} catch (Exception e) {
			LogE("readFile error:Exception", e);
		}

		LogD("readFile string :" + res);

		return res;
	}



	/**
	 * Builds a new table with the same keys and each value URL-encoded as UTF-8, leaving the input
	 * untouched; for example "a b&c" becomes "a+b%26c". If UTF-8 were unsupported, the value would
	 * be replaced by the literal error text.
	 */
	protected Hashtable<String, String> enCodeHashtable(
			Hashtable<String, String> sendInfo) {
		Hashtable<String, String> sendInfoEn = new Hashtable<String, String>();

		Iterator<String> itr = sendInfo.keySet().iterator();

		String key, urlEnCode, value;

		while (itr.hasNext()) {
			key = itr.next();
			value = sendInfo.get(key);

			try {
				urlEnCode = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogE("URLEncoder.encode error", e);
				urlEnCode = "URLEncoder.encode error";
			}
			sendInfoEn.put(key, urlEnCode);
		}

		return sendInfoEn;
	}



	/**
	 * Inverse of enCodeHashtable: "a+b%26c" decodes back to "a b&c", so decoding an encoded table
	 * restores the original values.
	 */
	protected Hashtable<String, String> deCodeHashtable(
			Hashtable<String, String> sendInfo) {
		Hashtable<String, String> sendInfoDe = new Hashtable<String, String>();

		Iterator<String> itr = sendInfo.keySet().iterator();

		String key, urlDeCode, value;

		while (itr.hasNext()) {
			key = itr.next();
			value = sendInfo.get(key);

			try {
				urlDeCode = URLDecoder.decode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LogE("URLDecoder.decode error", e);
				urlDeCode = "URLDecoder.decode error";
			}
			sendInfoDe.put(key, urlDeCode);
		}

		return sendInfoDe;
	}

	protected String getDate() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd_hh:mm:ss");
		String res = sDateFormat.format(new Date());
		LogD("getDate:" + res);
		return res;
	}


	protected void LogE(String msg, Exception e) {
		if (e == null)
			PluginHelper.LogE(LOG_TAG, msg);
		else
			PluginHelper.LogE(LOG_TAG, msg, e);
	}

	protected void LogD(String msg) {
		try {
			PluginHelper.LogD(LOG_TAG, msg);
		} catch (Exception e) {
			LogE("LogD error", e);
		}
	}
}
