/*
 * Links native game code with other installed apps for login, app launching and payment. login,
 * openapp and pay build an explicit Intent to a given package and activity, copy the keys of a
 * JSON string into its extras and start it on the UI thread of the current AppActivity;
 * isInstalled only asks the package manager. Outcomes are handed to native code by loginCallback
 * and payCallback, which run the native methods on the GL thread. With no current AppActivity each
 * of these methods does nothing, or returns 0.
 */
package com.brivilio.SchoolFantasy;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Iterator;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolOpenHelper {

	///////////////////////////////////////////////////////////////////////////////////////////////
	// 登录相关接口
	///////////////////////////////////////////////////////////////////////////////////////////////
	public static void loginCallback(final int errcode, final String from, final String data) {
		// The native callback runs on the GL thread through runOnGLThread rather than on the
		// caller's thread; with no current activity the result is dropped.
		AppActivity activity = AppActivity.getCurrentActivity();
		if (activity != null) {
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeExecuteLoginCallback(errcode, from, data);
				}
			});
		}
	}

	public static native void nativeExecuteLoginCallback(int errcode, String from, String data);

	// mode: 位1-检查启动Intent中已带的登录数据; 位2-跳转到指定应用登录
	public static int login(final String from, final String pkg, final String activityname, final String setData, int requestCode, int mode) {
		int result = 0;
		final AppActivity activity = AppActivity.getCurrentActivity();
		if (activity != null) {
			// 如果站内登录了
			final Intent intent = activity.getIntent();
			String data;
			// Mode bit 1 reuses login data from the Intent that started this activity when its
			// "from" extra equals from and it has "data"; the data counts only if it parses as
			// JSON with a "token" key. E.g. {"token":"t"} is reported with errcode 0 as
			// {"token":"t","status":0}, and login returns 1 at once without trying bit 2.
			if (((mode & 1) > 0) && intent.hasExtra("from") &&
					intent.getStringExtra("from").equals(from) && intent.hasExtra("data")) {
				data = intent.getStringExtra("data");
				// 判断是否有效的登录
				try {
					JSONObject json = new JSONObject(data);
					if (json != null && json.has("token")) {
						if (!json.has("status")) {
							json.put("status", 0);
							data = json.toString();
						}
						SchoolOpenHelper.loginCallback(0, from, data);
						return 1;
					}

				} catch (JSONException e) {
					
				}
			}

			// Mode bit 2 returns 1 as soon as the launch is queued, before its outcome is known; a
			// missing target package is reported later through loginCallback with errcode 1. Mode
			// 0 does nothing and returns 0.
			if ((mode & 2) != 0) {
				result = 1;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The current activity is fetched again on the UI thread, since it may
						// have changed or gone away after the task was queued.
						AppActivity activity = AppActivity.getCurrentActivity();
						if (activity != null) {
							// 判断程序是否存在
							Intent hasPKG = activity.getPackageManager().getLaunchIntentForPackage(pkg);
							if (hasPKG != null) {
								Intent intent = new Intent();
								// set pkg and full class name
								intent.setComponent(new ComponentName(pkg, activityname));
								try {
									// Each key of setData becomes a string extra, numbers included
									// because getString converts them, e.g. {"from":"x","id":5}
									// puts "id" = "5"; if setData is not valid JSON only "from" =
									// "SchoolFantasy" is set.
									JSONObject json = new JSONObject(setData);
									if (json != null) {
										Iterator<String> iterator = json.keys();
										while (iterator.hasNext()) {
											String key = iterator.next();
											String value = json.getString(key);
											intent.putExtra(key, value);
										}

									} else {
										intent.putExtra("from", "SchoolFantasy");
									}
								} catch (JSONException e) {
									intent.putExtra("from", "SchoolFantasy");
								}

								// A positive requestCode starts the target for a result delivered
								// to this activity; otherwise it starts with
								// FLAG_ACTIVITY_NEW_TASK, which replaces any flags set before.
								if (requestCode > 0) {
									activity.startActivityForResult(intent, requestCode);
								} else {
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									activity.startActivity(intent);

								}

							} else {
								SchoolOpenHelper.loginCallback(1, "类名不存在", "");
							}
						}
					}
				});
			}
		}

		return result;
	}

    //////////////////////////////////////////////////////////////////////////////////////////////
	// 启动APP
	//////////////////////////////////////////////////////////////////////////////////////////////
	public static void openapp(final String from, final String pkg, final String activityname, final String setData, final int requestCode) {
		final AppActivity activity = AppActivity.getCurrentActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppActivity activity = AppActivity.getCurrentActivity();
					if (activity != null) {
						// 判断程序是否存在
						Intent hasPKG = activity.getPackageManager().getLaunchIntentForPackage(pkg);
						// Unlike login and pay, a missing package is ignored here with no
						// callback.
						if (hasPKG != null) {
							Intent intent = new Intent();
							// set pkg and full class name
							intent.setComponent(new ComponentName(pkg, activityname));
							try {
								JSONObject json = new JSONObject(setData);
								if (json != null) {
									Iterator<String> iterator = json.keys();
									while (iterator.hasNext()) {
										String key = iterator.next();
										String value = json.getString(key);
										intent.putExtra(key, value);
									}

								} else {
									intent.putExtra("from", "SchoolFantasy");
								}
							} catch (JSONException e) {
								intent.putExtra("from", "SchoolFantasy");
							}

							if (requestCode > 0) {
								activity.startActivityForResult(intent, requestCode);
							} else {
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(intent);

							}
						}
					}
				}
			});
		}
	}

	public static int isInstalled(final String pkg) {
		int result = 0;
		AppActivity activity = AppActivity.getCurrentActivity();
		if (activity != null) {
			PackageManager pm = activity.getPackageManager();
			boolean installed = false;
			try {
				// Any installed package counts, even one without a launcher activity, unlike the
				// launch-intent checks used by login, openapp and pay.
				pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
				installed = true;

			} catch (PackageManager.NameNotFoundException e) {
				
			}

			result = installed ? 1 : 0;
		}

		return result;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// 支付相关接口
	///////////////////////////////////////////////////////////////////////////////////////////////
	public static void payCallback(final int errcode, final String data) {
		final AppActivity activity = AppActivity.getCurrentActivity();
		if (activity != null) {
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeExecutePayCallback(errcode, data);
				}
			});
		}
	}

	public static native void nativeExecutePayCallback(int errcode, String data);

	/**
	 * Launches like openapp, but a missing or empty pkg is reported through payCallback with
	 * errcode 1, and dataJson is sent as the "data" extra next to "from" only when setData is not
	 * valid JSON.
	 */
	public static void pay(final String pkg, final String activityname, final String dataJson, final String setData, int requestCode) {
		AppActivity activity = AppActivity.getCurrentActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppActivity activity = AppActivity.getCurrentActivity();
					if (activity != null) {
						// 判断程序是否存在
						Intent hasPKG = activity.getPackageManager().getLaunchIntentForPackage(pkg);
						if (hasPKG != null && !pkg.equals("")) {
							Intent intent = new Intent();
							// set pkg and full class name
							intent.setComponent(new ComponentName(pkg, activityname));
							try {
								JSONObject json = new JSONObject(setData);
								if (json != null) {
									Iterator<String> iterator = json.keys();
									while (iterator.hasNext()) {
										String key = iterator.next();
										String value = json.getString(key);
										intent.putExtra(key, value);
									}

								} else {
									intent.putExtra("data", dataJson);
									intent.putExtra("from", "SchoolFantasy");
								}
							} catch (JSONException e) {
								intent.putExtra("data", dataJson);
								intent.putExtra("from", "SchoolFantasy");
							}

							if (requestCode > 0) {
								activity.startActivityForResult(intent, requestCode);
							} else {
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(intent);

							}

						} else {
							SchoolOpenHelper.payCallback(1, "");
						}
					}
				}
			});
		}
	}
}
