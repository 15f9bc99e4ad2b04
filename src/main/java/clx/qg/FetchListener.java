/*
 * Receives each Qable that a Q stage hands downstream after its fetch succeeds.
 */
package clx.qg;

public interface FetchListener {
	void onFetched(Qable qable);
}
