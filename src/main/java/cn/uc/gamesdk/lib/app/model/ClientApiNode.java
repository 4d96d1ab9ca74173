/*
 * Plain holder that maps an API code to a node code and the parameters appended to its entry
 * address; only the node code and entry params have getters.
 */
package cn.uc.gamesdk.lib.app.model;

/**
 * 客户端接口与资源节点的对应：接口代码（如user_center）→ 节点代码及入口地址后附加的参数。
 */
public class ClientApiNode {
	private String apiCode;
	private String nodeCode;
	private String entryParams;

	public void setApiCode(String apiCode) {
		this.apiCode = apiCode;
	}

	public String getNodeCode() {
		return nodeCode;
	}

	public void setNodeCode(String nodeCode) {
		this.nodeCode = nodeCode;
	}

	public String getEntryParams() {
		return entryParams;
	}

	public void setEntryParams(String entryParams) {
		this.entryParams = entryParams;
	}
}
