/*
 * Result holder for guest binding that defaults to failure with an empty message until the setters
 * fill it.
 */
package cn.uc.gamesdk.core;

/**
 * 游客绑定的结果：外壳（回调code 2）把当前游客绑定到新账号后返回的是否成功与提示。
 */
public class UCBindGuestResult {
	private boolean success = false;
	private String msg = "";

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
