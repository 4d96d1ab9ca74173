/*
 * When sent through ApiClient.request, each field becomes a "data" key of the same name. amount
 * goes out as the value of its decimal text, so 6.6f is sent as 6.6, and payType goes out as 0 if
 * never set.
 */
package cn.uc.gamesdk.lib.net.request;

/**
 * pay.page.wap.create的请求参数。
 */
public class CreateOrderRequest {
	private String sid;
	private float amount;
	private int payType;
	private String grade;
	private String roleId;
	private String roleName;
	private String customInfo;

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}
}
