/*
 * Plain holder for one resource node's code, version and entry file.
 */
package cn.uc.gamesdk.lib.rex.model;

/**
 * 资源项目中的一个节点（一组H5页面）：节点代码即其目录名，入口文件相对于该目录（或为http(s)地址）。
 */
public class RexNode {
	private String nodeCode;
	private String version;
	private String entryFile;

	public String getNodeCode() {
		return nodeCode;
	}

	public void setNodeCode(String nodeCode) {
		this.nodeCode = nodeCode;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getEntryFile() {
		return entryFile;
	}

	public void setEntryFile(String entryFile) {
		this.entryFile = entryFile;
	}

	/**
	 * @return 节点下载时的临时目录名，节点代码为空时为null
	 */
	public String getTempDirName() {
		// Joins code and version with "_"; for example, nodeCode "pay" and version "3" give
		// "pay_3".
		return nodeCode == null ? null : nodeCode + "_" + version;
	}
}
