/*
 * Holds two public string fields, state and gameId, both "" by default.
 */
package cn.uc.gamesdk.lib.model;

/**
 * 按账号类型保存的合作方登录状态（如701的state和gameId）。
 */
public class AccountRecord {
	public String state = "";
	public String gameId = "";
}
