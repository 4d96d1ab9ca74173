/*
 * Checks that zone name, role id and role name are all non-empty, appending a note for each empty
 * one to the caller's builder so that several problems are reported together.
 */
package cn.uc.gamesdk.core.ctrl;

import cn.uc.gamesdk.lib.util.StringUtils;

/**
 * 检查游戏通知的区服与角色参数。
 */
public class ZoneParamValidator {

	/**
	 * @param msg 记下不合格的参数
	 * @return 区服名、角色编号、角色名都不为空
	 */
	public static boolean validate(String zoneName, String roleId, String roleName, StringBuilder msg) {
		boolean valid = true;
		String[] names = { "zoneName", "roleId", "roleName" };
		String[] values = { zoneName, roleId, roleName };
		// The loop does not stop at the first failure: an empty roleId and roleName append
		// "roleId为空;roleName为空;" and the method returns false.
		for (int i = 0; i < names.length; i++) {
			if (StringUtils.isEmpty(values[i])) {
				msg.append(names[i]).append("为空;");
				valid = false;
			}
		}
		return valid;
	}
}
