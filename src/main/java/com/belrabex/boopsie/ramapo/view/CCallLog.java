/*
 * Records user actions as one text line each in an app-private file, and replays the file as
 * numbered request headers. Every writer builds a GMT timestamp, a numeric action code and
 * comma-separated payload, then appends it, so entries build up until DeleteLogFile removes the
 * file. Phone numbers are stored only as a hex hash of their digits. Both AppendCallLog overloads
 * read entries back in write order, numbered from 1, and leave the file in place.
 */
package com.belrabex.boopsie.ramapo.view;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;

public class CCallLog
{
	/**
	 * Action codes written as each line's second field; each code is used by exactly one public
	 * Log method.
	 */
	static final int C_LOG_CALL = 500;
	static final int C_LOG_DIRECTIONS = 502;
	static final int C_LOG_GPS_DIRECTIONS = 503;
	static final int C_LOG_MAP_RANGE = 504;
	static final int C_LOG_SMS = 505;
	static final int C_LOG_MAILTO = 506;
	static final int C_LOG_MAP = 501;
	static final int C_LOG_EXTERNAL_URL = 507;
	static final int C_LOG_INTERNAL_URL = 508;
	static final int C_LOG_CURL_URL = 509;
		
	private static String CALL_LOG_NAME =            "calllog.txt";
	
	/**
	 * Mixes an int with shift-add and shift-xor steps; arithmetic wraps modulo 2^32 and each mask
	 * clears the sign-extended bits, so every right shift acts like >>>. Zero maps to zero.
	 */
	private static int hash_hash(int key)
	{
		 key += (key << 12);
		 key ^= (key >> 22) & 0x3ff;
		 key += (key << 4);
		 key ^= (key >> 9) & 0x7fffff;
		 key += (key << 10);
		 key ^= (key >> 2) & 0x3fffffff;
		 key += (key << 7);
		 key ^= (key >> 12) & 0xfffff;
		 return key;
	}
	
	/**
	 * Always emits eight lowercase hex digits, high nibble first with leading zeros: 255 gives
	 * 000000ff and -1 gives ffffffff.
	 */
	public static String toHex(int val) {
		StringBuffer sb = new StringBuffer();
		int itemp;
		for (int i = 28; i >= 0; i -= 4) {
			itemp = (val >> i) & 0x0f;
			sb.append(Character.forDigit(itemp, 16));
		}
		return sb.toString();
	}
		
	private static void logHashItem(Context ctx, int iCode, String sBPIN, int uiHash)
	{
		// Time is taken and formatted in GMT, so the text does not depend on the device's zone.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone(C_GMT));
		SimpleDateFormat sdf = new SimpleDateFormat(C_TIME_FORMAT);
		sdf.setTimeZone(now.getTimeZone());
		StringBuffer sb = new StringBuffer();
		FieldPosition pos = new FieldPosition(0);
		// This format overload requires a FieldPosition; the position it reports is not used.
		sb = sdf.format(now.getTime(), sb, pos);
		sb.append(',');
		sb.append(iCode);	
		sb.append(',');
		sb.append(toHex(uiHash));	
		String sLine = sb.toString();

		try {
			// MODE_APPEND creates the file if needed and keeps earlier lines; an IOException is
			// swallowed and the entry is lost.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					ctx.openFileOutput(CALL_LOG_NAME, Context.MODE_APPEND)));
			out.write(sLine);
			out.newLine();
			out.flush(); // Don't forget to flush!
			out.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Lets the readers skip opening the log when it has not been written yet.
	 */
	private static boolean CallLogRecordStoreExists(Context ctx)
	{
		boolean bRet = false;
		String [] asFiles = ctx.fileList();
		for (int i = 0; i < asFiles.length; i++) {
			if (asFiles[i].equalsIgnoreCase(CALL_LOG_NAME)) {
				bRet = true;
				break;
			}
		}
		return bRet;		
	}

	public static void DeleteLogFile(Context ctx) {
		try {
			ctx.deleteFile(CALL_LOG_NAME);
		} catch (Exception e) {
		}
	}	
	
	/**
	 * Adds headers B-Log-1, B-Log-2 and so on, one per stored line in file order; a read error
	 * stops adding but keeps the headers already set.
	 */
	public static void AppendCallLog(Context ctx, HttpGet http)
	{
		int ix = 1;
		// Add the ones in the record store.
		if (CallLogRecordStoreExists(ctx)) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(ctx.openFileInput(CALL_LOG_NAME)));
				String sLogEntry;
				while((sLogEntry = in.readLine())!= null) {
					http.addHeader(C_B_DASH_LOG_DASH + ix, sLogEntry);
					ix++;
				}
				in.close();
			} catch (IOException e) {

			}
		}
		return;
	}
	
	/**
	 * Writes the same entries as raw header text: lines A and B append "B-Log-1: A\r\n" and
	 * "B-Log-2: B\r\n" to sb.
	 */
	public static void AppendCallLog(Context ctx, StringBuffer sb)
	{
		int ix = 1;
		// Add the ones in the record store.
		if (CallLogRecordStoreExists(ctx)) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(ctx.openFileInput(CALL_LOG_NAME)));
				String sLogEntry;
				while ((sLogEntry = in.readLine()) != null) {
					sb.append(C_B_DASH_LOG_DASH);
					sb.append(ix);
					sb.append(':');
					sb.append(' ');
					sb.append(sLogEntry);
					sb.append("\r\n");					
					ix++;
				}
				in.close();
			} catch (IOException e) {

			}
		}

		return;
	}
	
	/**
	 * Line layout is timestamp,504,latlon,url,rest; only the URL and rest pass through the BBUtils
	 * encoders, and the lat/lon is written as given.
	 */
	public static void LogMapRange(
		Context ctx,
		String sUrl,
		String sLatLon,		
		String sRest
		)
	{
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone(C_GMT));
		SimpleDateFormat sdf = new SimpleDateFormat(C_TIME_FORMAT);
		sdf.setTimeZone(now.getTimeZone());
		StringBuffer sb = new StringBuffer();
		FieldPosition pos = new FieldPosition(0);
		sb = sdf.format(now.getTime(), sb, pos);
		sb.append(',');
		sb.append(C_LOG_MAP_RANGE);	
		sb.append(',');
		sb.append(sLatLon);
		sb.append(',');
		sb.append(BBUtils.UrlEncode(BBUtils.Utf8Encode(sUrl)));
		sb.append(',');
		sb.append(BBUtils.UrlEncode(BBUtils.Utf8Encode(sRest)));
		
		String sLine = sb.toString();

		try {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					ctx.openFileOutput(CALL_LOG_NAME, Context.MODE_APPEND)));
			out.write(sLine);
			out.newLine();
			out.flush(); // Don't forget to flush!
			out.close();
		} catch (IOException e) {
		}		
	}

	/**
	 * Shared writer for single-payload actions: timestamp,code,data with data unchanged.
	 */
	private static void logSingleString(int iCode, Context ctx, String sBPIN, String sData) {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone(C_GMT));
		SimpleDateFormat sdf = new SimpleDateFormat(C_TIME_FORMAT);
		sdf.setTimeZone(now.getTimeZone());
		StringBuffer sb = new StringBuffer();
		FieldPosition pos = new FieldPosition(0);
		sb = sdf.format(now.getTime(), sb, pos);
		sb.append(',');
		sb.append(iCode);	
		sb.append(',');
		sb.append(sData);	
		String sLine = sb.toString();

		try {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					ctx.openFileOutput(CALL_LOG_NAME, Context.MODE_APPEND)));
			out.write(sLine);
			out.newLine();
			out.flush(); // Don't forget to flush!
			out.close();
		} catch (IOException e) {
		}		
	}
	
	
	public static void LogCurlUrl(Context ctx, String sBPIN, String sUrl)
	{
		logSingleString(C_LOG_CURL_URL,ctx,sBPIN,sUrl);
	}

	public static void LogExternalUrl(Context ctx, String sBPIN, String sUrl)
	{
		logSingleString(C_LOG_EXTERNAL_URL,ctx,sBPIN,sUrl);
	}
	
	public static void LogInternalUrl(Context ctx, String sBPIN, String sUrl)
	{
		logSingleString(C_LOG_INTERNAL_URL,ctx,sBPIN,sUrl);
	}

	public static void LogMailTo(Context ctx, String sBPIN, String sTo)
	{
		logSingleString(C_LOG_MAILTO,ctx,sBPIN,sTo);
	}

	public static void LogViewOnMap(Context ctx, String sBPIN, String sLatLon)
	{
		logSingleString(C_LOG_MAP,ctx,sBPIN,sLatLon);
	}
	
	/**
	 * Shared by the two directions methods: timestamp,code,start,end with both points as given.
	 */
	private static void logDirs(Context ctx, int iCode, String sBPIN, String sLatLonStart, String sLatLonEnd)
	{
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone(C_GMT));
		SimpleDateFormat sdf = new SimpleDateFormat(C_TIME_FORMAT);
		sdf.setTimeZone(now.getTimeZone());
		StringBuffer sb = new StringBuffer();
		FieldPosition pos = new FieldPosition(0);
		sb = sdf.format(now.getTime(), sb, pos);
		sb.append(',');
		sb.append(iCode);	
		sb.append(',');
		sb.append(sLatLonStart);
		sb.append(',');
		sb.append(sLatLonEnd);
		
		String sLine = sb.toString();

		try {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					ctx.openFileOutput(CALL_LOG_NAME, Context.MODE_APPEND)));
			out.write(sLine);
			out.newLine();
			out.flush(); // Don't forget to flush!
			out.close();
		} catch (IOException e) {
		}
	}
	
	public static void LogDirections(Context ctx, String sBPIN, String sLatLonStart, String sLatLonEnd)
	{
		logDirs(ctx,C_LOG_DIRECTIONS,sBPIN,sLatLonStart,sLatLonEnd);
	}
	
	public static void LogGPSDirections(Context ctx, String sBPIN, String sLatLonStart, String sLatLonEnd)
	{
		logDirs(ctx,C_LOG_GPS_DIRECTIONS,sBPIN,sLatLonStart,sLatLonEnd);
	}
	
	/**
	 * Ignores non-digits, parses the first half of the digits (rounded down) as one decimal int
	 * and the rest as another, then logs the sum of hash_hash of each. For "555-1234" there are 7
	 * digits and dl is 3, so uiHash1 is 555 and uiHash2 is 1234; long halves wrap silently.
	 */
	private static void logNumersOfString(Context ctx, String sBPIN, String sData, int iCode)
	{
		int len = sData.length();
		int digits = 0;
		int i;
		for (i = 0; i < len; i++) {
			int c = sData.charAt(i);
			if ((c >= '0') && (c <= '9'))
				digits++;
		}
		int dl = digits / 2;
		int uiHash1 = 0;
		int uiHash2 = 0;
		int idig = 0;
		for (i = 0; i < len; i++) {
			int c = sData.charAt(i);
			if ((c >= '0') && (c <= '9')) {
				if (idig < dl) {
					uiHash1 *= 10;
					uiHash1 += (c - '0');
				} else {
					uiHash2 *= 10;
					uiHash2 += (c - '0');
				}
				idig++;
			}
		}
		int uiHash = hash_hash(uiHash1) + hash_hash(uiHash2);
		logHashItem(ctx,iCode,sBPIN,uiHash);
	}
	
	public static void LogCall(Context ctx, String sBPIN, String sPhone)
	{
		logNumersOfString(ctx,sBPIN,sPhone,C_LOG_CALL);
	}
	
	public static void LogSMS(Context ctx, String sBPIN, String sPhone)
	{
		logNumersOfString(ctx,sBPIN,sPhone,C_LOG_SMS);
	}

	/**
	 * These are declared after the methods that use them but are read only inside those methods,
	 * so class initialization has set them before any call.
	 */
	private static String C_GMT =                    "GMT";
	private static String C_TIME_FORMAT =            "yyyy-MM-dd HH:mm:ss";
	private static String C_B_DASH_LOG_DASH =        "B-Log-";
}
