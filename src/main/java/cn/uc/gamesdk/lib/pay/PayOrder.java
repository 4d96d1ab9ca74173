/*
 * Plain holder for a payment result passed to the game. orderId and payTypeName start as "", and
 * the numbers start at 0, so the getters never give null unless a setter is passed null.
 */
package cn.uc.gamesdk.lib.pay;

/**
 * 支付订单：通知游戏的支付结果。
 */
public class PayOrder {
	/** 订单金额（元） */
	private float amount = 0;
	/** 实际支付的金额（元） */
	private float payAmount = 0;
	private String orderId = "";
	private int payType = 0;
	private String payTypeName = "";

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getPayAmount() {
		return payAmount;
	}

	public void setPayAmount(float payAmount) {
		this.payAmount = payAmount;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public String getPayTypeName() {
		return payTypeName;
	}

	public void setPayTypeName(String payTypeName) {
		this.payTypeName = payTypeName;
	}
}
