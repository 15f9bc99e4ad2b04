/*
 * Describes one download for D (source link, target path, part limit) and receives its progress
 * and outcome.
 */
package clx.dm;

public interface Dable {

	/**
	 * D uses values above zero as its part limit and otherwise keeps ten.
	 */
	public abstract int getThreadNumber();

	public abstract String getPath();

	public abstract String getLink();

	public abstract Dable getRelated();

	public abstract void onDebugMsg(String msg);

	/**
	 * percent is 0 while the file length is unknown.
	 */
	public abstract void onProgress(String msg, int percent, long current);//进度

	public abstract void onPooled();//是否被放入队列

	public abstract void onWorking();//应该正在申请资源的状态

	public abstract void onConnected(boolean connected);//连接HOST情况

	public abstract void onDone(boolean complete);//是否完毕

}
