/*
 * Holds two boolean feature switches set during game initialization, both false until a setter
 * changes them.
 */
package cn.uc.gamesdk.lib.global;

/**
 * 游戏初始化时设置的功能开关。
 */
public class FeatureSwitch {
	private boolean enablePayHistory = false;
	private boolean enableUserChange = false;

	public void setEnablePayHistory(boolean enablePayHistory) {
		this.enablePayHistory = enablePayHistory;
	}

	public boolean isEnableUserChange() {
		return enableUserChange;
	}

	public void setEnableUserChange(boolean enableUserChange) {
		this.enableUserChange = enableUserChange;
	}
}
