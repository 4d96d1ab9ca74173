package cn.uc.gamesdk.core.commander;

import android.app.Activity;
import android.os.Bundle;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.config.LoginFlags;
import cn.uc.gamesdk.core.config.LoginRecordStore;
import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.iface.Commands;
import cn.uc.gamesdk.iface.ICall;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.net.ApiClient;
import cn.uc.gamesdk.lib.net.HttpResponse;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.rex.model.RexNode;
import cn.uc.gamesdk.lib.rex.model.RexProject;
import cn.uc.gamesdk.lib.util.StreamUtils;
import cn.uc.gamesdk.lib.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * H5资源的更新模块（CheckAndDownload、Unzip），在调用线程上执行，listener恰好回调一次。
 * <ul>
 * <li>CheckAndDownload：向服务器（system.rex.check）查询当前渠道、资源标记的资源包，需要时（forceUpdate，或与已安装的不同）下载到uitemp目录。0 成功（包括无需更新），-2 失败。</li>
 * <li>Unzip：把下载的资源包解压，读取包中的ucgamesdk/ui/list.xml，用UiRexConfig.isRexNodesFitClientApi校验后安装到ui/&lt;项目编号&gt;目录，并把项目和节点存入数据库。0 成功（包括没有待安装的包），-2 失败（原有资源不变）。</li>
 * </ul>
 * 资源包：ucgamesdk/ui/list.xml（&lt;project nbr packTime resFlag&gt;&lt;node code version entry/&gt;...&lt;/project&gt;），以及各节点目录和公共目录。
 */
public class RexUpdateCommander implements ICall {
	private static final String TAG = "RexUpdateCommander";
	private static final String API_REX_CHECK = "system.rex.check";
	private static final String VER = "core_3.4.17";
	private static final int TIMEOUT_MS = 30000;

	/** 已下载、待解压的资源包 */
	private static File pendingPackage = null;

	@SuppressWarnings("unchecked")
	@Override
	public Bundle call(Commands command, Bundle params, Activity activity, UCCallbackListener<?> listener) {
		// Unchecked cast. Both commands report a String message, so the listener passed in must
		// accept String.
		UCCallbackListener<String> callback = (UCCallbackListener<String>) listener;
		int code;
		String msg;
		try {
			// Any command other than CheckAndDownload runs unzip.
			if (command == Commands.CheckAndDownload) {
				msg = checkAndDownload(params);
			} else {
				msg = unzip();
			}
			// Code 0 also covers "nothing to download" and "nothing to install"; the message tells
			// which case applied.
			code = 0;
		} catch (Exception e) {
			Logger.error(TAG, command.name(), "资源更新失败", e);
			code = -2;
			// getMessage() can be null. String.valueOf turns it into the text "null", so the
			// callback never gets a null message.
			msg = String.valueOf(e.getMessage());
		}
		if (callback != null) {
			callback.callback(code, msg);
		}
		return null;
	}

	/**
	 * Both steps synchronize on the class, so check/download and unzip never overlap and
	 * pendingPackage is read and written consistently.
	 */
	private static synchronized String checkAndDownload(Bundle params) throws Exception {
		// Overwritten only when the bundle carries updateFreq; otherwise the current value stays.
		LoginRecordStore.updateFrequency = params.getInt("updateFreq", LoginRecordStore.updateFrequency);
		boolean forceUpdate = params.getBoolean("forceUpdate", false);
		RexProject installed = AccountDbManager.getRexProjectDao().queryProject(LoginFlags.getCurrentRexProjKey());

		JSONObject data = new JSONObject();
		data.put("resFlag", GlobalVars.resFlag);
		data.put("channelId", GlobalVars.packChannelId);
		data.put("option", SdkPrefs.getRexConfigOption());
		// Empty packTime when nothing is installed under the current project key.
		data.put("packTime", installed == null ? "" : installed.getPackTime());
		HttpResponse response = ApiClient.request(API_REX_CHECK, data, VER);
		if (!response.isSuccess()) {
			throw new IOException("资源检查失败：" + response.getCode() + " " + response.getMessage());
		}
		JSONObject pack = response.getData();
		String url = pack.optString("url");
		if (StringUtils.isEmpty(url)) {
			return "没有资源包";
		}
		// Skipped only when an installed project has the same packTime and forceUpdate is off.
		// With nothing installed, the package is always downloaded.
		if (!forceUpdate && installed != null && StringUtils.isEqual(installed.getPackTime(), pack.optString("packTime"))) {
			return "资源已是最新";
		}

		// Fixed file name, so a new download overwrites a package that has not been unzipped yet.
		File target = new File(getTempDir(), "package.zip");
		target.getParentFile().mkdirs();
		download(url, target);
		// Set only after download returned normally; a failed download throws before reaching this
		// line.
		pendingPackage = target;
		Logger.info(TAG, "checkAndDownload", "资源包已下载：" + url);
		return target.getAbsolutePath();
	}

	private static synchronized String unzip() throws Exception {
		if (pendingPackage == null) {
			return "没有待安装的资源包";
		}
		File zip = pendingPackage;
		// Cleared before extraction, so a bad package is never retried. The finally block deletes
		// it either way.
		pendingPackage = null;
		File dir = new File(getTempDir(), "unzip");
		// Removes leftovers of an earlier run, so only this package's files get installed.
		LoginFlags.deleteFile(dir);
		try {
			extract(zip, dir);
			RexProject project = readList(new File(dir, UiRexConfig.getListXmlPath()));
			if (StringUtils.isBlank(project.getName()) || !UiRexConfig.isRexNodesFitClientApi(project.getNodes())) {
				throw new IOException("资源包与客户端接口不符");
			}
			File projectDir = new File(UiRexConfig.getUiFilePath(project.getName(), true));
			// The old project directory is removed only after the package passed validation.
			// Failures before this point leave installed resources as they were.
			LoginFlags.deleteFile(projectDir);
			projectDir.getParentFile().mkdirs();
			// renameTo reports failure by returning false rather than throwing.
			if (!dir.renameTo(projectDir)) {
				throw new IOException("无法安装到" + projectDir);
			}
			project.setTempUpdate(true);
			// Files are in place before the database rows are written, so a saved project always
			// points at installed files.
			AccountDbManager.getRexProjectDao().saveProject(LoginFlags.getCurrentRexProjKey(), project);
			AccountDbManager.getRexNodeDao().saveNodes(project);
			Logger.info(TAG, "unzip", "资源已安装：" + projectDir);
			return project.getName();
		} finally {
			// After a successful rename the directory is gone and this does nothing. On failure it
			// removes the partial extraction.
			LoginFlags.deleteFile(dir);
			zip.delete();
		}
	}

	private static File getTempDir() {
		return new File(GlobalVars.context.getFilesDir(), "ucgamesdk" + File.separator + "uitemp");
	}

	private static void download(String url, File target) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		InputStream in = null;
		OutputStream out = null;
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("下载失败：HTTP " + conn.getResponseCode());
			}
			in = conn.getInputStream();
			out = new FileOutputStream(target);
			// The whole body is held in memory before it is written out.
			out.write(StreamUtils.readBytes(in));
		} finally {
			StreamUtils.closeQuietly(in);
			StreamUtils.closeQuietly(out);
			conn.disconnect();
		}
	}

	private static void extract(File zip, File dir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent directories are created here because an entry may come before its
				// directory entry, or have none.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					// ZipInputStream signals end of stream at the end of the current entry, so
					// this reads exactly one entry.
					out.write(StreamUtils.readBytes(in));
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * 读取资源包的list.xml
	 */
	private static RexProject readList(File listXml) throws Exception {
		RexProject project = new RexProject();
		ArrayList<RexNode> nodes = new ArrayList<RexNode>();
		InputStream in = new FileInputStream(listXml);
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(in, "UTF-8");
			int evtType;
			// Only start tags are looked at. A missing attribute comes back as null from
			// getAttributeValue.
			while ((evtType = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (evtType != XmlPullParser.START_TAG) {
					continue;
				}
				if ("project".equals(parser.getName())) {
					// If there are several project tags, the last one's attributes win.
					project.setNbr(parser.getAttributeValue(null, "nbr"));
					project.setPackTime(parser.getAttributeValue(null, "packTime"));
					project.setResFlag(parser.getAttributeValue(null, "resFlag"));
				} else if ("node".equals(parser.getName())) {
					RexNode node = new RexNode();
					node.setNodeCode(parser.getAttributeValue(null, "code"));
					node.setVersion(parser.getAttributeValue(null, "version"));
					node.setEntryFile(parser.getAttributeValue(null, "entry"));
					nodes.add(node);
				}
			}
		} finally {
			in.close();
		}
		// Nodes are kept in document order. The list is empty when there are no node tags.
		project.setNodes(nodes);
		return project;
	}
}
