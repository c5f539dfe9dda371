/*
 * Callbacks the host drives: lifecycle (destroy, hide and show), per-frame updateFrame and
 * paintFrame with an AdaEGL20 context, and key, touch and gravity input.
 */
package adapter;

public interface AdaManager {
	/** 销毁 **/
	public void destroy();

	/** 销毁EGL **/
	public void destroyEGL(AdaEGL20 g);

	/** 获取每秒钟的刷屏频率 **/
	public int getFramePerSecond();

	/** 重力传感器 **/
	public void gravityChanged(float x, float y, float z);

	/** 后台运行时调用 **/
	public void hideNotify();

	/** 按键压下 **/
	public void keyPressed(int keyCode);

	/** 按键抬起 **/
	public void keyReleased(int keyCode);

	/** 绘制 **/
	public void paintFrame(AdaEGL20 g, boolean lost);

	/** 触摸事件 **/
	public void pointerDragged(int x, int y);
	public void pointerPressed(int x, int y);
	public void pointerReleased(int x, int y);

	/** 从后台运行恢复时调用 **/
	public void showNotify();

	/** 更新帧 **/
	public void updateFrame();
}
