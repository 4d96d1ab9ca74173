/*
 * Stand-in for the SDK server's H5 resource and notice APIs (see SdkServerStub):
 * system.channel.check (the device's channel and the resource flag the server assigns),
 * system.rex.check (the H5 resource package for a resource flag, served as a file), msg.notice.list
 * (the game's notices), and ucid.user.verifyPassword, an API that pages call through the bridge's
 * callSdkServer with a secured field (mode 2: code 133 when the session key is unknown).
 */
package cn.uc.gamesdk.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class H5Apis {
	/** The project the SDK ships in its assets (src/main/assets). */
	public static final String ASSET_UI_DIR = "src/main/assets/ucgamesdk/ui/sdkui";
	public static final String ASSET_REXPROJ = "src/main/assets/ucgamesdk/config/init_rexproj.xml";
	/** The resource flag of the assets project. */
	public static final String ASSET_RES_FLAG = "sdkui_1";

	private static String resFlag;
	/** resFlag -> {nbr, packTime, file} of the package the server holds */
	private static final Map<String, JSONObject> packages = new HashMap<String, JSONObject>();
	private static JSONArray notices;

	static void register(SdkServerStub server) {
		synchronized (H5Apis.class) {
			resFlag = ASSET_RES_FLAG;
			packages.clear();
			notices = new JSONArray();
		}
		server.register("system.channel.check", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				String channelId = request.optJSONObject("game") == null ? ""
						: request.getJSONObject("game").optString("channelId");
				JSONObject data = new JSONObject();
				data.put("channelId", channelId.length() > 0 ? channelId : "sdk_default");
				synchronized (H5Apis.class) {
					data.put("resFlag", resFlag);
				}
				return SdkServerStub.ok(data);
			}
		});
		server.register("system.rex.check", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				JSONObject pack;
				synchronized (H5Apis.class) {
					pack = packages.get(request.getJSONObject("data").optString("resFlag"));
				}
				JSONObject data = new JSONObject();
				if (pack != null) {
					data.put("nbr", pack.getString("nbr"));
					data.put("packTime", pack.getString("packTime"));
					data.put("url", server.getFileUrl(pack.getString("file")));
				}
				return SdkServerStub.ok(data);
			}
		});
		server.register("msg.notice.list", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				int msgType = request.getJSONObject("data").optInt("msgType");
				JSONArray msgs = new JSONArray();
				synchronized (H5Apis.class) {
					for (int i = 0; i < notices.length(); i++) {
						if (notices.getJSONObject(i).optInt("msgType", 1) == msgType) {
							msgs.put(notices.getJSONObject(i));
						}
					}
				}
				return SdkServerStub.ok(new JSONObject().put("msgs", msgs));
			}
		});
		server.register("ucid.user.verifyPassword", new SdkServerStub.Api() {
			@Override
			public JSONObject handle(SdkServerStub server, JSONObject request) throws Exception {
				SdkServerStub.Account account = server.sessionAccount(request);
				if (account == null) {
					return SdkServerStub.fail(11, "session invalid");
				}
				String password = SystemApis.decrypt(2, request.getJSONObject("data").optString("password"));
				if (password == null) {
					return SdkServerStub.fail(133, "key expired");
				}
				if (!password.equals(account.password)) {
					return SdkServerStub.fail(134, "wrong password");
				}
				return SdkServerStub.ok(new JSONObject().put("ucid", account.ucid));
			}
		});
	}

	/** Sets the resource flag that system.channel.check assigns. */
	public static synchronized void setResFlag(String flag) {
		resFlag = flag;
	}

	/** Puts the resource package that system.rex.check hands out for a resource flag. */
	public static synchronized void putPackage(SdkServerStub server, String flag, String nbr, String packTime, byte[] zip) {
		String file = "rex_" + flag + "_" + packTime + ".zip";
		server.putFile(file, zip);
		try {
			packages.put(flag, new JSONObject().put("nbr", nbr).put("packTime", packTime).put("file", file));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds a notice: {msgType (default 1), priority, content, contentDetail, isAuto}. */
	public static synchronized void addNotice(JSONObject notice) {
		notices.put(notice);
	}

	/**
	 * Builds a resource package from the assets project: its files, and ucgamesdk/ui/list.xml
	 * listing the nodes of init_rexproj.xml under the given project number, pack time and flag.
	 */
	public static byte[] buildPackage(String nbr, String packTime, String flag) throws IOException {
		StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		list.append("<project nbr=\"").append(nbr).append("\" packTime=\"").append(packTime)
				.append("\" resFlag=\"").append(flag).append("\">\n");
		Matcher m = Pattern.compile("<node code=\"([^\"]*)\" version=\"([^\"]*)\" entry=\"([^\"]*)\"/>")
				.matcher(new String(Files.readAllBytes(new File(ASSET_REXPROJ).toPath()), "UTF-8"));
		while (m.find()) {
			list.append("\t<node code=\"").append(m.group(1)).append("\" version=\"").append(m.group(2))
					.append("\" entry=\"").append(m.group(3)).append("\"/>\n");
		}
		list.append("</project>\n");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("ucgamesdk/ui/list.xml"));
		zip.write(list.toString().getBytes("UTF-8"));
		addDir(zip, new File(ASSET_UI_DIR), "");
		zip.close();
		return out.toByteArray();
	}

	private static void addDir(ZipOutputStream zip, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addDir(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
			}
		}
	}
}
