/*
 * Holds the payment details the game sets: amount, role id, name and grade, custom info, notify
 * URL, the game's transaction number and whether continuous payment is allowed. Strings start as
 * "" and the amount as 0, so an unset field reads as empty rather than null.
 */
package cn.uc.gamesdk.lib.global;

/**
 * 游戏设置的支付信息。
 */
public class PaymentInfo {
	/**
	 * A float, so many decimal amounts are stored only approximately; 0.1f is not exactly 0.1.
	 */
	private float amount = 0;
	private String roleId = "";
	private String roleName = "";
	private String grade = "";
	private String customInfo = "";
	private String notifyUrl = "";
	private String transactionNumCP = "";
	private boolean allowContinuousPay = false;

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getCustomInfo() {
		return customInfo;
	}

	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public String getTransactionNumCP() {
		return transactionNumCP;
	}

	public void setTransactionNumCP(String transactionNumCP) {
		this.transactionNumCP = transactionNumCP;
	}

	public boolean isAllowContinuousPay() {
		return allowContinuousPay;
	}

	public void setAllowContinuousPay(boolean allowContinuousPay) {
		this.allowContinuousPay = allowContinuousPay;
	}

	@Override
	public String toString() {
		return "amount=" + amount + ",roleId=" + roleId + ",roleName=" + roleName + ",grade=" + grade
				+ ",customInfo=" + customInfo + ",notifyUrl=" + notifyUrl + ",transactionNumCP="
				+ transactionNumCP + ",allowContinuousPay=" + allowContinuousPay;
	}
}
