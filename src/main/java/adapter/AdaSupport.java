/*
 * Host hooks the game calls to show and hide native input, video and web views, read view data and
 * invoke named platform functions.
 */
package adapter;

public interface AdaSupport {
	/** 隐藏输入界面 **/
	public void hideInputView();

	/** 隐藏视频界面 **/
	public void hideVideoView();

	/** 隐藏网页界面 **/
	public void hideWebView();

	/** 调用方法 **/
	public boolean invokeFunction(String id, Object o1, Object o2);

	/** 显示输入界面 **/
	public void showInputView(String value, String hint, int type, int length);

	/** 显示视频界面 **/
	public void showVideoView(String videoPath, boolean exit);

	/** 显示网页界面 **/
	public void showWebView(String url, String title);

	/** 获取界面数据 **/
	public String getViewData();
}
