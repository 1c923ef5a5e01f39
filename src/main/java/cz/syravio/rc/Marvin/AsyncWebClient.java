package cz.syravio.rc.Marvin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class AsyncWebClient {
	/**
	 * The dialog of the request being sent; its sender keeps it and cancels it when it ends.
	 */
	static ProgressDialog pd;
	
	/**
	 * Sends the request (GET or POST) to the given URL.
	 * @param request an HttpUriRequest object that will be executed.
	 * @param callback an implementation of the AsyncResponseListener interface that
	 * should handle the response. The <code>onResponseReceived</code> method of this object
	 * will be called on the thread that sent the request.
	 */
	public static void sendRequest(HttpUriRequest request, AsyncResponseListener callback) {
		// A plain request has no dialog, so the sender must find nothing to cancel.
		pd=null;
		// The Handler binds to the calling thread's Looper, so the callback runs there; call this
		// from a thread that has one.
		new AsynchronousSender(request, new Handler(), new CallbackWrapper(callback)).start();
	}
	
	/**
	 * The sender dismisses the spinner when the request ends. Cancel only hides the dialog; the
	 * request goes on and the callback still fires.
	 */
	public static ProgressDialog sendRequestDlg(HttpUriRequest request, AsyncResponseListener callback,final Context dlgContext,String dlgTitle,int dlgIcon) {
		pd=new ProgressDialog(dlgContext);
		pd.setIcon(dlgIcon);
		pd.setTitle(dlgContext.getString(R.string.pleaseWait));
		pd.setCancelable(true);
		pd.setMessage(dlgTitle);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setButton("Cancel",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		pd.show();
		new AsynchronousSender(request, new Handler(), new CallbackWrapper(callback)).start();
		return pd;
	}
	
	public interface ISaveFileListener {
		void onFileSaved(String s);
	}
	
	/**
	 * The file is written to path+name, so path must end with a separator.
	 */
	public static void saveFile(Uri url,final String path,final String name,final Context context,int iconID,final ISaveFileListener	listener) throws URISyntaxException {
		sendRequestDlg(new HttpGet(new URI(url.toString())), new AsyncResponseListener() {
			public void onResponseReceived(String response) {
				// A reference comparison matches only because the sender passes these same
				// interned literals; a body that merely reads "ERR" is saved.
				if(response == "SRVERR"| response == "ERR")
					Toast.makeText(context,"DOWNLOAD ERROR",Toast.LENGTH_LONG).show();
				else if(response != "CANCEL") try {
					FileOutputStream fs=new FileOutputStream(path+name);
					try {
						// ISO-8859-1 writes each char 0–255 back as a single byte.
						OutputStreamWriter osw=new OutputStreamWriter(fs,Charset.forName("ISO-8859-1"));
						osw.write(response);
						osw.close();
					} finally {
						fs.close();
					}
					listener.onFileSaved(path+name);
				} catch (IOException e) {
					Toast.makeText(context,context.getString(R.string.errSaving),Toast.LENGTH_LONG).show();
				}
			}
		},context, context.getString(R.string.downloading)+name+"...",iconID);
	}
}
