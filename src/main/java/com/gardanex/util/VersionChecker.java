/*
 * Checks on a background thread whether the store service offers a newer build of the running
 * package, and reports the outcome to an ISoftwareUpdate listener. startCheck stores the listener
 * and starts a CheckThread. The thread reads the local version, logs in to get a session id,
 * queries the package by name, then posts UPDATE_AVAILABLE, UP_TO_DATE or CHECK_ERROR to handler
 * as the message code. Before posting, the thread writes the server's version name, uuid and size
 * into the checker's fields, and handleMessage reads them for the callback.
 */
package com.gardanex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 触屏应用中心检测应用版本更新
 */
public class VersionChecker {

	/**
	 * 服务端版本比本地新
	 */
	private static final int UPDATE_AVAILABLE = 1;

	/**
	 * 服务端版本不比本地新
	 */
	private static final int UP_TO_DATE = 0;

	/**
	 * 检测出错
	 */
	private static final int CHECK_ERROR = -1;

	/**
	 * 服务器地址
	 */
	private static final String SERVICE_URL = "http://store.example/servlet/deviceEntry";

	/**
	 * 详情页面
	 */
	private static final String APP_DETAIL_URL = "http://store.example/d.action?appUUID=";

	private static VersionChecker instance;

	private VersionChecker() {

	}

	/**
	 * Synchronized so that concurrent first calls create only one instance, which every caller
	 * then shares along with its listener and result fields.
	 */
	public static synchronized VersionChecker getInstance() {
		if (instance == null) {
			instance = new VersionChecker();
		}
		return instance;
	}

	/**
	 * 传递上下文，开启更新检测子线程
	 */
	public void startCheck(Context context, ISoftwareUpdate listener) {
		// A null listener starts no thread, so no result is ever reported.
		if (listener == null) {
			return;
		}
		// Replaces any earlier listener, so a check that is still running reports to the newest
		// one.
		updateListener = listener;
		new CheckThread(this, context).start();
	}

	ISoftwareUpdate updateListener;

	/**
	 * Written by CheckThread before it posts its message, and read in handleMessage; on error they
	 * may hold null or values from an earlier check.
	 */
	String latestVersionName;
	String appUuid;
	String latestSize;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (updateListener == null) {
				return;
			}
			// No detail URL on error. For example, with appUuid "abc" and a code of 0 or 1, the
			// URL is APP_DETAIL_URL followed by "abc".
			String url = msg.what < 0 ? null : APP_DETAIL_URL + appUuid;
			updateListener.update(msg.what, url, latestVersionName, latestSize);
		};
	};

	/**
	 * 终止检测版本
	 */
	public void stopCheck() {
		// Clearing the listener makes handleMessage drop a result that arrives later; the running
		// thread itself is not stopped.
		updateListener = null;
	}

	/**
	 * 检查版本更新线程
	 *
	 */
	static class CheckThread extends Thread {

		private Context context;
		private String packageName;
		final VersionChecker checker;
		/**
		 * xml内容前缀
		 */
		private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

		public CheckThread(VersionChecker checker, Context context) {
			super();
			this.checker = checker;
			this.context = context;
		}

		@Override
		public void run() {
			String packageName = context.getApplicationInfo().packageName;
			PackageInfo info;
			try {
				info = context.getPackageManager().getPackageInfo(packageName, 0);
			} catch (Exception e) {
				e.printStackTrace();
				checker.handler
						.sendEmptyMessage(VersionChecker.CHECK_ERROR);
				return;
			}
			// Stored on the thread so that checkVersion can put it in the query body.
			this.packageName = packageName;

			String versionName = info.versionName;
			int versionCode = info.versionCode;

			// Any exception from checkVersion, such as a failed request or a non-numeric version
			// part, is reported as CHECK_ERROR.
			try {
				int result = checkVersion(versionName, versionCode);
				checker.handler.sendEmptyMessage(result);
			} catch (Exception e) {
				checker.handler
						.sendEmptyMessage(VersionChecker.CHECK_ERROR);
			}
		}

		/**
		 * 查询版本更新
		 * 
		 * @param local
		 *            本地版本名称
		 * @param code
		 *            本地版本号
		 * @return 查询结果
		 */
		private int checkVersion(String local, int code) throws Exception {

			// 登录
			String request = XML_HEADER
					+ "<Request><deviceSn>1113900000000000</deviceSn></Request>";
			// The login must succeed first, because its sessionId is appended to the URL of the
			// query.
			Element xmlResponse = postRequest(VersionChecker.SERVICE_URL,
					"deviceLogin", request);
			if (xmlResponse == null) {
				return VersionChecker.CHECK_ERROR;
			}
			String id = findTagValue(xmlResponse, "sessionId");
			if (id == null) {
				return VersionChecker.CHECK_ERROR;
			}

			// 查询
			String query = XML_HEADER
					+ "<Request><appInfoList><packageName>" + packageName
					+ "</packageName></appInfoList></Request>";
			xmlResponse = postRequest(VersionChecker.SERVICE_URL + ";jsessionid="
					+ id, "listAppByPackageNames", query);
			if (xmlResponse == null) {
				return VersionChecker.CHECK_ERROR;
			}
			// These are stored before any check, so the listener receives them even when the
			// result is UP_TO_DATE.
			checker.latestVersionName = findTagValue(xmlResponse, "versionName");
			checker.appUuid = findTagValue(xmlResponse, "appUuid");
			checker.latestSize = findTagValue(xmlResponse, "size");
			// A missing or non-numeric versionCode makes parseInt throw, which run reports as
			// CHECK_ERROR.
			int versionCode = Integer.parseInt(findTagValue(xmlResponse,
					"versionCode"));

			if (checker.latestVersionName == null || checker.appUuid == null) {
				return VersionChecker.CHECK_ERROR;
			}

			// A higher server code alone means an update. Otherwise the version names decide, even
			// when the server code is lower.
			if (versionCode > code) {
				return VersionChecker.UPDATE_AVAILABLE;
			}

			// Names are compared part by part, numerically. For example, local 1.2.3 against
			// server 1.3 gives 3 > 2 at index 1, so an update is available.
			String[] lv = local.split("\\.");
			String[] rv = checker.latestVersionName.split("\\.");
			int size = Math.min(lv.length, rv.length);
			int i = 0;
			while (i < size) {
				if (Integer.parseInt(rv[i]) > Integer.parseInt(lv[i])) {
					return VersionChecker.UPDATE_AVAILABLE;
				}
				if (Integer.parseInt(rv[i]) < Integer.parseInt(lv[i])) {
					return VersionChecker.UP_TO_DATE;
				}
				i++;
			}
			// All shared parts are equal, so the extra parts are ignored: local 1.2 against server
			// 1.2.1 counts as up to date.
			return VersionChecker.UP_TO_DATE;
		}

		/**
		 * Post 请求
		 * 
		 * @param url
		 *            地址
		 * @param action
		 *            Action
		 * @param body
		 *            Body
		 * @return 请求响应
		 */
		private Element postRequest(String url, String action, String body) throws Exception {

			HttpPost request = new HttpPost(url);

			request.setHeader("APIVersion", "1.0.0");
			request.setHeader("Content-Type", "application/xml");
			request.setHeader("Action", action);
			StringEntity entity = new StringEntity(body, "UTF-8");
			request.setEntity(entity);

			DefaultHttpClient client = new DefaultHttpClient();
			String res;
			try {
				HttpResponse response = client.execute(request);
				// Any status other than 200 gives null, which checkVersion reports as CHECK_ERROR.
				if (response.getStatusLine().getStatusCode() != 200) {
					return null;
				}

				res = EntityUtils.toString(response.getEntity());
			} finally {
				// 关闭连接，未读完的响应随之释放
				client.getConnectionManager().shutdown();
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// 禁止 DOCTYPE，防止外部实体注入
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持该特性时沿用默认设置
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			ByteArrayInputStream in = new ByteArrayInputStream(res.getBytes());
			Document doc = builder.parse(in);

			Element root = doc.getDocumentElement();
			// The root element must be named response, in any letter case.
			if (("response").compareToIgnoreCase(root.getNodeName()) != 0) {
				return null;
			}

			// The response counts as a success only when the last value tag holds "0". If there is
			// no value tag, compareToIgnoreCase receives null and throws, which ends as
			// CHECK_ERROR.
			String error = findTagValue(root, "value");
			if (("0").compareToIgnoreCase(error) != 0) {
				return null;
			}
			return root;
		}

		/**
		 * 查找最后一个匹配标签的值
		 * 
		 * @param root
		 *            查找起点元素
		 * @param name
		 *            标签名
		 * @return 标签文本，找不到时为 null
		 */
		private String findTagValue(Element root, String name) {
			if (root == null || name == null) {
				return null;
			}

			// Matches descendants at any depth, in document order, so scanning from the end
			// returns the last match that has text.
			NodeList nodes = root.getElementsByTagName(name);
			for (int i = nodes.getLength() - 1; i >= 0; i--) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String value = getNodeText(node);
					if (value != null) {
						return value;
					}
				}
			}
			return null;
		}

		/**
		 * 取得文本节点值
		 * 
		 * @param node
		 *            节点
		 * @return 文本值，没有文本节点时为 null
		 */
		private String getNodeText(Node node) {
			if (node == null) {
				return null;
			}

			if (node.getNodeType() != Node.TEXT_NODE) {
				Node target = null;
				// 取得文本节点
				NodeList children = node.getChildNodes();
				// Takes the first direct text child only. An empty element such as <size></size>
				// has none and gives null.
				for (int i = 0, size = children.getLength(); i < size; i++) {
					target = children.item(i);
					if (target.getNodeType() == Node.TEXT_NODE) {
						break;
					}
					target = null;
				}
				node = target;
			}
			if (node == null) {
				return null;
			}

			return node.getNodeValue();
		}
	}
}
