/*
 * Receives a request's body text, or the error marker the sender puts in its place.
 */
package cz.syravio.rc.Marvin;

public interface AsyncResponseListener {
	void onResponseReceived(String response);
}
