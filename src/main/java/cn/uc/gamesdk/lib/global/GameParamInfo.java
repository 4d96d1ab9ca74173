/*
 * Holds the game's cpId, gameId and serverId, each 0 until set, together with a FeatureSwitch.
 */
package cn.uc.gamesdk.lib.global;

/**
 * 游戏初始化时传入的游戏参数。
 */
public class GameParamInfo {
	private int cpId = 0;
	private int gameId = 0;
	private int serverId = 0;
	/**
	 * Starts as a fresh all-false FeatureSwitch, so getFeatureSwitch returns non-null unless
	 * setFeatureSwitch was given null.
	 */
	private FeatureSwitch featureSwitch = new FeatureSwitch();

	public int getCpId() {
		return cpId;
	}

	public void setCpId(int cpId) {
		this.cpId = cpId;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public FeatureSwitch getFeatureSwitch() {
		return featureSwitch;
	}

	public void setFeatureSwitch(FeatureSwitch featureSwitch) {
		this.featureSwitch = featureSwitch;
	}
}
