package panda0.natalia.Provider;

/**
 * <p>功能描述: 账号数据 (_id, key, value)</p>
 */
public class AccountData {
	private int id;
	private String key;
	private String value;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return id + ": " + key + " = " + value;
	}
}
