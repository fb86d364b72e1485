// Stand-in for the game's Unity activity: it becomes Unity's current activity and hands
// activity results to JapanSdk, as the game's activity does.
package com.onevcat.uniwebview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pribemex.sao.sdk.JapanSdk;
import com.unity3d.player.UnityPlayer;

public class AndroidPlugin extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (JapanSdk.getApi().onActivityResult(requestCode, resultCode, data) != 1) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
