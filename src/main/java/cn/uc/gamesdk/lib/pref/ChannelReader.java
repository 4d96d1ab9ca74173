/*
 * Reads the channel id from a text file in the APK's assets and trims surrounding whitespace, so a
 * trailing newline in the file does not become part of the id.
 */
package cn.uc.gamesdk.lib.pref;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.StreamUtils;

/**
 * 读取打包在游戏安装包中的渠道号（assets/ucgamesdk/config/channel.txt）。
 */
public class ChannelReader {
	private static final String CHANNEL_FILE = "ucgamesdk/config/channel.txt";

	/**
	 * @return 安装包的渠道号，没有时为""
	 */
	public static String readChannelId(Context context) {
		InputStream in = null;
		try {
			in = context.getAssets().open(CHANNEL_FILE);
			return StreamUtils.readAll(in).trim();
		} catch (IOException e) {
			// A missing asset throws IOException on open, which is logged here and turns into ""
			// rather than an error.
			Logger.warn("ChannelReader", "readChannelId", "安装包中没有渠道号");
			return "";
		} finally {
			StreamUtils.closeQuietly(in);
		}
	}
}
