/*
 * Settings menu for the camera. It sends numeric commands and reacts to numbered reply messages.
 * onCreate takes the shared NavigationSocket from Applications, gives it messageHandler, and
 * builds the dialogs that replies reuse. Clicks either open a dialog that gets the camera, or send
 * a command and set a static flag that gates the matching reply (40 → 1184, 331 → 1174). The
 * handler shows or cancels progress and result dialogs, shows failure toasts, and on 1165 returns
 * to MainActivity.
 */
package com.tallator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavik.nvdemo.R;
import com.zennora.icamera.DeleteConfirmDialog;
import com.zennora.icamera.FogModeDialog;
import com.zennora.icamera.FormattingDialog;
import com.zennora.icamera.FormatCompleteDialog;
import com.zennora.icamera.GlareShieldDialog;
import com.zennora.icamera.NavigationSocket;
import com.zennora.icamera.DeleteCompleteDialog;
import com.zennora.icamera.RoadWarningDialog;
import com.zennora.icamera.TfDialog;
import com.zennora.icamera.VersionDialog;
import com.zennora.icamera.DeletingFileDialog;

public class MenuActivity extends Activity {

    /**
     * Static, so these outlive this screen. For example, hasExited is reset on each exit click and
     * set again when 1165 opens MainActivity.
     */
    public static boolean isStartupDone = false;
    public static int selectedPage = 1;
    public static boolean isShowingVersion = false;
    public static boolean isTrafficWarningRequested = false;
    public static boolean isVersionRequested = false;
    public static boolean hasExited=false;

    private LinearLayout backLayout;
    private TextView deleteFileButton;
    private TextView formatTfButton;
    private TextView fogModeButton;
    private TextView trafficWarningButton;
    private TextView glareShieldButton;
    private TextView versionNewsButton;
    private TextView exitMenuButton;
    private VersionDialog versionDialog;
    private RoadWarningDialog trafficWarningDialog;
    private DeletingFileDialog progressDialog;
    private FormattingDialog formatDialog;
    private DeleteCompleteDialog resultDialog;
    private FormatCompleteDialog formatResultDialog;
    private NavigationSocket camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_menu);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getResources().getDisplayMetrics();
        initViews();

        camera = ((Applications) getApplication()).getCamera();
        // The camera's replies, the codes handled in messageHandler, reach this screen through the
        // handler given here.
        camera.setHandler(messageHandler);
        // Must run after camera is assigned, because trafficWarningDialog is built with it and
        // would otherwise receive null.
        initDialogs();


    }

    /**
     * Every button shares clickListener, which tells them apart by view id.
     */
    private void initViews() {
        Log.d("SettingActivity", "widget init now...");

        deleteFileButton = (TextView) findViewById(R.id.tv_delete_curFile);
        deleteFileButton.setOnClickListener(clickListener);

        formatTfButton = (TextView) findViewById(R.id.tv_TFcard_format);
        formatTfButton.setOnClickListener(clickListener);

        fogModeButton = (TextView) findViewById(R.id.tv_fog_mode);
        fogModeButton.setOnClickListener(clickListener);

        trafficWarningButton = (TextView) findViewById(R.id.tv_traffic_warning_switch);
        trafficWarningButton.setOnClickListener(clickListener);

        glareShieldButton = (TextView) findViewById(R.id.tv_glare_shield_mode);
        glareShieldButton.setOnClickListener(clickListener);

        versionNewsButton = (TextView) findViewById(R.id.tv_version_news);
        versionNewsButton.setOnClickListener(clickListener);

        exitMenuButton = (TextView) findViewById(R.id.tv_exit_menu);
        exitMenuButton.setOnClickListener(clickListener);

        backLayout = (LinearLayout) findViewById(R.id.linearLayout_back);
        backLayout.setOnClickListener(clickListener);

    }

    /**
     * These dialogs are built once and reused by messageHandler. Dialogs opened from a click are
     * created new on each click instead.
     */
    private void initDialogs() {
        versionDialog = new VersionDialog(this, R.style.PopDialog);

        trafficWarningDialog = new RoadWarningDialog(this, R.style.PopDialog, camera);

        progressDialog = new DeletingFileDialog(this, R.style.PopDialog);

        resultDialog = new DeleteCompleteDialog(this, R.style.PopDialog);
        formatDialog = new FormattingDialog(this, R.style.PopDialog);

        formatResultDialog = new FormatCompleteDialog(this, R.style.PopDialog);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_delete_curFile:
                    // A fresh dialog on each click, given the camera so it can act on the device
                    // itself.
                    DeleteConfirmDialog deleteFileDialog = new DeleteConfirmDialog(MenuActivity.this, R.style.PopDialog, camera);
                    deleteFileDialog.show();
                    break;
                case R.id.tv_TFcard_format:
                    TfDialog tfDialog = new TfDialog(MenuActivity.this, R.style.PopDialog, camera);
                    tfDialog.show();
                    break;
                case R.id.tv_fog_mode:
                    FogModeDialog fogDialog = new FogModeDialog(MenuActivity.this, R.style.PopDialog, camera);
                    fogDialog.show();
                    break;
                case R.id.tv_traffic_warning_switch:
                    // Arms the flag and asks the camera, as MainActivity does. The 1184 reply
                    // shows the warning dialog only while the flag is set.
                    isTrafficWarningRequested=true;
                    camera.sendCommand(40);
                    Log.e("", "已经发送了路况预警开关（进入子界面）的指令");
                    break;
                case R.id.tv_glare_shield_mode:
                    GlareShieldDialog glareShieldDialog=new GlareShieldDialog(MenuActivity.this,R.style.PopDialog,camera);
                    glareShieldDialog.show();
                    break;
                case R.id.tv_version_news:
                    //发送获取版本信息的命令
                    isVersionRequested = true;
                    camera.sendCommand(331);
                    Log.e("", "已经发送了点击版本信息的指令");
                    break;
                case R.id.tv_exit_menu:
                    // Sends the exit command and clears hasExited, so the next 1165 reply opens
                    // MainActivity exactly once.
                    camera.sendCommand(341);
                    hasExited = false;
                    Log.e("", "已经发送了点击退出菜单的指令"+hasExited);


                    break;
                case R.id.linearLayout_back:
                    // The back row acts like the Back key, including its return to MainActivity.
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Maps camera reply codes to UI actions. It runs on the main thread because it was created
     * there with the activity.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // A repeated 1114 while the formatting dialog is already up does nothing.
                case 1114:
                    if (!formatDialog.isShowing()) {
                        formatDialog.show();
                    }
                    break;
                case 1124:
                    // Formatting finished: the progress dialog is swapped for the result dialog.
                    formatDialog.cancel();
                    formatResultDialog.show();
                    break;
                case 1164:
                    Toast.makeText(MenuActivity.this, R.string.file_delete_fail, Toast.LENGTH_SHORT).show();
                    break;
                case 1134:
                    Toast.makeText(MenuActivity.this, R.string.format_tf__fail, Toast.LENGTH_SHORT).show();
                    break;
                case 1144:
                    // Re-arms the one-shot result dialog of the next 1154, as MainActivity does.
                    Applications.isDeleteResultPending = true;
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    break;
                case 1154:
                    progressDialog.cancel();
                    // The result dialog opens for the first 1154 after each 1144. A repeated 1154
                    // only closes it.
                    if (Applications.isDeleteResultPending) {
                        Applications.isDeleteResultPending = false;
                        resultDialog.show();
                    } else {
                        resultDialog.cancel();
                    }
                    break;
                case 1165://返回预览界面
                    // hasExited keeps repeated 1165 messages from starting MainActivity more than
                    // once.
                    if (!hasExited) {
                        startActivityAndFinish(MenuActivity.this, MainActivity.class);
                        hasExited = true;
                        Log.e("", "菜单界面切换到播放暂停界面");
                    }
                    break;
                //接收车程路况预警信息
               case 1184:
                   // Only answers a 1184 that this screen asked for. The flag is cleared after the
                   // first reply, so the next 1184 is ignored until the button is pressed again.
                   if (isTrafficWarningRequested){

                       if (!trafficWarningDialog.isShowing()) {
                           trafficWarningDialog.show();
                           Log.e("", "路况预警弹框");
                       }
                       isTrafficWarningRequested = false;
                   }
                   break;
                case 1174:
                    // The reply carries the version text in msg.obj as a String. It is written
                    // into the dialog after show, and the flag is cleared so unrequested 1174
                    // replies are dropped.
                    if (isVersionRequested){
                        if (!versionDialog.isShowing()) {
                            versionDialog.show();
                            Log.e("ddddddd", "版本信息弹框");
                        }
                        versionDialog.setVersion((String) msg.obj);
                        isVersionRequested = false;
                        Log.e("SettingActivity", "version false..........................");
                    }
                    break;
                case 65:
                    Toast.makeText(MenuActivity.this, R.string.accept_ok, Toast.LENGTH_SHORT).show();

                default:
                    break;
            }
            return true;
        }
    });

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        startActivity(new Intent(MenuActivity.this,MainActivity.class));
        camera.sendCommand(341);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Closes this screen and opens the target, as the 1165 case needs.
     */
    private void startActivityAndFinish(Activity from, Class<?> to) {
        finish();
        startActivity(new Intent(from, to));
    }

}
