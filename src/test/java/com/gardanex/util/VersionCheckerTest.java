/*
 * Checks VersionChecker against a StoreServer that is started once for the whole class on loopback
 * port 80 and answers from stubs/catalogue.txt. Each test sets the app's package name and
 * installed version in the Robolectric package manager and starts a check with a recording
 * Listener. It then runs the main looper until the result has been posted. Result 1 means a newer
 * version is listed, 0 means up to date and -1 means the lookup failed.
 */
package com.gardanex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StoreServer;

/**
 * 经替身商店检测版本更新，测试扮演调用的应用
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

	private static HttpServer store;

	@BeforeClass
	public static void startStore() throws Exception {
		// The catalogue path is relative, so it is resolved against the working directory the
		// tests run from.
		store = StoreServer.start(Paths.get("stubs/catalogue.txt"), 80);
	}

	@AfterClass
	public static void stopStore() {
		store.stop(0);
	}

	/**
	 * 记录回调结果
	 */
	static class Listener implements ISoftwareUpdate {
		boolean called;
		/**
		 * This defaults to 0, the same value as the up-to-date result, so callers must check
		 * called before trusting it.
		 */
		int result;
		String url;
		String version;
		String size;

		@Override
		public void update(int result, String appDetailUrl, String version, String size) {
			this.called = true;
			this.result = result;
			this.url = appDetailUrl;
			this.version = version;
			this.size = size;
		}
	}

	/**
	 * 以给定包名和本地版本开始检测
	 */
	private Listener start(String packageName, String versionName, int versionCode) {
		Application app = RuntimeEnvironment.getApplication();
		// The package name is set on both the application info and the installed PackageInfo, so a
		// package-manager lookup of the app's own package returns the version given here.
		app.getApplicationInfo().packageName = packageName;
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = versionName;
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
		Listener listener = new Listener();
		VersionChecker.getInstance().startCheck(app, listener);
		return listener;
	}

	/**
	 * 空转主线程，直到检测线程发来结果（限时）
	 */
	private void awaitResult() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		// The loop sleeps while the main looper has nothing queued, and a posted callback ends the
		// wait so that idle() can run it on this thread. If 20 s pass with nothing posted, idle()
		// runs nothing and called stays false.
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Listener check(String packageName, String versionName, int versionCode) throws Exception {
		Listener listener = start(packageName, versionName, versionCode);
		awaitResult();
		assertTrue(listener.called);
		return listener;
	}

	@Test
	public void newerVersionCodeReportsUpdate() throws Exception {
		// The listed entry reports version name 1.2.0. With equal names, the local code 2 is below
		// the listed code, so the result is 1.
		Listener listener = check("com.example.notes", "1.2.0", 2);
		assertEquals(1, listener.result);
		assertEquals("http://store.example/d.action?appUUID=3f6c1d2e8a9b4c01", listener.url);
		assertEquals("1.2.0", listener.version);
		assertEquals("2516582", listener.size);
	}

	@Test
	public void stopCheckDropsTheListener() throws Exception {
		Listener listener = start("com.example.notes", "1.0", 2);
		VersionChecker.getInstance().stopCheck();
		awaitResult();
		// This passes only when nothing reaches the listener before awaitResult gives up, which
		// normally means waiting out the full 20 s deadline.
		assertFalse(listener.called);
	}

	@Test
	public void newerVersionNameAloneReportsUpdate() throws Exception {
		// Code 3 is the same as in the up-to-date case below, so the older name alone (1.1.9 is
		// below 1.2.0 at its second segment) triggers the update.
		assertEquals(1, check("com.example.notes", "1.1.9", 3).result);
	}

	@Test
	public void sameOrOlderVersionIsUpToDate() throws Exception {
		assertEquals(0, check("com.example.notes", "1.2.0", 3).result);
		// 版本名按段比较数值：1.10 比 1.2 新
		assertEquals(0, check("com.example.notes", "1.10.0", 3).result);
	}

	@Test
	public void appNotListedFails() throws Exception {
		Listener listener = check("com.example.unlisted", "1.0", 1);
		// An unlisted package gets no app entry back, so the checker reports -1 and leaves the
		// detail URL null.
		assertEquals(-1, listener.result);
		assertNull(listener.url);
	}
}
