/*
 * Holds one download's URL, MIME type, content disposition and silent flag. Of these, only the
 * MIME type can be read back.
 */
package cn.uc.gamesdk.core.view.updategame;

/**
 * 系统下载管理器中的一个下载任务。
 */
class DownloadTask {
	private String url;
	private String mimeType;
	private String contentDisposition;
	private boolean silent;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setContentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}
}
