/*
 * An item that a Q stage moves: onFetchFrom does its work and reports success.
 */
package clx.qg;

public interface Qable {
	public boolean onFetchFrom(Q q);
	public void onFetchErrorFrom(Q q);
	public void setQ(Q q);
}
