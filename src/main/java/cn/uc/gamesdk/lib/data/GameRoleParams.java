/*
 * Mutable bean for the role and zone a game reports. All five fields start as empty strings, and
 * only the role name and zone name have getters here.
 */
package cn.uc.gamesdk.lib.data;

/**
 * 游戏提交的角色信息。
 */
public class GameRoleParams {
	private String roleId = "";
	private String roleLevel = "";
	private String roleName = "";
	private String zoneId = "";
	private String zoneName = "";

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public void setRoleLevel(String roleLevel) {
		this.roleLevel = roleLevel;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}
}
