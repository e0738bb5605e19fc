/*
 * Holds the app's shared constants: server command names, numeric message codes, file paths, page
 * sizes and prompt texts.
 */
package com.milelio.fenghuangting.logic;

/**
 * 常量
 * 
 */
public class FusionCode {
	public static final String HOST_URL = "http://www.app-server.example:8080/ptbServer/";
	
	/**
	 * Command names sent to the server. They are plain strings, not numeric codes.
	 */
	public static final String CMD_SEC_NEWS_LIST = "news.php";
	public static final String CMD_APP = "RecommendReq";
	public static final String CMD_PINFEN = "ScoreReq";
	public static final String CMD_HOT = "HotReq";
	public static final String CMD_SEARCH = "SearchReq";
	public static final String CMD_SEC_BOOK_LIST = "BookReq";

	public static final String CMD_CHAPTER_LIST = "ChapterReq";

	public static final String CMD_FIR_LIST = "CategoryReq";
	public static final String CMD_VERSION = "VersionReq";// 版本信息
	public static final String DATA = "data";
	public static final String STATUS = "status";

	public static final String UPDATE_TITLE = "发现新版本,确定升级?";
	/**
	 * Tags with the distinct values 1, 2 and 3.
	 */
	public static final int TAG_CHAPTER = 0x01;
	public static final int TAG_DOWNPAGE = 0x02;
	public static final int TAG_FAV = 0x03;

	/**
	 * Local storage directory under the app's package name.
	 */
	public static final String RES_IMG_PATH_DATA = "/data/data/com.milelio.fenghuangting/files/";
	public static final int NETWORK_ERROR = 500;
	/**
	 * Derived from NETWORK_ERROR, so it equals 500 + 20 = 520.
	 */
	public static final int NETWORK_TIMEOUT_ERROR = NETWORK_ERROR + 20;
	public static final int MAX_CONNECTION_TIMEOUT = 20000;
	public static final int DOWNLOAD_CONNECTION_TIMEOUT = 600000;
	// ===================ui bus======================
	public static final int RETURN_BITMAP = 301; // handler该消息时是bitmap
	public static final int RETURN_XML = 302;
	// 308 开始下载
	public static final int MSG_DOWNLOAD_START = 308;
	// 309 失败
	public static final int MSG_DOWNLOAD_FAILED = 309;
	// 310 刷新handle（同步数据状态）
	public static final int MSG_DOWNLOAD_REFRESH = 310;
	// 311 更新进度
	public static final int MSG_DOWNLOAD_PROCESS = 311;
	// 312 下载成功
	public static final int MSG_DOWNLOAD_SUCCESS = 312;
	/**
	 * Works out to 200 * 1024 = 204800.
	 */
	public static final int MAX_SIZE = 200 * 1024;
	public static final int RETURN_JSONOBJECT = 300;
	// 339 解析成功
	public final static int MSG_PARSE_SUCCESS = 339;
	// 340 解析失败
	public final static int MSG_PARSE_FAILED = 340;
	
	
	/**
	 * Text for the confirmation prompts.
	 */
	public static final String DELETE_FILE = "确定删除文件";
	public static final String DELETE_TOTAL = "确定删除所有记录？";
	public static final String DELETE_TOTAL_FILE = "确定清空所有下载中的数据？";
	public static final String DELETE_TOTAL_DOWNLOADED = "确定清空所有数据？";
	public static final String DELETE_TOTAL_FAV = "确定删除所有收藏？";
	public static final String LOGOFF_TITLE = "确定注销帐号？";
	public static final String DELETE_SINGLE = "确定删除";
	
	/**
	 * Neither path is final. DownloadManager joins SD_PATH, then DOWNLOAD_PATH, then the chapter
	 * id to locate a partial download file.
	 */
	public static String DOWNLOAD_PATH = "/fhxt/download/";
	/**
	 * No initial value, so it is null until some code assigns it.
	 */
	public static String SD_PATH;
	public static final String CMD_LOGIN = "LandReq";// 登陆
	public static final String CMD_REGIST = "RegisterReq";// 注册
	public static final String CMD_BUY = "BuyReq";// 购买
	public static final String CMD_FEEDBACK = "FeedbackReq";// 意见反馈
	public static final String CMD_GETBUY = "IsBuyReq";//是否已购买

	public final static int PERPAGE = 10;
	/**
	 * A changeable page size, unlike the fixed PERPAGE, although both start at 10.
	 */
	public static int ITEMS_PERPAGE = 10;

	/**
	 * The two menu arrays differ only at index 1, where the login entry is swapped for the logout
	 * entry.
	 */
	public static final String[] settings = new String[] { "设置",
			"登录", "收藏夹", "下载进度列表", "推荐应用", "关于我们", "意见反馈" };
	public static final String[] settings_logoff = new String[] { "设置",
		"注销", "收藏夹", "下载进度列表", "推荐应用", "关于我们", "意见反馈" };
}
