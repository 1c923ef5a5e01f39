package cz.syravio.rc.Marvin;

/**
 * setResponse must be called before posting; run() then delivers the response on the Handler's
 * thread.
 */
class CallbackWrapper implements Runnable {
	
	private AsyncResponseListener callbackActivity;
	private String response;
	
	public CallbackWrapper(AsyncResponseListener callbackActivity) {
		this.callbackActivity = callbackActivity;
	}
	
	public void run() {
		callbackActivity.onResponseReceived(response);
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
