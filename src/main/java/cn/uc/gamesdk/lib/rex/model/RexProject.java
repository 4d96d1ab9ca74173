/*
 * Holds one H5 resource project's metadata, its node list and two client API maps. The collections
 * start empty, so the getters return non-null unless a setter was passed null. The setters keep
 * the given collection itself and the getters hand out the live one, so changes made through
 * either are seen by the project.
 */
package cn.uc.gamesdk.lib.rex.model;

import cn.uc.gamesdk.lib.app.model.ClientApiNode;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * H5资源项目：项目编号（也是其目录名）、打包时间、资源标记、节点，以及（asset中的初始项目）客户端接口映射。
 */
public class RexProject {
	private String nbr;
	private String packTime;
	private String resFlag;
	private boolean isDefault = false;
	/**
	 * Stays false until setTempUpdate(true) is called.
	 */
	private boolean tempUpdate = false;
	private ArrayList<RexNode> nodes = new ArrayList<RexNode>();
	private HashMap<String, ClientApiNode> clientApiNodes = new HashMap<String, ClientApiNode>();
	private HashMap<String, String> clientApiForUrlMap = new HashMap<String, String>();

	/**
	 * @return 项目目录名，即项目编号
	 */
	public String getName() {
		// Returns the same field as getNbr.
		return nbr;
	}

	public String getNbr() {
		return nbr;
	}

	public void setNbr(String nbr) {
		this.nbr = nbr;
	}

	public String getPackTime() {
		return packTime;
	}

	public void setPackTime(String packTime) {
		this.packTime = packTime;
	}

	public String getResFlag() {
		return resFlag;
	}

	public void setResFlag(String resFlag) {
		this.resFlag = resFlag;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * @return 是否由资源更新安装
	 */
	public boolean isTempUpdate() {
		return tempUpdate;
	}

	public void setTempUpdate(boolean tempUpdate) {
		this.tempUpdate = tempUpdate;
	}

	public ArrayList<RexNode> getNodes() {
		return nodes;
	}

	public void setNodes(ArrayList<RexNode> nodes) {
		this.nodes = nodes;
	}

	public HashMap<String, ClientApiNode> getClientApiNodes() {
		return clientApiNodes;
	}

	public void setClientApiNodes(HashMap<String, ClientApiNode> clientApiNodes) {
		this.clientApiNodes = clientApiNodes;
	}

	public HashMap<String, String> getClientApiForUrlMap() {
		return clientApiForUrlMap;
	}

	public void setClientApiForUrlMap(HashMap<String, String> clientApiForUrlMap) {
		this.clientApiForUrlMap = clientApiForUrlMap;
	}
}
