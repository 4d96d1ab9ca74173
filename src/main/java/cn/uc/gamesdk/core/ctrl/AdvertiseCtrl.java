/*
 * Builds the advert strip from a small XML snippet and keeps the advert config that supplies that
 * snippet and a link. loadAdConfigData reads a JSON array, taken from the cached file in the app's
 * files directory or, if that file is absent, from the current Rex project's conf folder, and
 * returns the "data" string of its first object. buildAdView passes that XML through parseAdXml,
 * which turns each img or text tag into an AdvBaseView, and hands the list to an AdvScrollView.
 * saveAdConfig rewrites the cache file. The static field cachedAdConfig, filled by loading or
 * saving, is what getAdUrl reads its link from.
 */
package cn.uc.gamesdk.core.ctrl;

import android.content.Context;
import android.text.TextUtils;

import cn.uc.gamesdk.core.config.UiRexConfig;
import cn.uc.gamesdk.core.view.advert.AdvBaseView;
import cn.uc.gamesdk.core.view.advert.AdvImageView;
import cn.uc.gamesdk.core.view.advert.AdvScrollView;
import cn.uc.gamesdk.core.view.advert.AdvTextView;
import cn.uc.gamesdk.lib.config.SdkConfig;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.util.DisplayUtil;
import cn.uc.gamesdk.lib.util.StreamUtils;
import cn.uc.gamesdk.lib.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AdvertiseCtrl {

	private final static String advLogTag = "AdvertiseCtrl";
	private final static String advConfigFileName = "advConfig.json";
	/**
	 * The same file name is used twice: loadAdConfigData and saveAdConfig join it to the files
	 * directory for the cache, and this relative path points to the fallback copy in the Rex
	 * project.
	 */
	private static final String advConfigPath = "conf" + File.separator
			+ advConfigFileName;

	private final static String advTag = "adv";
	private final static String tagImg = "img";
	private final static String attrHref = "href";
	private final static String attrSrc = "src";
	private final static String attrDesc = "desc";
	private final static String tagText = "text";
	private final static String attrAlign = "align";
	private final static String attrIcon = "icon";
	private final static String attrSize = "size";

	/**
	 * 默认广告链接
	 */
	private final static String defaultAdUrl = "http://ads.portal.example/outurl.html?linkid=1449";


	/**
	 * 
	 * @param ctx
	 *            上下文
	 * @param parser
	 *            xml Pull解析器
	 * @return
	 */
	private static AdvImageView parseImageItem(Context ctx, XmlPullParser parser) {
		// Each attribute is optional, and a missing or empty one leaves that property of the view
		// at its default.
		AdvImageView item = new AdvImageView(ctx);

		// 解析图片地址
		String val = parser.getAttributeValue(null, attrSrc);
		if (StringUtils.isNotEmpty(val)) {
			item.setImageUrl(val);
		}

		// 解析图片描述
		val = parser.getAttributeValue(null, attrDesc);
		if (StringUtils.isNotEmpty(val)) {
			item.setText(val);
		}

		// 解析图片行为连接
		val = parser.getAttributeValue(null, attrHref);
		if (StringUtils.isNotEmpty(val)) {
			item.setClickUrl(val);
		}

		return item;
	}

	/**
	 * 编译广告界面
	 * 
	 * @param ads
	 *            广告位内容
	 * @return
	 */
	public static AdvScrollView buildAdView(String ads) {
		AdvScrollView view = new AdvScrollView(GlobalVars.context);
		List<AdvBaseView> views = parseAdXml(ads, GlobalVars.context);
		// parseAdXml returns null for an empty string, so an empty list is used instead and the
		// view is still built, with no ads in it.
		if (views == null) {
			views = new ArrayList<AdvBaseView>();
		}
		view.addAds(views);
		view.addViewsToLayout();
		return view;
	}

	/**
	 * Shared by loadAdConfigData, saveAdConfig and getAdUrl. It stays null until a load finds a
	 * non-empty array or a save passes its checks, and until then getAdUrl falls back to the
	 * default link.
	 */
	private static JSONObject cachedAdConfig = null;

	public static String loadAdConfigData() {
		String path = GlobalVars.context.getFilesDir() + File.separator
				+ advConfigFileName;
		File advFile = new File(path);

		BufferedInputStream bin = null;

		try {
			// 缓存文件不存在时读取资源包中的广告配置
			bin = new BufferedInputStream(advFile.exists() ? new FileInputStream(advFile)
					: UiRexConfig.openFileInCurrentRexProj(advConfigPath));
			// If no stream is read, advConf stays "" and the JSONArray constructor throws, so the
			// method returns "".
			String advConf = "";
			if (bin != null) {
				advConf = StreamUtils.readAll(bin);
			}
			JSONArray advArray = new JSONArray(advConf);
			String advItem = "";
			if (advArray != null && advArray.length() != 0) {
				// Only the first element of the array is used. An empty array leaves the cache
				// unchanged and returns "".
				cachedAdConfig = advArray.getJSONObject(0);
				advItem = cachedAdConfig.getString("data");
			}
			return advItem;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (bin != null) {
				try {
					bin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 解析广告位Xml
	 * 
	 * @param xml
	 * @param ctx
	 * @return
	 */
	private static List<AdvBaseView> parseAdXml(String xml, Context ctx) {
		// Returning null here is the signal buildAdView replaces with an empty list.
		if (TextUtils.isEmpty(xml)) {
			return null;
		}

		List<AdvBaseView> views = null;
		XmlPullParser parser;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			int event = parser.getEventType();
			AdvBaseView item = null;
			String tagName = null;

			// getEventType first reports START_DOCUMENT, which creates the list before any tag is
			// reached. If an exception is thrown partway through, the items gathered so far are
			// still returned.
			while (event != XmlPullParser.END_DOCUMENT) {
				tagName = parser.getName();
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					views = new ArrayList<AdvBaseView>();
					break;
				case XmlPullParser.START_TAG:
					if (tagImg.equals(tagName)) {
						item = parseImageItem(ctx, parser);
					} else if (tagText.equals(tagName)) {
						item = parseTextItem(ctx, parser);
					}
				// START_TAG has no break, so an item built there falls through and is added at
				// once. A text tag's END_TAG, which is consumed by nextText, and other end tags
				// find item null and add nothing.
				case XmlPullParser.END_TAG:
					if (item != null) {
						views.add(item);
						item = null;
					}
				}
				event = parser.next();
			}
		} catch (Exception e) {
			Logger.error(advLogTag, "parseAdvParam", "广告参数解析失败", e);
		}

		return views;
	}

	/**
	 * 保存广告配置
	 * 
	 * @param array
	 *            JSON 数组
	 */
	public static void saveAdConfig(JSONArray array) {
		// A null or empty array leaves both the cache file and cachedAdConfig as they were.
		if (array == null || array.length() == 0) {
			return;
		}
		String path = GlobalVars.context.getFilesDir() + File.separator
				+ advConfigFileName;

		try {
			JSONObject advConf = array.getJSONObject(0);
			// An object without both "data" (the XML for buildAdView) and "ninegame" (the link for
			// getAdUrl) is not cached. This keeps a later load from reading a half config.
			if (advConf.length() <= 0 || !advConf.has("data")
					|| !advConf.has("ninegame")) {
				Logger.info(advLogTag, "saveAdvConfig", "广告位数据不完整，不缓存");
				return;
			}
			cachedAdConfig = advConf;
			File advFile = new File(path);
			// The old file is removed and a new one created so that the write starts from an empty
			// file.
			if (advFile.exists()) {
				advFile.delete();
			}
			advFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(advFile);
			try {
				// The whole array is written, not just the checked object, so loadAdConfigData can
				// parse it back as an array and take element 0.
				fos.write(array.toString().getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			Logger.report(advLogTag, "saveAdvConfig", "io", "无法将 "
					+ array.toString() + " 写入到" + path + "的文件中", e, 2,
					SdkConfig.VERSION);
		}
	}

	/**
	 * 解析文本
	 * 
	 * @param ctx
	 *            上下文
	 * @param parser
	 *            xml Pull解析器
	 * @return 文本对象
	 */
	private static AdvTextView parseTextItem(Context ctx, XmlPullParser parser) {
		AdvTextView item = new AdvTextView(ctx);

		// 解析href
		String val = parser.getAttributeValue(null, attrHref);
		if (StringUtils.isNotEmpty(val)) {
			item.setClickUrl(val);
		}

		// 解析 align
		val = parser.getAttributeValue(null, attrAlign);
		if (StringUtils.isNotEmpty(val)) {
			item.setAlignment(val);
		}

		// 解析 icon
		val = parser.getAttributeValue(null, attrIcon);
		if (StringUtils.isNotEmpty(val)) {
			item.setIconUrl(val);
		}

		// 解析 size
		val = parser.getAttributeValue(null, attrSize);
		// A size is applied only when it is numeric, and it is converted with DisplayUtil.scale
		// before use.
		if (StringUtils.isNotEmpty(val) && StringUtils.isNumeric(val)) {
			// For example, size="14" becomes DisplayUtil.scale(14). A value such as "14sp" fails
			// isNumeric, and the view keeps its default size.
			int size = Integer.parseInt(val);
			item.setTextSize(DisplayUtil.scale(size));
		}
		try {
			// nextText reads the element's body and leaves the parser on the matching END_TAG. The
			// body becomes the displayed text. A parse error here still returns the item without
			// text.
			val = parser.nextText();
			if (StringUtils.isNotEmpty(val)) {
				item.setText(val);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return item;
	}

    /**
     * 获取广告位url
     * @return
     */
    public static String getAdUrl(){
        // If the "ninegame" key is missing from the cached object, the exception is logged and the
        // default link is returned.
        if(cachedAdConfig != null) {
            try {
                return cachedAdConfig.getString("ninegame");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defaultAdUrl;
    }

}
