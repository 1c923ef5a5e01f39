/*
 * Runnable posted to a Handler that passes the response stored by setResponse to the listener; set
 * it before posting.
 */
package cz.syravio.rc.Marvin;

class CallbackWrapper implements Runnable {
	
	private AsyncResponseListener listener;
	private String response;
	
	public CallbackWrapper(AsyncResponseListener listener) {
		this.listener = listener;
	}
	
	public void run() {
		listener.onResponseReceived(response);
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
