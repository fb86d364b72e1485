package com.pribemex.sao.sdk;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class JapanU3dCallback {

	// The game object and method of the game's C# scripts that take the SDK's messages
	static final String GAME_OBJECT = "JapanSdkCallback";
	static final String METHOD = "OnSdkCallback";

	public static void callback(String name, int code, JSONObject data) {
		JSONObject message = new JSONObject();
		try {
			message.put("name", name);
			message.put("code", code);
			message.put("data", data);
		} catch (JSONException e) {
			Log.e("JapanGameSdk", "callback " + name + ": " + e);
		}
		UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, message.toString());
	}
}
