package com.gardanex.util;

/**
 * 自行设计获取结果显示
 *
 */
public interface ISoftwareUpdate {

	/**
	 * 回调接口
	 * @param result 返回码：-1：错误 0：没有更新  1：存在更新 
	 * @param appDetailUrl 应用详情页面地址（浏览器下载）
	 * @param version 服务端版本名
	 * @param size 版本包大小
	 */
	void update(int result, String appDetailUrl, String version, String size);
}
