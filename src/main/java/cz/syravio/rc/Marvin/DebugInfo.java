/*
 * Process-wide in-memory debug log. The constructor appends a session header with the date and
 * build fields, msg adds timestamped lines, and err adds the exception with its stack trace,
 * collects the short text in lastError and, if crashHandler is set, sends it message 4243. The log
 * and lastError feed the bug-report dialog.
 */
package cz.syravio.rc.Marvin;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugInfo {
	static StringBuilder info=new StringBuilder(65536);
	static Context ctx=null;
	static SimpleDateFormat df=new SimpleDateFormat("HH:mm:ss"); 
	public static Handler crashHandler;
	public static String lastError="";
	static int OsVersion;
	
	DebugInfo() {
		info.append(new Date().toString()+"\n");
	  	try {
			// A non-numeric INCREMENTAL string makes OsVersion 0.
			OsVersion=Integer.parseInt(Build.VERSION.INCREMENTAL);
		}	
	  	catch(Exception e) {
	  		OsVersion=0;
	  	}
		msg("Starting app");
		info.append("Device: "+Build.DEVICE+"\n");
		info.append("Model: "+Build.MODEL+"\n");
		info.append("Host: "+Build.HOST+"\n");
		info.append("Display: "+Build.DISPLAY+"\n");
		info.append("Type: "+Build.TYPE+"\n");
		info.append("Version: "+Build.VERSION.INCREMENTAL+"\n");
	}
	
	static String getLastError() {
		String ret=lastError;
		lastError="";
		return ret;
	}
	
	public static String getStackTrace(Throwable aThrowable) {
	    Writer result = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(result);
	    aThrowable.printStackTrace(printWriter);
	    return result.toString();
	}

	/**
	 * msg and err are synchronized because the emulation thread calls them as well as activities,
	 * and both use the shared SimpleDateFormat, which is not thread-safe.
	 */
	public static synchronized void msg(String s) {
 		info.append(df.format(new Date())+": "+s+"\n");
	}
	
	public static synchronized void err(String s,Exception ex) {
		String ds=s+" - "+df.format(new Date())+": "+ex.getClass().getName()+":\n"+ex.getMessage()+"\n"+getStackTrace(ex);
		info.append(ds);
		lastError+=s+"\n";
		if(crashHandler!=null) crashHandler.sendMessage(Message.obtain(crashHandler,4243,null));
	}
}
