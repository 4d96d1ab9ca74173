/*
 * Plain holder for registration fields filled through setters; only the name and password can be
 * read back here.
 */
package cn.uc.gamesdk.lib.app.request;

/**
 * 注册请求的参数。
 */
public class RegisterRequest {
	private String nickName;
	private String name;
	private String email;
	private String mobile;
	private String password;
	/**
	 * Defaults to false and is set independently of password.
	 */
	private boolean randomPassword;

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setRandomPassword(boolean randomPassword) {
		this.randomPassword = randomPassword;
	}
}
