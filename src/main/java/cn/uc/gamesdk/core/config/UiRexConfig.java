/*
 * Builds the lookup table that maps client API codes to the HTML entry URLs of the active UI
 * resource project. Project definitions come from an XML asset, chosen by orientation and
 * optionally suffixed by the stored config option, or from an installed project recorded in the
 * database. initUIHtmlEntryConf is the central routine. It selects the installed project for the
 * current key, or else the asset project matching GlobalVars.resFlag. It resolves each client API
 * through its node's entry file, adds URL-only APIs and bare node codes, and then reloads the
 * stat-cost filter list. Entry URLs, custom overrides and current-project paths live in static
 * fields. entryUrls is rebuilt and read under the shared lock, so project URLs are available from
 * getEntryUrl only after initUIHtmlEntryConf has run.
 */
package cn.uc.gamesdk.core.config;

import android.os.Environment;
import android.util.Log;

import cn.uc.gamesdk.lib.app.AppContext;
import cn.uc.gamesdk.lib.app.model.ClientApiNode;
import cn.uc.gamesdk.lib.db.AccountDbManager;
import cn.uc.gamesdk.lib.rex.model.RexNode;
import cn.uc.gamesdk.lib.rex.model.RexProject;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.prefs.SdkPrefs;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.util.StreamUtils;
import cn.uc.gamesdk.lib.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UiRexConfig {

    private static final String TAG = "UIRexConfCtrl";

    /**
     * Base asset paths for the project definition XML; getInitRexProjName picks one by
     * orientation, and getInitRexProjXmlPath may append "." plus the config option.
     */
    private static final String INIT_REXPROJ_PATH = "ucgamesdk/config/init_rexproj.xml";
    private static final String INIT_REXPROJ_LANDSCAPE_PATH = "ucgamesdk/config/init_rexproj_landscape.xml";

    private static final String TAG_PROJECT = "project";
    private static final String TAG_NODE = "node";
    private static final String TAG_CLIENT_API = "clientapi";
    private static final String TAG_CLIENT_API_FOR_URL = "clientapiForUrl";
    private static final String ROOT_DIR = "ucgamesdk";
    private static final String UI_DIR = "ui";
    private static final String UI_TEMP_DIR = "uitemp";
    private static final String HTM_SUFFIX = ".htm";
    private static final String HTML_SUFFIX = ".html";

    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";
    private static final String FILE_PREFIX = "file://";

    private static final int DEFAULT_MAP_CAPACITY = 10;
    private static final String LIST_XML_NAME = "list.xml";
    /** HTML界面入口 */
    private static HashMap<String, String> entryUrls = new HashMap<String, String>(DEFAULT_MAP_CAPACITY);

    /**
     * Overrides filled by putCustomEntryUrl and consulted before entryUrls; the map stays null
     * until the first put, and initUIHtmlEntryConf does not clear it, so overrides survive
     * reinitialization.
     */
    private static HashMap<String, String> customEntryUrls;

    public static String currentRexProjUrl = "";
    /**
     * Empty when the active project is served from assets, because only the asset branch of
     * initUIHtmlEntryConf resets it to "".
     */
    private static String currentRexProjDir = "";
    private static String currentRexProjName = "";

    /**
     * Guards entryUrls; getEntryUrl and initUIHtmlEntryConf take it in addition to the class
     * monitor their synchronized modifier already holds.
     */
    private static Object lock = new Object();

    /**
     * Filled on the first findRexProj call by parsing with that call's flag, then searched by
     * every later call; if parsing returns null the field stays null and the next call parses
     * again.
     */
    private static ArrayList<RexProject> rexProjCache = null;

    public static String getCurrentRexProjUrl() {
        Logger.info(TAG, "getCurrentRexProjUrl", "url = " + currentRexProjUrl);
        return currentRexProjUrl;
    }

    /**
     * Returns null when the node has no temp directory name. With a writable external storage
     * root, "temp1" becomes <sd>/ucgamesdk/<gameId>/uitemp/temp1. Otherwise it becomes
     * <filesDir>/ucgamesdk/uitemp/temp1, with no game id segment.
     */
    public static String getNodeDirPath(RexNode node) {
        File sdDirectory = Environment.getExternalStorageDirectory();
        String nodeDirPath = null;
        if (StringUtils.isBlank(node.getTempDirName()))
            nodeDirPath = null;
        else if (sdDirectory != null && sdDirectory.canWrite()) {
            nodeDirPath = sdDirectory.getAbsolutePath() + File.separator + ROOT_DIR + File.separator
                    + GlobalVars.gameParam.getGameId() + File.separator + UI_TEMP_DIR + File.separator
                    + node.getTempDirName();
        } else {
            nodeDirPath = AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + ROOT_DIR + File.separator
                    + UI_TEMP_DIR + File.separator + node.getTempDirName();
        }
        return nodeDirPath;
    }

    /**
     * containsKey is used, so a custom entry registered with a null URL still wins and yields
     * null. Without any override, the result comes from entryUrls and is null for unknown API
     * codes.
     */
    public static synchronized String getEntryUrl(String clientApi) {
        synchronized (lock) {
            String entryUrlResult;
            if (customEntryUrls != null && customEntryUrls.containsKey(clientApi)) {
                entryUrlResult = customEntryUrls.get(clientApi);
            } else {
                entryUrlResult = entryUrls.get(clientApi);
            }
            return entryUrlResult;
        }
    }

    /**
     * Joins the name under the UI root; for example, project "p" resolves to
     * <filesDir>/ucgamesdk/ui/p.
     */
    public static String getUiFilePath(String name, boolean isTempUpdate) {
        String uiRootPath = getUiRootDir(isTempUpdate);

        return uiRootPath + File.separator + name;
    }

    public static String getUiRootDir(boolean isTempUpdate) {
        String uiRootPath = GlobalVars.context.getFilesDir().getAbsolutePath() + File.separator + ROOT_DIR
                + File.separator + UI_DIR;
        return uiRootPath;
    }

    /**
     * A later call for the same clientApi replaces the earlier URL; the map is created lazily on
     * the first call.
     */
    public static void putCustomEntryUrl(String clientApi, String url) {
        if (null == customEntryUrls) {
            customEntryUrls = new HashMap<String, String>();
        }
        customEntryUrls.put(clientApi, url);
    }

    /***
     * 资源更新-客户端api资源节点映射关系校验
     */
    public static boolean isRexNodesFitClientApi(ArrayList<RexNode> nodesFromXml) {
        // The required API-to-node mapping comes from the default asset project, or from a raw
        // scan of the XML when no default project is found.
        HashMap<String, ClientApiNode> apiWithNodes = getAssetsClientApiNodeMap();
        Iterator<String> it = apiWithNodes.keySet().iterator();
        HashSet<String> apiNodesFromAssets = new HashSet<String>();
        while (it.hasNext()) {
            ClientApiNode api = apiWithNodes.get(it.next());
            String clientApiCode = api.getNodeCode();
            // APIs whose node code is already a file, http or https URL need no packaged node, so
            // they are left out of the required set.
            if (clientApiCode.startsWith(UiRexConfig.FILE_PREFIX) || clientApiCode.startsWith(UiRexConfig.HTTPS_PREFIX)
                    || clientApiCode.startsWith(UiRexConfig.HTTP_PREFIX)) {
                continue;
            }
            apiNodesFromAssets.add(clientApiCode);
        }
        int nodesCount = nodesFromXml.size();
        // Both collections are sized to the node count; if node codes repeat, the later node
        // replaces the earlier one in nodeMapFromXml.
        HashSet<String> apiNodesFromRexXml = new HashSet<String>(nodesCount);
        HashMap<String, RexNode> nodeMapFromXml = new HashMap<String, RexNode>(nodesCount);
        for (RexNode node : nodesFromXml) {
            String clientApiCode = node.getNodeCode();
            apiNodesFromRexXml.add(node.getNodeCode());
            nodeMapFromXml.put(clientApiCode, node);
        }
        // Every required node code must be present in the update. For example, if the assets
        // require {a, b} and the update lists only {a}, the method returns false before checking
        // entries.
        if (!apiNodesFromRexXml.containsAll(apiNodesFromAssets)) {
            /* 如果进行更新，将导致节点缺失 */
            Logger.info(
                    TAG,
                    "isRexNodesFitClientApi",
                    "资源更新－客户端api资源节点映射关系校验－如果进行更新，将导致节点缺失");
            return false;
        }

        // Each required node needs an entry that starts with http or https, or ends with .html or
        // .htm. These checks are case-sensitive, so "index.jsp" and "INDEX.HTML" both fail.
        Iterator<String> apiNodesFromAssetsIt = apiNodesFromAssets.iterator();
        while (apiNodesFromAssetsIt.hasNext()) {
            String nodecode = apiNodesFromAssetsIt.next();
            // Never null here, because the containsAll check above guarantees every code in this
            // loop was put into nodeMapFromXml.
            RexNode node = nodeMapFromXml.get(nodecode);
            String entryFile = node.getEntryFile();
            if (null == entryFile) {
                Logger.info(TAG, "isRexNodesFitClientApi", "资源更新－客户端api资源节点映射关系校验－"
                        + "节点代码＝(" + nodecode + ")" + "入口不能为空");
                return false;
            }
            if (!entryFile.startsWith(HTTP_PREFIX) && !entryFile.startsWith(HTTPS_PREFIX) && !entryFile.endsWith(HTML_SUFFIX)
                    && !entryFile.endsWith(HTM_SUFFIX)) {
                Logger.info(TAG, "isRexNodesFitClientApi", "资源更新－客户端api资源节点映射关系校验－"
                        + "节点代码＝(" + nodecode + ")" + "入口文件必须以html，htm结尾");
                return false;
            }

        }

        return true;
    }

    /**
     * Yields the relative asset-style path "ucgamesdk/ui/list.xml", not an absolute file path.
     */
    public static String getListXmlPath() {
        return getUiSubDirPath(LIST_XML_NAME);
    }

    /**
     * Only "", "beta", "test" and "dev" are kept; any other value becomes "beta" in debug mode and
     * "" otherwise. For example, "prod" with debugMode false is stored as "". A change from the
     * stored option triggers a resource reset before the new value is saved.
     */
    public static void setRexConfigOption(String sdkPrefOption) {
        String resConfigMode = sdkPrefOption;
        if (!isTestOption(resConfigMode)) {
            resConfigMode = GlobalVars.debugMode ? "beta" : "";
        }
        boolean changed = !StringUtils.isEqual(SdkPrefs.getRexConfigOption(), resConfigMode);
        if (changed) {
            Logger.info(
                    TAG,
                    "setRexConfigOption",
                    "资源配置选项改变，对资源进行重置。(新option=" + resConfigMode
                            + ")vs(旧option=" + SdkPrefs.getRexConfigOption() + ")");
            // Without a context the reset is skipped, yet the new option is still saved below, so
            // a later call with the same option sees no change and resets nothing.
            if (GlobalVars.context != null) {
                LoginFlags.resetResources(false);
            }
        }
        SdkPrefs.setRexConfigOption(resConfigMode);
    }

    /**
     * Assets are read from ucgamesdk/ui/<project name>/<name>, and installed files from
     * currentRexProjDir/<name>. The caller owns the returned stream, and a missing file surfaces
     * as an IOException.
     */
    public static InputStream openFileInCurrentRexProj(String name) throws IOException {
        InputStream inputStream = null;
        String path = null;
        if (currentRexProjUrl.startsWith("file:///android_asset")) {
            path = getUiSubDirPath(currentRexProjName) + File.separator + name;
            Logger.info(TAG, "getFileInCurrentRexProj", "path = assets目录路径：" + path);
            inputStream = AppContext.openAsset(path);
        } else {
            path = currentRexProjDir + File.separator + name;
            Logger.info(TAG, "getFileInCurrentRexProj", "path = " + path);
            File file = new File(path);
            inputStream = new FileInputStream(file);
        }
        return inputStream;
    }

    public static String getCommonDirPath() {
        return getUiSubDirPath("common");
    }

    /**
     * Reads the whole file into a string; the finally block closes the stream even when opening or
     * reading fails.
     */
    public static String readFileInCurrentRexProj(String name) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = openFileInCurrentRexProj(name);
            return StreamUtils.readAll(inputStream);
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }
    }

    public static synchronized boolean initUIHtmlEntryConf() {
        Logger.info(TAG, "initUIHtmlEntryConf", "start...");
        Logger.trace(TAG, "initUIHtmlEntryConf", "enter", "");

        synchronized (lock) {
            // Cleared first so entries from a previously active project cannot survive;
            // customEntryUrls is not touched.
            entryUrls.clear();

            RexProject rexProject = null;
            ArrayList<RexNode> nodesInfo = null;
            HashMap<String, ClientApiNode> apiNodeMap = null;
            // An installed project stored under the current project key takes precedence over the
            // asset project.
            rexProject = AccountDbManager.getRexProjectDao().queryProject(LoginFlags.getCurrentRexProjKey());
            if (rexProject != null) {
                nodesInfo = AccountDbManager.getRexNodeDao().queryNodes(rexProject);
                apiNodeMap = getAssetsClientApiNodeMap();
                currentRexProjDir = getUiFilePath(rexProject.getName(), rexProject.isTempUpdate());
                currentRexProjUrl = UiRexConfig.FILE_PREFIX + currentRexProjDir;
                currentRexProjName = rexProject.getName();
            } else {
                // The fallback is the asset project for GlobalVars.resFlag; without one the method
                // returns false and entryUrls stays empty.
                RexProject assetRexProj = getDefaultRexProj();
                if (null == assetRexProj) {
                    Logger.error(TAG, "initUIHtmlEntryConf", "资源模块－初始化界面配置-失败，初始化资源项目为空");
                    return false;
                }
                currentRexProjName = assetRexProj.getName();
                nodesInfo = assetRexProj.getNodes();
                apiNodeMap = assetRexProj.getClientApiNodes();
                currentRexProjUrl = "file:///android_asset/"
                        + getUiSubDirPath(assetRexProj.getName());
                currentRexProjDir = "";
            }

            // Maps node code to entry file; when node codes repeat, the last node's entry wins.
            HashMap<String, String> apiToNode = new HashMap<String, String>();
            if (nodesInfo != null) {
                for (RexNode node : nodesInfo) {
                    String entryFile = node.getEntryFile();
                    apiToNode.put(node.getNodeCode(), entryFile);
                }
            }

            Set<String> apiCodes = apiNodeMap.keySet();
            for (String apiCode : apiCodes) {
                ClientApiNode nodeOfApi = apiNodeMap.get(apiCode);
                String nodeCode = nodeOfApi.getNodeCode();
                String entryFile = apiToNode.get(nodeCode);
                String defaultEntryUrl = nodeOfApi.getEntryParams();

                // An API gets no entry when its node is missing from the project or the node's
                // entry is blank.
                if (StringUtils.isBlank(entryFile)) {
                    continue;
                }

                // Lowercasing is used only to test the scheme; the original entryFile keeps its
                // case in the stored URL.
                String tempEntryFile = entryFile.toLowerCase();
                if (tempEntryFile.startsWith(HTTP_PREFIX) || tempEntryFile.startsWith(HTTPS_PREFIX)
                        || tempEntryFile.startsWith(FILE_PREFIX)) {
                    entryUrls.put(apiCode, entryFile + defaultEntryUrl);
                } else {
                    if (entryFile != null && entryFile.startsWith("./")) {
                        // replace removes every "./" occurrence, not only a leading one, so
                        // "./a/./b.html" becomes "a/b.html".
                        entryFile = entryFile.replace("./", "");
                    }

                    entryUrls.put(apiCode, currentRexProjUrl + File.separator
                            + nodeCode + File.separator + entryFile + defaultEntryUrl);
                }
            }

            // URL-only APIs from the default asset project are put afterwards, so they replace any
            // entry resolved above under the same key.
            initClientApiForUrlMap();

            if (nodesInfo != null) {
                for (RexNode node : nodesInfo) {
                    String nodeCode = node.getNodeCode();
                    String entryFile = node.getEntryFile();

                    // Nodes also become reachable by their own code, unless that key is already
                    // taken or the entry is empty.
                    if (entryUrls.containsKey(nodeCode) || !StringUtils.isNotEmpty(entryFile)) {
                        continue;
                    }

                    // Only http and https count as absolute here. A relative entry gets the
                    // project URL and node code prefixed, with no "./" stripping and no entry
                    // params.
                    boolean isUrl = entryFile.startsWith(HTTP_PREFIX)
                            || entryFile.startsWith(HTTPS_PREFIX);
                    if (!isUrl) {
                        entryFile = currentRexProjUrl + File.separator + nodeCode
                                + File.separator + entryFile;
                    }
                    entryUrls.put(nodeCode, entryFile);
                }
            }

            // The stat-cost filter is reloaded inside the lock, after the URL table has been
            // rebuilt.
            loadStatCostFilter();
        }
        Logger.trace(TAG, "initUIHtmlEntryConf", "cost", "");
        Logger.info(TAG, "initUIHtmlEntryConf", "finish");
        return true;
    }

    /**
     * Tries the current project's conf/statcost_filter.ini first, then the asset default; the
     * result is null when both fail, and the caller must close it.
     */
    public static InputStream openStatCostFilterStream() {
        InputStream inputStream = null;

        try {
            inputStream = openFileInCurrentRexProj("conf/statcost_filter.ini");
        } catch (IOException e) {
            Log
                    .w("Logger",
                            "更新资源中无statcost_filter.ini文件,使用asset配置");
            try {
                inputStream = AppContext
                        .openAsset("ucgamesdk/config/statcost_filter.ini");
            } catch (Exception e2) {
                Log.w("Logger", "statcost_filter.ini在asset默认配置中找不到");
            }
        }

        return inputStream;
    }

    /**
     * Returns a relative path with no leading separator, usable as an asset path or as a suffix
     * under filesDir.
     */
    public static String getUiSubDirPath(String name) {
        return ROOT_DIR + File.separator + UI_DIR + File.separator + name;
    }

    public static RexProject getDefaultRexProj() {
        // The default project is the asset project whose resFlag equals GlobalVars.resFlag.
        return findRexProj(GlobalVars.resFlag);
    }

    public static boolean hasRexProj(String resFlag) {
        return findRexProj(resFlag) != null;
    }

    /**
     * @return 该资源标记有可用的资源项目：已安装的（数据库中）或asset中的
     */
    public static boolean isResFlagValid(String resFlag) {
        // A flag counts as valid when the asset XML holds a project for it, or when the database
        // has an installed project under the key derived from it.
        return hasRexProj(resFlag)
                || AccountDbManager.getRexProjectDao().queryProject(LoginFlags.getRexProjKey(resFlag)) != null;
    }

    public static RexProject findRexProj(String resFlag) {
        // Because the cache is filled only once, it holds the projects parsed for the first flag
        // ever passed here.
        if (rexProjCache == null) {
            rexProjCache = parseRexProjs(resFlag);
        }
        if (rexProjCache == null) {
            return null;
        }
        for (RexProject rexProject : rexProjCache) {
            // resFlag must be non-null whenever the cache holds projects, since equals is called
            // on it.
            if (resFlag.equals(rexProject.getResFlag())) {
                return rexProject;
            }
        }
        return null;
    }

    public static ArrayList<RexProject> getAllRexProjs() {
        // Parsing with an empty flag always keeps the first project in the XML. Later projects are
        // kept only when StringUtils.isEqual treats their resFlag attribute as equal to "".
        return parseRexProjs("");
    }

    /**
     * Streams the selected asset XML and collects each matching project with its nodes, clientapi
     * mappings and clientapiForUrl mappings. Child elements are gathered only while a matching
     * project is open.
     */
    public static ArrayList<RexProject> parseRexProjs(String resFlag) {

        RexProject currentRexProj = null;
        ArrayList<RexNode> nodes = null;
        HashMap<String, ClientApiNode> clientapiNodes = null;
        HashMap<String, String> clientapiForUrlMap = null;
        ArrayList<RexProject> rexProjs = null;

        XmlPullParserFactory factory = null;
        XmlPullParser parser = null;
        InputStream inputStream = null;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setValidating(false);
            parser = factory.newPullParser();
            // The path depends on orientation and the stored config option, so a change to either
            // can change which file is parsed.
            String path = getInitRexProjXmlPath();
            inputStream = AppContext.openAsset(path);
            parser.setInput(inputStream, null);
            rexProjs = new ArrayList<RexProject>();

            int evtType;
            while ((evtType = parser.next()) != XmlPullParser.END_DOCUMENT) {

                if (evtType == XmlPullParser.START_TAG && TAG_PROJECT.equals(parser.getName())) {
                    String projectNbr = parser.getAttributeValue(null, "nbr");
                    String packTime = parser.getAttributeValue(null, "packTime");
                    String _resflag = parser.getAttributeValue(null, "resFlag");
                    String _default = parser.getAttributeValue(null, "default");

                    // A project is selected when its resFlag matches, or when the flag is empty
                    // and nothing has been collected yet. Otherwise currentRexProj and the
                    // collections stay null.
                    if (StringUtils.isEqual(resFlag, _resflag)
                            || (StringUtils.isEmpty(resFlag) && rexProjs.isEmpty())) {
                        currentRexProj = new RexProject();
                        nodes = new ArrayList<RexNode>();
                        currentRexProj.setNbr(projectNbr);
                        currentRexProj.setPackTime(packTime);
                        currentRexProj.setResFlag(_resflag);
                        // Only the exact attribute value "true" marks the project as default.
                        boolean isDefaultRexProj = (_default != null && "true".equals(_default));
                        currentRexProj.setDefault(isDefaultRexProj);
                        clientapiNodes = new HashMap<String, ClientApiNode>();
                        clientapiForUrlMap = new HashMap<String, String>();
                    }
                }

                if (evtType == XmlPullParser.START_TAG && TAG_NODE.equals(parser.getName())) {
                    // A null nodes list means the enclosing project was not selected, so its nodes
                    // are skipped.
                    if (nodes != null) {
                        RexNode node = new RexNode();
                        // Attributes are read by position: node code, version and entry file, so
                        // their order in the XML matters.
                        node.setNodeCode(parser.getAttributeValue(0));
                        node.setVersion(parser.getAttributeValue(1));
                        node.setEntryFile(parser.getAttributeValue(2));

                        nodes.add(node);
                    }
                }

                if (evtType == XmlPullParser.START_TAG && TAG_CLIENT_API.equals(parser.getName())) {
                    if (clientapiNodes != null) {
                        String clientApi = parser.getAttributeValue(0);
                        ClientApiNode api = new ClientApiNode();
                        api.setApiCode(clientApi);
                        api.setNodeCode(parser.getAttributeValue(1));
                        api.setEntryParams(parser.getAttributeValue(2));
                        // A repeated API code in the same project replaces the earlier mapping.
                        clientapiNodes.put(clientApi, api);
                    }
                }

                if (evtType == XmlPullParser.START_TAG
                        && TAG_CLIENT_API_FOR_URL.equals(parser.getName())) {
                    if (clientapiForUrlMap != null) {
                        String clientapiForUrlKey = parser.getAttributeValue(0);
                        String clientapiForUrlValue = parser.getAttributeValue(1);
                        clientapiForUrlMap.put(clientapiForUrlKey, clientapiForUrlValue);
                    }
                }

                if (evtType == XmlPullParser.END_TAG && TAG_PROJECT.equals(parser.getName())) {

                    // At a selected project's end tag, the collections are attached and then
                    // reset, so the next project's children cannot mix into this one.
                    if (currentRexProj != null) {
                        currentRexProj.setNodes(nodes);
                        currentRexProj.setClientApiNodes(clientapiNodes);
                        currentRexProj.setClientApiForUrlMap(clientapiForUrlMap);
                        rexProjs.add(currentRexProj);

                        currentRexProj = null;
                        nodes = null;
                        clientapiNodes = null;
                        clientapiForUrlMap = null;
                    }
                }
            }

        } catch (XmlPullParserException e) {
            // On parse or read failure the method returns null, discarding any projects already
            // collected; the stream is still closed in finally.
            Logger.report(TAG, "getAssetsRexProj", "INNER", "读取init_rexproj.xml文件错误", e, 2, "core_3.4.17");
            return null;
        } catch (IOException e) {
            Logger.report(TAG, "getAssetsRexProj", "INNER", "读取init_rexproj.xml文件错误", e, 2, "core_3.4.17");
            return null;
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }

        // An empty list means the XML held no matching project.
        return rexProjs;
    }

    // 获取资源默认配置中的api资源节点映射关系
    public static HashMap<String, ClientApiNode> getAssetsClientApiNodeMap() {
        // Prefers the default project's mapping. Otherwise it scans every clientapi element in the
        // XML, across all projects, with later duplicates overriding earlier ones. On error this
        // branch returns whatever was collected, possibly an empty map, rather than null.
        RexProject defaultRexProj = getDefaultRexProj();
        HashMap<String, ClientApiNode> clientapiNodes;
        if (defaultRexProj != null) {
            clientapiNodes = defaultRexProj.getClientApiNodes();
        } else {

            clientapiNodes = new HashMap<String, ClientApiNode>();

            XmlPullParserFactory factory = null;
            XmlPullParser parser = null;
            InputStream inputStream = null;
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setValidating(false);
                parser = factory.newPullParser();
                String path = getInitRexProjXmlPath();
                inputStream = AppContext.openAsset(path);
                parser.setInput(inputStream, null);

                int evtType;
                while ((evtType = parser.next()) != XmlPullParser.END_DOCUMENT) {

                    if (evtType == XmlPullParser.START_TAG && TAG_CLIENT_API.equals(parser.getName())) {
                        String clientApi = parser.getAttributeValue(0);
                        ClientApiNode api = new ClientApiNode();
                        api.setApiCode(clientApi);
                        api.setNodeCode(parser.getAttributeValue(1));
                        api.setEntryParams(parser.getAttributeValue(2));
                        clientapiNodes.put(clientApi, api);
                    }

                }

            } catch (XmlPullParserException e) {
                Logger.report(TAG, "getAssetsClientApiNodeMap", "INNER", "读取init_rexproj.xml文件错误",
                        e, 2, "core_3.4.17");
            } catch (IOException e) {
                Logger.report(TAG, "getAssetsClientApiNodeMap", "INNER", "读取init_rexproj.xml文件错误",
                        e, 2, "core_3.4.17");
            } finally {
                StreamUtils.closeQuietly(inputStream);
            }
        }

        return clientapiNodes;
    }

    /**
     * Only called from initUIHtmlEntryConf while the lock is held; it adds URL-only API entries
     * directly into entryUrls.
     */
    private static void initClientApiForUrlMap() {
        RexProject assetRexProj = getDefaultRexProj();
        if (assetRexProj != null) {
            HashMap<String, String> initClientApiForUrlMap = assetRexProj.getClientApiForUrlMap();
            Set<String> apiCodes = initClientApiForUrlMap.keySet();
            for (String apiCode : apiCodes) {
                String url = initClientApiForUrlMap.get(apiCode);
                entryUrls.put(apiCode, url);
            }

        } else {
            // Without a default project, every clientapiForUrl element in the whole XML is added,
            // regardless of which project encloses it.
            XmlPullParserFactory factory = null;
            XmlPullParser parser = null;
            InputStream inputStream = null;
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setValidating(false);
                parser = factory.newPullParser();
                String path = getInitRexProjXmlPath();
                inputStream = AppContext.openAsset(path);
                parser.setInput(inputStream, null);

                int evtType;
                while ((evtType = parser.next()) != XmlPullParser.END_DOCUMENT) {

                    if (evtType == XmlPullParser.START_TAG
                            && TAG_CLIENT_API_FOR_URL.equals(parser.getName())) {
                        String clientapiForUrlKey = parser.getAttributeValue(0);
                        String clientapiForUrlValue = parser.getAttributeValue(1);
                        entryUrls.put(clientapiForUrlKey, clientapiForUrlValue);
                    }
                }

            } catch (XmlPullParserException e) {
                Logger.report(TAG, "initClientApiForUrl", "INNER", "解析init_rexproj.xml文件错误",
                        e, 2, "core_3.4.17");
            } catch (IOException e) {
                Logger
                        .report(TAG, "initClientApiForUrl", "INNER", "读取init_rexproj.xml文件错误",
                                e, 2, "core_3.4.17");
            } finally {
                StreamUtils.closeQuietly(inputStream);
            }
        }

    }

    private static boolean isTestOption(String resConfigMode) {
        // These four values are the only options accepted; setRexConfigOption replaces anything
        // else.
        return StringUtils.isEqual(resConfigMode, "")
                || "beta".equals(resConfigMode) || "test".equals(resConfigMode)
                || "dev".equals(resConfigMode);
    }

    private static void loadStatCostFilter() {

        BufferedReader br = null;
        try {
            // The list is cleared before reading, so a failed load leaves it empty rather than
            // stale.
            GlobalVars.unUploadBizs.clear();
            br = new BufferedReader(new InputStreamReader(
                    openStatCostFilterStream()), 1024);
            String line;
            while ((line = br.readLine()) != null) {
                // Each line is added verbatim, blank lines included.
                GlobalVars.unUploadBizs.add(line);
            }
        } catch (Exception e) {
            System.err.print("读取关键环节统计忽略列表错误,exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            StreamUtils.closeQuietly(br);
        }
    }

    private static String getInitRexProjName() {
        // The landscape XML is chosen whenever the app reports landscape orientation.
        return AppContext.isLandscape() ? INIT_REXPROJ_LANDSCAPE_PATH : INIT_REXPROJ_PATH;
    }

    private static String getInitRexProjXmlPath() {
        String defaultPath = getInitRexProjName();
        String option = SdkPrefs.getRexConfigOption();
        String path;
        // For option "beta" the candidate is ucgamesdk/config/init_rexproj.xml.beta. It is opened
        // only to test that it exists, closed at once, and replaced by the default path if opening
        // fails.
        if (!StringUtils.isBlank(option)) {
            // 按配置选项查找对应的asset文件，不存在时使用默认路径
            path = defaultPath + "." + option;
            InputStream inputStream = null;
            try {
                inputStream = AppContext.openAsset(path);
            } catch (IOException ex) {
                Logger.info(TAG, "getInitRexProjXmlPath", "读取资源配置文件失败，asset path="
                        + path);
                path = defaultPath;
            } finally {
                StreamUtils.closeQuietly(inputStream);
            }

        } else {
            path = defaultPath;
        }
        Logger.info(TAG, "getInitRexProjXmlPath", "读取资源配置文件路径，asset path="
                + path);
        return path;
    }
}
