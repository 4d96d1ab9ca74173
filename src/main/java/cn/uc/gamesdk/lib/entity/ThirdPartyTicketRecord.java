/*
 * Holds a third-party account's saved login ticket; toLoginVo copies only account type, account
 * and ticket into a new LoginVo, leaving displayName out.
 */
package cn.uc.gamesdk.lib.entity;

import cn.uc.gamesdk.lib.global.LoginVo;

/**
 * 第三方账号（账号类型大于700）登录成功后服务器下发的ticket，下次用它自动登录。
 */
public class ThirdPartyTicketRecord {
	public int accountType;
	public String account;
	public String ticket;
	/** 登录提示中显示的名字 */
	public String displayName;

	/**
	 * @return 用该ticket登录的参数
	 */
	public LoginVo toLoginVo() {
		LoginVo loginVo = new LoginVo();
		loginVo.setAccountType(accountType);
		loginVo.setAccount(account);
		loginVo.setTicket(ticket);
		return loginVo;
	}
}
