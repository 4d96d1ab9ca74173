/*
 * Holds one int user type, 0 unless set, through a plain getter and setter.
 */
package cn.uc.gamesdk.lib.entity.account;

/**
 * 当前用户的记录。
 */
public class CurrentUserRecord {
	/** 用户类型，1表示资源更新前保存的用户 */
	private int userType = 0;

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}
}
