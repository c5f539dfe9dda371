package panda0.natalia.crasher.android;

/**
 * 用户日志类
 * 
 */
public class Breadcrumb {

	// 唯一的id，日志的生成时间
	private String uid_;
	// 日志的内容
	private String log_;

	/**
	 * 构造函数
	 * 
	 * @param uid
	 *            唯一的id，日志的生成时间
	 * 
	 * @param log
	 *            日志的内容
	 */
	public Breadcrumb(String uid, String log) {
		uid_ = uid;
		log_ = log;
	}

	public String uid() {
		return uid_;
	}

	/**
	 * 日志的内容
	 * 
	 * @return
	 */
	public String log() {
		return log_;
	}

}
