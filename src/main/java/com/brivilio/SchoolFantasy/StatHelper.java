/*
 * Forwards analytics events and user sign-ins to Umeng's MobclickAgent and to ZhugeSDK, each
 * behind its own flag. init turns Umeng on and Zhuge off, and enableStat gates track and setUser,
 * which post work onto the current AppActivity's UI thread before calling both per-SDK methods;
 * each of those checks its own flag again. Event values arrive as JSON strings.
 */
package com.brivilio.SchoolFantasy;

import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.HashMap;
import java.util.Iterator;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class StatHelper {
	public static boolean enableZhuge = false;
	public static boolean enableUmeng = false;
	/**
	 * Until init runs every flag is false, so track and setUser do nothing.
	 */
	public static boolean enableStat = false;

	public static void init(AppActivity activity) {
        enableZhuge = false;
        enableUmeng = true;
		enableStat = enableZhuge || enableUmeng;
	}

	public static void destory(AppActivity activity) {
		if (enableZhuge) {
			ZhugeSDK.getInstance().flush(activity.getApplicationContext());
		}
	}

	public static void track(final String eventId, final String eventVal) {
		if (enableStat) {
			final AppActivity mActivity = AppActivity.getCurrentActivity();
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						trackUmeng(mActivity, eventId, eventVal);
						trackZhuge(mActivity, eventId, eventVal);
					}
				});
			}
		}
	}

	public static void trackZhuge(final AppActivity mActivity, final String eventId, final String eventVal) {
		if (enableZhuge) {
			JSONObject json = null;
			try {
				// Invalid JSON leaves json null, and the event is still tracked with that null.
				json = new JSONObject(eventVal);
			} catch (JSONException e) {
			}

			ZhugeSDK.getInstance().track(mActivity.getApplicationContext(), eventId, json);
		}
	}

	public static void trackUmeng(final AppActivity mActivity, final String eventId, final String eventVal) {
		if (enableUmeng) {
			HashMap<String, String> valueMap = new HashMap<>();
			// -1000001 marks that no integer has been seen yet. The first Integer value in key
			// order becomes the event's numeric value and stays out of the map; every other value,
			// later integers included, goes in as a string, e.g. {"score":5,"lvl":2,"m":"a"} gives
			// value 5 with map {lvl=2, m=a}.
			int intvalue = -1000001;
			try {
				JSONObject json = new JSONObject(eventVal);
				Iterator<String> iterator = json.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					Object value = json.get(key);
					String svalue;
					if (value instanceof Integer && intvalue == -1000001) {
						intvalue = (Integer) value;
					} else {
						if (value instanceof String) {
							svalue = (String) value;
						} else {
							if (value != null) {
								svalue = String.valueOf(value);
							} else {
								svalue = "";
							}
						}
						valueMap.put(key, svalue);
					}
				}
			} catch (JSONException e) {
			}

            // Without an integer the event is sent through onEvent with only the map; invalid JSON
            // sends it with an empty map.
            if (intvalue == -1000001) {
                MobclickAgent.onEvent(mActivity.getApplicationContext(), eventId, valueMap);
            } else {
                MobclickAgent.onEventValue(mActivity.getApplicationContext(), eventId, valueMap, intvalue);
            }
		}
	}

	public static void setUser(final String userId, final String eventVal) {
		if (enableStat) {
			final AppActivity mActivity = AppActivity.getCurrentActivity();
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setUserZhuge(mActivity, userId, eventVal);
						setUserUmeng(mActivity, userId, eventVal);
					}
				});
			}
		}
	}

	public static void setUserZhuge(final AppActivity mActivity, final String userId, final String eventVal) {
		if (enableZhuge) {
			JSONObject json = null;
			try {
				json = new JSONObject(eventVal);
			} catch (JSONException e) {
			}

			ZhugeSDK.getInstance().identify(mActivity.getApplicationContext(), userId, json);
		}
	}

	public static void setUserUmeng(final AppActivity mActivity, final String userId, final String eventVal) {
		if (enableUmeng) {
			// Only userId reaches Umeng; eventVal is used by the Zhuge path alone.
			MobclickAgent.onProfileSignIn(userId);
		}
	}
}
