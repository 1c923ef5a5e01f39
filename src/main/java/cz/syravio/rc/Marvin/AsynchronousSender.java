/*
 * Background thread that runs one HTTP request and posts the body through a Handler to the thread
 * that built it. All senders share one client and lock on it, so requests run one at a time.
 * Protocol failures, including statuses of 300 and up from the response handler, become SRVERR and
 * other exceptions ERR, so the listener always gets a string.
 */
package cz.syravio.rc.Marvin;

import android.app.ProgressDialog;
import android.os.Handler;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

class AsynchronousSender extends Thread { 
	private static final DefaultHttpClient httpClient = new DefaultHttpClient();
	private HttpUriRequest request;
	private Handler handler;
	private CallbackWrapper wrapper;
	/**
	 * The spinner of the request being sent when this sender was made (null for a plain request).
	 */
	private ProgressDialog pd = AsyncWebClient.pd;
	
	protected AsynchronousSender(HttpUriRequest request, Handler handler,CallbackWrapper wrapper) {
		this.request = request;
		this.handler = handler;
		this.wrapper = wrapper;
	}
	
	@Override
	public void run() {
		try {
	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        String response;
	        synchronized(httpClient) {
	            response = getClient().execute(request,responseHandler);
            }
			// The spinner is closed before the result is posted, on every path.
			if(pd!=null) pd.cancel();
	        wrapper.setResponse(response);
	        handler.post(wrapper);
		}
		catch(ClientProtocolException e) {
			if(pd!=null) pd.cancel();
			wrapper.setResponse("SRVERR");
			handler.post(wrapper);			
		}
		catch(Exception e) {
			if(pd!=null) pd.cancel();
			wrapper.setResponse("ERR");
			handler.post(wrapper);
		}
	}

	private HttpClient getClient() {
		return httpClient;
	}
}
