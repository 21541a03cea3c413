/*
 * Static entry point for event reporting. init stores the activity, reads plan and channel ids
 * from an optional assets file, picks a domestic or overseas endpoint and project, and calls
 * initParams. initParams sets up parameters, fetches the public IP asynchronously into ip through
 * handler, and posts an activation event on the first run recorded in preferences. Game events
 * (login, role creation, entering the game, level-up, charge) are validated, built into string
 * maps and posted under a topic name through JediDataPost. All state lives in static fields, so
 * init must run before methods that read activity, such as setDeviceADID.
 */
package com.almevia.jedidata;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.aliyun.sls.android.sdk.utils.IPService;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class JediData {
	public static Activity activity;
	private static String device_id;
	/**
	 * Placeholder value until the IP lookup answers through handler.
	 */
	public static String ip = "0.0.0.0";

	public static String deviceADID = "";
	/**
	 * Starts at 1 and is set to 0 only in the run that records the first activation.
	 */
	public static int activite = 1;

	public static String PLANID = "";
	public static String CHANNELID = "";

	/**
	 * Created when the class loads, so it binds to that thread's looper; JediData must first be
	 * touched on a thread that has one, such as the main thread.
	 */
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (ip != null) {
					if (!ip.equals("")) {
						ip = (String) msg.obj;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	public static boolean isabroad = false;

	public static void setActivity(Activity a) {
		activity = a;
	}

	public static void init(Activity a, String appId, String appKey, boolean isabroad) {
		// isabroad also decides whether charge events carry a currency.
		JediData.isabroad = isabroad;
		activity = a;
		
		// Reads the properties file at the assets root. Blank or absent keys leave PLANID and
		// CHANNELID unchanged, and read errors are ignored.
		if (isExistAssetsFile("plan.properties")) {
			Properties p1 = new Properties();
			try (InputStream in = activity.getAssets().open("plan.properties")) {
				p1.load(in);
				if (p1.getProperty("planId") != null) {
					if (!p1.getProperty("planId").equals("")) {
						PLANID = p1.getProperty("planId");
					}
				}
				if (p1.getProperty("adChannel") != null) {
					if (!p1.getProperty("adChannel").equals("")) {
						CHANNELID = p1.getProperty("adChannel");
					}
				}
			} catch (IOException e) {
			}
		}
		if (isabroad) {
			initParams(a, appId, appKey, JediDataPost.endpoint_hw, JediDataPost.project_hw);
		} else {
			initParams(a, appId, appKey, JediDataPost.endpoint, JediDataPost.project);
		}
	}
	
	private static boolean isExistAssetsFile(String planFilePath) {
		AssetManager am = activity.getAssets();
		try {
			// Lists only the top level of assets; the requested name is trimmed before comparing.
			String[] files = am.list("");
			for (int i = 0; i < files.length; i++)
				if (files[i].equals(planFilePath.trim()))
					return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static String getPlanId() {
		return PLANID;
	}

	public static String getAdChannel() {
		return CHANNELID;
	}

	protected static void initParams(Activity activity,  String appId, String appKey, String end, String pro) {
		try {
			JediDataParams.init(activity, appId, appKey, end, pro);
			// The result arrives later on handler, so ip may still be the placeholder right after
			// init.
			IPService.getInstance().AsyncGetIp("http://api.ipify.org?format=text", handler);
			// getPreferences is private to the class of the activity passed in, so the flag is
			// kept per activity class. Once it is set, the activation event is not sent again.
			if (!getActivated(activity)) {
				setActivated(activity);
				activite = 0;
				HashMap<String, String> params = new HashMap<String, String>();
				// Country code of the default locale, for example "US".
				params.put("area", Locale.getDefault().getCountry());
				JediDataPost.postLogWithTopic("activate", params);
			}
		} catch (Exception e) {
			// Any setup failure is sent by HTTP GET with the package name and the stack text
			// instead of being thrown.
			String stackMsg = JediDataPost.getStackMsg(e);
			String url = "http://errors.example/p16pay/jediData_error.php";
			String param = "packageName=" + JediDataParams.packageName + "&error=" + stackMsg;
			HttpRequest.sendGet(url, param);
		}
	}

	public static void setPushId(String pushId) {
		JediDataParams.setPushId(pushId);
	}

	public static void JediDataPlatformLogin(String account) {
		// The account must be 1 to 63 characters, otherwise IllegalArgumentException is thrown and
		// nothing is posted.
		if ((account == null) || (account.equals(""))
				|| (account.length() > 63)) {
			throw new IllegalArgumentException("JEDIDATA: 平台账号不能为空或长度不合法");
		}
		
	    HashMap<String, String> params = new HashMap<String, String>();
	    params.put("account", account);
	    JediDataPost.postLogWithTopic("loginPlat", params);
	}

	public static void JediDataCreateRole(String account, String serverId, String roleId, String level) {
		JediDataWithTopic("createRole", account, serverId, roleId, level);
	}

	public static void JediDataEnterGame(String account, String serverId, String roleId, String level, String vip, String roleName) {
		JediDataWithTopic("enterGame", account, serverId, roleId, level, vip, roleName);
	}
	
	public static void JediDataUpdateLevel(String account, String serverId, String roleId, String level) {
		JediDataWithTopic("levelUp", account, serverId, roleId, level);
	}

	/**
	 * These overloads take area from the caller; the ones without it use JediDataParams.area.
	 */
	public static void JediDataCreateRole(String account, String serverId, String roleId, String level, String area) {
		JediDataWithTopic("createRole", account, serverId, roleId, level, area);
	}

	public static void JediDataEnterGame(String account, String serverId, String roleId, String level, String vip, String roleName, String area) {
		JediDataWithTopic("enterGame", account, serverId, roleId, level, vip, roleName, area);
	}

	public static void JediDataUpdateLevel(String account, String serverId, String roleId, String level, String area) {
		JediDataWithTopic("levelUp", account, serverId, roleId, level, area);
	}

	/**
	 * The overload is chosen by arity: the abroad call passes currency as an eleventh argument
	 * after extraJson.
	 */
	public static void JediDataCharge(String serverId, String roleId, String level, String orderId, String payFee, String productName, String goldNum, String vip, String currency, String extraJson) {
		if(isabroad){
			JediDataWithTopic("charge", serverId, roleId, level, orderId, payFee, productName, goldNum, vip, extraJson, currency);
		}else{
			JediDataWithTopic("charge", serverId, roleId, level, orderId, payFee, productName, goldNum, vip, extraJson);
		}
	}

    /**
     * Checks that account is 1 to 63 characters, serverId 1 to 19 and roleId 1 to 30; level is
     * unchecked and may be null. Example: a 20-character serverId throws before anything is
     * posted.
     */
    private static void JediDataWithTopic(String key, String account, String serverId, String roleId, String level) {
        if ((account == null) || (account.equals("")) || (account.length() > 63)) {
            throw new IllegalArgumentException("JEDIDATA: 账号ID不能为空或长度不合法");
        }
        if ((serverId == null) || (serverId.equals("")) || (serverId.length() > 19)) {
            throw new IllegalArgumentException("JEDIDATA: 区服ID不能为空或长度不合法");
        }
        if ((roleId == null) || (roleId.equals("")) || (roleId.length() > 30)) {
            throw new IllegalArgumentException("JEDIDATA: 角色ID不能为空或长度不合法");
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("account", account);
        params.put("serverId", serverId);
        params.put("roleId", roleId);
        params.put("level", level);
        params.put("area", JediDataParams.area);
        JediDataPost.postLogWithTopic(key, params);
    }

    /**
     * Same checks as the five-argument form, plus vip and roleName, which are unchecked.
     */
    private static void JediDataWithTopic(String key, String account, String serverId, String roleId, String level, String vip, String roleName) {
        if ((account == null) || (account.equals("")) || (account.length() > 63)) {
            throw new IllegalArgumentException("JEDIDATA: 账号ID不能为空或长度不合法");
        }
        if ((serverId == null) || (serverId.equals("")) || (serverId.length() > 19)) {
            throw new IllegalArgumentException("JEDIDATA: 区服ID不能为空或长度不合法");
        }
        if ((roleId == null) || (roleId.equals("")) || (roleId.length() > 30)) {
            throw new IllegalArgumentException("JEDIDATA: 角色ID不能为空或长度不合法");
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("account", account);
        params.put("serverId", serverId);
        params.put("roleId", roleId);
        params.put("level", level);
        params.put("vip", vip);
        params.put("roleName", roleName);
        params.put("area", JediDataParams.area);
        JediDataPost.postLogWithTopic(key, params);
    }

    private static void JediDataWithTopic(String key, String account, String serverId, String roleId, String level, String area) {
        if ((account == null) || (account.equals("")) || (account.length() > 63)) {
            throw new IllegalArgumentException("JEDIDATA: 账号ID不能为空或长度不合法");
        }
        if ((serverId == null) || (serverId.equals("")) || (serverId.length() > 19)) {
            throw new IllegalArgumentException("JEDIDATA: 区服ID不能为空或长度不合法");
        }
        if ((roleId == null) || (roleId.equals("")) || (roleId.length() > 30)) {
            throw new IllegalArgumentException("JEDIDATA: 角色ID不能为空或长度不合法");
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("account", account);
        params.put("serverId", serverId);
        params.put("roleId", roleId);
        params.put("level", level);
        params.put("area", area);
        JediDataPost.postLogWithTopic(key, params);
    }
    
    private static void JediDataWithTopic(String key, String account, String serverId, String roleId, String level, String vip, String roleName, String area) {
        if ((account == null) || (account.equals("")) || (account.length() > 63)) {
            throw new IllegalArgumentException("JEDIDATA: 账号ID不能为空或长度不合法");
        }
        if ((serverId == null) || (serverId.equals("")) || (serverId.length() > 19)) {
            throw new IllegalArgumentException("JEDIDATA: 区服ID不能为空或长度不合法");
        }
        if ((roleId == null) || (roleId.equals("")) || (roleId.length() > 30)) {
            throw new IllegalArgumentException("JEDIDATA: 角色ID不能为空或长度不合法");
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("account", account);
        params.put("serverId", serverId);
        params.put("roleId", roleId);
        params.put("level", level);
        params.put("vip", vip);
        params.put("roleName", roleName);
        params.put("area", area);
        JediDataPost.postLogWithTopic(key, params);
    }

    /**
     * Charge events skip the id checks used by the other topics.
     */
    private static void JediDataWithTopic(String key, String serverId,String roleId, String level, String orderId, String payFee, String productName, String goldNum, String vip, String extraJson) {
    	try {
	        HashMap<String, String> params = new HashMap<String, String>();
	        params.put("serverId", serverId);
	        params.put("roleId", roleId);
	        params.put("level", level);
	        params.put("orderId", orderId);
	        params.put("payFee", payFee);
	        params.put("productName", productName);
	        params.put("goldNum", goldNum);
	        params.put("vip", vip);
	        
	        // Keys from extraJson are merged after the fixed fields, so a key such as "vip"
	        // overwrites the argument. Each value must be a JSON string because of the cast.
	        // Malformed JSON only prints the error and posts nothing.
	        JSONObject jsonObject = new JSONObject(extraJson);
	        
	        Iterator<String> it = jsonObject.keys();
	        while(it.hasNext()){
	        	String in_key = it.next();
	        	params.put(in_key, (String)jsonObject.get(in_key));
	        }
	        
	        JediDataPost.postLogWithTopic(key, params);
        } catch (JSONException e) {  
            e.printStackTrace();
        } 
    }

    private static void JediDataWithTopic(String key, String serverId,String roleId, String level, String orderId, String payFee, String productName, String goldNum, String vip, String extraJson, String currency) {
    	try {
	        HashMap<String, String> params = new HashMap<String, String>();
	        params.put("serverId", serverId);
	        params.put("roleId", roleId);
	        params.put("level", level);
	        params.put("orderId", orderId);
	        params.put("payFee", payFee);
	        params.put("productName", productName);
	        params.put("goldNum", goldNum);
	        params.put("vip", vip);
	        // The only difference from the ten-argument form is this currency field.
	        params.put("currency", currency);
	        
	        JSONObject jsonObject = new JSONObject(extraJson);
	        Iterator<String> it = jsonObject.keys();  
            while(it.hasNext()){
            	String in_key = it.next();
            	params.put(in_key, (String)jsonObject.get(in_key));  
            }
	        JediDataPost.postLogWithTopic(key, params);
        } catch (JSONException e) {  
            e.printStackTrace();  
        }  
    }

    private static boolean getActivated(Activity act) {
	    SharedPreferences prefs = act.getPreferences(Activity.MODE_PRIVATE);
	    boolean isActivated = prefs.getBoolean("activated", false);
		return isActivated;
	}

	private static void setActivated(Activity act) {
	    SharedPreferences prefs = act.getPreferences(Activity.MODE_PRIVATE);
	    // Re-reads the flag so a second call does not rewrite it.
	    boolean activated = prefs.getBoolean("activated", false);
	    
	    if (activated) {
			return;
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("activated", true);
			// commit writes before returning, so the flag is persisted as soon as this method
			// ends.
			editor.commit();
		}
	}
	
	public static String getDeviceId(Activity activity) {
		// Ignores its argument and returns the id held by JediDataParams.
		return JediDataParams.deviceId;
	}

	protected static String getSourceIp() {
		return ip;
	}
	
	public static void setDeviceADID(String adid) {
		// A stored id wins over the argument. Otherwise adid is stored, or ANDROID_ID if adid is
		// null or empty. Example: with nothing stored and adid "", ANDROID_ID is stored, and later
		// calls keep it whatever adid they pass.
		deviceADID = LocalStorage.getString(activity, "device_adid");
		String device_str = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceADID == null || deviceADID.equals("")) {
			deviceADID = adid;
			if (deviceADID == null || deviceADID.equals("")) {
				deviceADID = device_str;
			}
			LocalStorage.setString(activity, "device_adid", deviceADID);
		}
		JediDataParams.setADID(deviceADID);
	}
	
	public static void setDeviceIDX(String deviceIDX) {
		// Kept only in memory and not persisted.
		device_id = deviceIDX;
	}
	
	public static String getDeviceIDX(){
		return device_id; 
	}
	
	public static String getDeviceName() {
		return DeviceInfo.getSystemModel();
	}

	public static String getPackageName() {
		return JediDataParams.getPackageName();
	}
	
	public static String getPlayerArea() {
		return DeviceInfo.getPlayerArea();
	}
	
	public static String getVersion() {
		return "2.1";
	}
}
