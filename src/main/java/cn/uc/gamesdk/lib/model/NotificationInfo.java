/*
 * Carries one message between the server response, NotificationDao and the display code; each
 * field matches the notification column of the same name written in snake case. Defaults such as
 * msgId -1, displayTime 5 and msgRate 1 apply to instances built without those values.
 */
package cn.uc.gamesdk.lib.model;

/**
 * 一条运营消息（msg.tips.list返回的msgs之一）。
 */
public class NotificationInfo {
	/** 消息内容 */
	private String content = "";
	/** 点击消息打开的页面地址 */
	private String contentUrl = "";
	/** 每条提示显示的时长（秒） */
	private int displayTime = 5;
	/** 过期时间（毫秒） */
	private long endTime = 0;
	private int gameId = 0;
	/**
	 * Starts at -1 until set; NotificationDao's reads always fill it from msg_id.
	 */
	private int msgId = -1;
	/** 显示频率，1为只显示一次 */
	private int msgRate = 1;
	private int msgType = 0;
	/**
	 * NotificationDao.queryNotifications returns higher values first.
	 */
	private int priority = 0;
	/**
	 * Milliseconds, compared with System.currentTimeMillis when reading, so a message becomes
	 * readable once its start_time is reached.
	 */
	private long startTime = 0;
	/** 所属用户 */
	private int ucid = 0;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public int getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(int displayTime) {
		this.displayTime = displayTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getMsgRate() {
		return msgRate;
	}

	public void setMsgRate(int msgRate) {
		this.msgRate = msgRate;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getUcid() {
		return ucid;
	}

	public void setUcid(int ucid) {
		this.ucid = ucid;
	}
}
