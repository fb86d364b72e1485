/*
 * Plays a raw video resource named splash full screen, then, when playback ends or cannot start,
 * moves on to the AndroidPlugin activity, possibly after a runtime-permission dialog. jump() is
 * the single entry point after the video: below API 23 on either the device or the target it goes
 * straight to doJump(), otherwise showMessageOkCancle() builds the list of missing permissions. If
 * the list is empty it proceeds; if not, it shows a dialog that quits, requests permissions or
 * opens app settings. Answers come back through onRequestPermissionsResult, and a return from
 * settings comes back through onResume, both of which loop back into the same check. A stored
 * preference flag plus the isFirstRun and isSetting fields carry state between these rounds.
 */
package com.pribemex.Splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import com.onevcat.uniwebview.AndroidPlugin;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {
	
    final String tag="SplashActivity";
    
    /**
     * Per-instance and not persisted: it starts true for each new activity and is cleared only in
     * onRequestPermissionsResult when the result carries at least one entry; showMessageOkCancle
     * uses it to pick between the request button and the settings button.
     */
    protected boolean isFirstRun = true;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results with any
     * other code are only forwarded to the superclass.
     */
    int PERMISSION_REQUEST_CODE = 111;
    
    //本地权限,必须权限列表请在AndroidManifest.xml里配置，请勿在这里随意添加。
    public static String[] requiredPermissions = new String[]{
    };
    
    //可选权限如果被缺失，只会提示一下，不阻碍执行。
    public static String[] optionalPermissions = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Set when the settings button opens the app details screen, so that onResume re-runs jump()
     * once on return and then clears it.
     */
    public boolean isSetting=false;//判断是否去设置授权了

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //播放video
        Log.i(tag,"oncreate");
        try{
            // Anonymous subclass whose onMeasure takes its size straight from the parent's measure
            // specs, so the view fills the screen instead of keeping the clip's aspect ratio; with
            // an unspecified spec, getDefaultSize falls back to 0.
            VideoView mVideoView=new VideoView(this){
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int width = getDefaultSize(0, widthMeasureSpec);
                    int height = getDefaultSize(0, heightMeasureSpec);
                    setMeasuredDimension(width, height);
                }
            };
            setContentView(mVideoView);
            // Builds an android.resource URI from the package name and the numeric id of the raw
            // resource splash, which is looked up by name at runtime.
            Uri mUri = Uri.parse("android.resource://"+ getPackageName() + "/" + getResources().getIdentifier("splash", "raw", getPackageName()));
            mVideoView.setVideoURI(mUri);
            // Normal end of playback is one path into jump(); the catch below is the other.
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    jump();
                }
            });
            mVideoView.start();
            // Hides the status and navigation bars; the sticky immersive flag lets them show
            // briefly on a swipe and then hide again.
            mVideoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }catch(Exception e){
            // Any exception while building the view or starting playback skips the video and goes
            // straight to the permission check.
            jump();
        }

    }

    

    

    /**
     * The isFinishing guard stops a late completion callback or resume from starting AndroidPlugin
     * again once doJump has already finished this activity.
     */
    void jump(){
        if (!isFinishing()) {
            if (needCheckPermission()) {
                showMessageOkCancle();
            }else {
                Log.d(tag,"do jump");
                doJump();
                }
            }
    }
    
    /**
     * Every path that leaves the splash ends here; finish() removes the splash from the back
     * stack, so pressing back from the next screen does not return to it.
     */
    void doJump(){
        Intent intent = new Intent(this, AndroidPlugin.class);
        startActivity(intent);
        this.finish();
    }

    
    /**
     * True only when both the device and the app's target are at API 23 or higher; for example,
     * device 30 with target 22 returns false, and the dialog is skipped entirely.
     */
    boolean needCheckPermission(){
            int tarApiVer = getApplicationInfo().targetSdkVersion;
            int devApiVer = Build.VERSION.SDK_INT;
                    //either build os version or target is bellow 23 will not using runtime permission.
                    if (devApiVer < Build.VERSION_CODES.M || tarApiVer < Build.VERSION_CODES.M) {
                        return false;
                    } else return true;
    }

    /**
     * Returns true below API 23 and for an empty array, so with the empty requiredPermissions list
     * it returns true on every device.
     */
    public boolean hasSelfPermissions(String[] permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String permission : permissions) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                        return false;
                }
            }
            return true;
    }

    
    /**
     * True as soon as any listed permission has a pending rationale; false below API 23 or for an
     * empty array.
     */
    private boolean shouldShowReqRationale(String[] permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (String permission : permissions) {

                    if (shouldShowRequestPermissionRationale(permission))
                        return true;

                }
            }
            return false;
    }
    
    /**
     * Either calls doJump at once when nothing needs asking, or shows a non-cancelable dialog with
     * a quit button and a second button that requests permissions or opens app settings.
     */
    private void showMessageOkCancle() {
            String message = "";
            // The stored flag is read before it is cleared, so only the first call after install
            // includes the optional permissions; every later call reads false from preferences.
            boolean firstPermission = isFirstPermission();
            if (firstPermission) {
                saveFirstPermission();
            }
            boolean shouldRequestRequiredPermission = !hasSelfPermissions(requiredPermissions);
            List<String> permissionsList = new ArrayList();
            List<String> permissionDesc=new ArrayList<>();
            //判断缺失的权限并且添加入列表，便于提示用户即将授予的权限，和即将向系统发出授权请求。
            if (shouldRequestRequiredPermission) {

                for (String permission : requiredPermissions) {

                    if (addPermission(permissionsList, permission)) {
                        // Each description comes from a string resource named desc. followed by
                        // the permission name, resolved by name at runtime.
                        permissionDesc.add(getResources().getString(getResources().getIdentifier("desc."+permission,"string",getPackageName())));
                    }

                }
            }

            //第一次申请权限，可选权限也顺带请求一下。
            if (firstPermission) {
                // Optional permissions are added without checking whether they are already
                // granted.
                for (String permission : optionalPermissions) {
                    permissionsList.add(permission);
                    permissionDesc.add(getResources().getString(getResources().getIdentifier("desc."+permission,"string",getPackageName())));
                }
            }

            for (int i = 0; i < permissionDesc.size(); i++) {
                message += "\n" + permissionDesc.get(i);
            }



            // With the shown lists: on the first run this list holds WRITE_EXTERNAL_STORAGE and
            // the dialog appears; on later runs the required list is empty and the optional ones
            // are skipped, so the list is empty and doJump runs at once.
            if (permissionsList.size()<=0) {
                /**
                 * 没有权限需要授权
                 */
                doJump();
            }else {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, getResources().getIdentifier("Theme.AppCompat.Light.Dialog.Alert", "style", getPackageName()));
                alertDialogBuilder.setTitle(getResources().getString(getResources().getIdentifier("permission_application", "string", getPackageName())));

                alertDialogBuilder.setMessage(message +
                                getResources().getString(getResources().getIdentifier("permission_desc", "string", getPackageName()))
                );

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The quit button ends the whole process through onTerminate instead of
                        // only closing the dialog.
                        onTerminate();
                    }
                };
                alertDialogBuilder.setNegativeButton(getResources().getString(getResources().getIdentifier("permission_quit","string", getPackageName())), okListener);
                // Stays true, meaning a settings button, only on API 23+ when this is not the
                // first run and no required permission has a pending rationale; the first run
                // always gets the request button instead.
                boolean bSheZhi = true;
                //假如这次申请权限被彻底禁止，下次申请权限就会显示为去设置按钮
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //shouldShowReqRationale是上一次的请求结果
                    //isFirstRun是指是否第一次运行此apk
                    if (shouldShowReqRationale(requiredPermissions) && isFirstRun == false) {
                        bSheZhi = false;
                    }
                    if (isFirstRun) {
                        bSheZhi = false;
                    }
                }

                //动态申请
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (bSheZhi) {
                        DialogInterface.OnClickListener shezhiListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                                isSetting = true;
                            }
                        };

                        alertDialogBuilder.setPositiveButton(getResources().getString(getResources().getIdentifier("permission_setting","string", getPackageName())), shezhiListener);
                    } else {
                        DialogInterface.OnClickListener liaojieListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // The answer arrives asynchronously in
                                    // onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
                                    requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), PERMISSION_REQUEST_CODE);
                                }
                                dialog.dismiss();
                            }
                        };
                        alertDialogBuilder.setPositiveButton(getResources().getString(getResources().getIdentifier("permission_accept","string", getPackageName())), liaojieListener);
                    }
                }
                // Back presses and outside taps cannot dismiss the dialog and strand the user on
                // the splash; one of the buttons must be chosen.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.create().show();

            }
        
    }

    /**
     * Appends the permission and returns true only on API 23+ when it is not granted, so the
     * caller adds a description exactly for the entries appended.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {

                    permissionsList.add(permission);
                    return true;
                }
            }
            return false;
    }

    /**
     * Stores firstPermission=false in this activity's private preferences; commit() writes
     * synchronously, so the flag is saved before the dialog is shown.
     */
    void saveFirstPermission() {
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("firstPermission", false);
            editor.commit();
    }

    /**
     * Defaults to true while the key has never been written, that is, until saveFirstPermission
     * has run once.
     */
    boolean isFirstPermission() {
            SharedPreferences pre = getPreferences(Context.MODE_PRIVATE);
            return pre.getBoolean("firstPermission", true);
    }

    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

            if (requestCode == PERMISSION_REQUEST_CODE) {
                List<String> permissionsList = new ArrayList<>();
                // Collects every denied permission; isFirstRun is cleared inside the loop, so an
                // empty grantResults array from an interrupted request leaves it unchanged.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionsList.add(permissions[i]);
                    }
                    isFirstRun = false;
                }
                // Proceeds only when at least one result came back and none was denied; otherwise
                // the dialog is rebuilt. Example: the first-run request for WRITE_EXTERNAL_STORAGE
                // is denied, showMessageOkCancle runs again, the stored flag is now false, the
                // list is empty, and doJump runs anyway.
                if (permissionsList.isEmpty()&&grantResults.length!=0) {
                    doJump();
                } else {
                    //重新申请权限
                    showMessageOkCancle();
                }
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Calls the application's onTerminate, finishes the activity, and then System.exit(0) ends the
     * process, so nothing after this call runs.
     */
    public void onTerminate() {
        getApplication().onTerminate();
        this.finish();
        java.lang.System.exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reached on return from the app settings screen opened by the dialog; it re-checks
        // permissions through jump before clearing the flag.
        if (isSetting) {
            jump();
            isSetting = false;
        }
    }
}
