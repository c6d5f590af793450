/*
 * Settings screen that configures a camera through an ICameraOperation socket and shows the
 * results. onCreate keeps the screen on, goes fullscreen, opens the socket and lays out the views.
 * Clicks check their input and call sendCommand, which runs each camera call on a new thread. That
 * thread posts message 0 or 1 for success or failure, or, for command 9, decodes the camera's
 * resolution bytes into "width*height" strings that it posts as message 2. The handler, on the UI
 * thread, shows a dialog or rebuilds the spinner and reselects the saved index. The socket is
 * closed in onStop and reopened in onRestart, and the saved resolution index and camera name live
 * in SharedPreferences.
 */
package com.tallator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.calvavik.nvdemo.R;
import com.zennora.icamera.ICameraOperation;

import java.util.ArrayList;

public class SettingActivity extends Activity
{
    private ImageView backgroundImage = null;

    private ImageView backImage = null;

    private Button setNameButton = null;

    private Button setPasswordButton = null;

    private Button setResolutionButton = null;

    private Button clearPasswordButton = null;

    private Button addPasswordButton = null;

    private Button openUartButton = null;

    private Button restartButton = null;

    private Button getResolutionButton = null;

    private LinearLayout leftLayout = null;

    private LinearLayout passwordLayout = null;

    private EditText nameEdit = null;

    private EditText passwordEdit = null;

    private EditText frameRateEdit = null;

    private Spinner resolutionSpinner = null;

    private ArrayAdapter<String> resolutionAdapter = null;

    private int screenWidth = 0;

    private int screenHeight = 0;

    private String logTag = "Setting";

    /**
     * Replaced with the list from each message 2; the adapter on screen holds the same list
     * object.
     */
    private ArrayList<String> resolutionList = new ArrayList<String>();

    /**
     * The spinner position read on the last set-resolution click, and saved once a resolution
     * command is sent.
     */
    private int selectedResolution = 0;

    /**
     * Used from the UI thread for the socket calls and from each sendCommand thread for the
     * commands.
     */
    private ICameraOperation camera;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The window flags are set before the layout is inflated; the screen stays on while this
        // activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.setting);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // The socket opened here is closed in onStop and opened again in onRestart.
        camera = new ICameraOperation(this);
        camera.iCameraInitSocket();

        initWidgets();
    }

    private void initWidgets()
    {
        backgroundImage = (ImageView) findViewById(R.id.settings_lisound_bg);
        backImage = (ImageView) findViewById(R.id.setting_lisound_back);
        backImage.setOnClickListener(new ButtonClickListener());

        nameEdit = (EditText) findViewById(R.id.setting_text_nameid);
        // The name field starts with the last name the camera accepted, or a fixed default when
        // none was saved.
        nameEdit.setText(loadDefaultWifiName());
        setNameButton = (Button) findViewById(R.id.setting_button_nameid);
        setNameButton.setOnClickListener(new ButtonClickListener());

        passwordEdit = (EditText) findViewById(R.id.setting_text_passwordid);
        setPasswordButton = (Button) findViewById(R.id.setting_button_passwordid);
        setPasswordButton.setOnClickListener(new ButtonClickListener());

        frameRateEdit = (EditText) findViewById(R.id.setting_text_frameid);

        resolutionSpinner = (Spinner) findViewById(R.id.spin_Resolution);
        getResolutionButton = (Button) findViewById(R.id.btn_GetResolution);
        getResolutionButton.setOnClickListener(new ButtonClickListener());
        setResolutionButton = (Button) findViewById(R.id.setting_button_resolutionid);
        setResolutionButton.setOnClickListener(new ButtonClickListener());

        clearPasswordButton = (Button) findViewById(R.id.setting_button_clear_passwordid);
        clearPasswordButton.setOnClickListener(new ButtonClickListener());

        addPasswordButton = (Button) findViewById(R.id.setting_button_add_passwordid);
        addPasswordButton.setOnClickListener(new ButtonClickListener());

        openUartButton = (Button) findViewById(R.id.setting_button_open_uartid);
        openUartButton.setOnClickListener(new ButtonClickListener());

        restartButton = (Button) findViewById(R.id.setting_button_restartid);
        restartButton.setOnClickListener(new ButtonClickListener());

        leftLayout = (LinearLayout) findViewById(R.id.setting_toy_linearlayout_left);
        passwordLayout = (LinearLayout) findViewById(R.id.toy_password_layout);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Margins scale from a 895x598 reference; on a 1920x1080 screen the top margin is
        // 1080*220/598 = 397 and the left margin is 1920*95/895 = 203.
        params1.topMargin = screenHeight * 220 / 598;
        Log.e(logTag, "top==" + params1.topMargin);
        params1.leftMargin = screenWidth * 95 / 895;
        // Both layouts are anchored on the blank button, the left one to its left and the password
        // layout to its right.
        params1.addRule(RelativeLayout.LEFT_OF, R.id.setting_lisound_btnBlank);
        leftLayout.setLayoutParams(params1);
        android.widget.RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params2.topMargin = screenHeight * 220 / 598;
        Log.e(logTag, "top==" + params2.topMargin);
        // On a 1920-wide screen this right margin is 1920*90/895 = 193.
        params2.rightMargin = screenWidth * 90 / 895;
        params2.addRule(RelativeLayout.RIGHT_OF, R.id.setting_lisound_btnBlank);
        passwordLayout.setLayoutParams(params2);
    }

    /**
     * Handles every button by view id; an id without a case is ignored. Each button has its own
     * instance, but they all behave the same.
     */
    private class ButtonClickListener implements View.OnClickListener
    {

        public void onClick(View view)
        {
            // Only the set-resolution case fills frameRate; textString holds the text of whichever
            // field the clicked button uses.
            int frameRate = 0;
            String textString = null;

            switch (view.getId())
            {
            case R.id.setting_lisound_back:
                finish();
                finishAndGoTo(SettingActivity.this, MainActivity.class);
                break;
            case R.id.setting_button_nameid:
                textString = nameEdit.getText().toString();
                if (textString.length() > 0)
                {
                    // sendCommand returns at once, so the result appears later as a dialog from
                    // message 0 or 1.
                    sendCommand(1, textString, null, 0, 0, 0);
                }
                else
                {
                    showMessage("设置名称不能为空！");
                }

                break;
            case R.id.btn_GetResolution:
                Log.e(logTag, "btn_GetResolution");
                // The list is fetched on a background thread, so this selection still applies to
                // the old adapter, if it has that many entries. When the data arrives, message 2
                // rebuilds the spinner and selects the saved position again.
                sendCommand(9, null, null, 0, 0, 0);
                int defaultResolution = loadDefaultResolution();
                if (defaultResolution < resolutionSpinner.getCount())
                {
                    resolutionSpinner.setSelection(defaultResolution);
                }
                break;
            case R.id.setting_button_passwordid:

                textString = passwordEdit.getText().toString();
                // Fewer than 8 characters brings up a dialog and nothing is sent.
                if (textString.length() >= 8)
                {
                    sendCommand(2, null, textString, 0, 0, 0);
                }
                else
                {
                    showMessage("密码不能少于8位！");
                }
                break;
            case R.id.setting_button_resolutionid:
                // A list must first be fetched with the get-resolution button, and each item must
                // read width*height. For example "1280*720" gives width 1280 and height 720.
                // Without a fetched entry nothing is selected, and nothing is sent.
                selectedResolution = resolutionSpinner.getSelectedItemPosition();
                if (selectedResolution < 0)
                {
                    showMessage("错误的分辨率或者帧率！");
                    break;
                }
                String resolution = resolutionSpinner.getItemAtPosition(selectedResolution)
                        .toString();
                int indexXmark = resolution.indexOf("*");
                int width = Integer.parseInt(resolution.substring(0, indexXmark));
                int height = Integer.parseInt(resolution.substring(indexXmark + 1,
                        resolution.length()));
                Log.e(logTag, selectedResolution + "  " + width + " " + height);
                // The frame-rate field must be non-empty; its text goes through parseInt, which
                // throws on non-digits or values beyond int. For example "30" with "1280*720"
                // sends command 8 with frame rate 30, width 1280 and height 720.
                if (frameRateEdit.length() > 0)
                {
                    frameRate = Integer.parseInt(frameRateEdit.getText().toString());
                    sendCommand(8, null, null, frameRate,
                            width, height);
                    // The index is saved right after the thread starts, before the camera answers.
                    saveDefaultResolution(selectedResolution);
                }
                else
                {
                    showMessage("错误的分辨率或者帧率！");
                }
                break;
            case R.id.setting_button_clear_passwordid:
                // Clear-password and restart send commands 3 and 4 with no payload; their results
                // come back as message 0 or 1.
                sendCommand(3, null, null, 0, 0, 0);
                break;
            case R.id.setting_button_restartid:
                sendCommand(4, null, null, 0, 0, 0);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Starts a new thread for each call and returns true at once, whatever happens. Commands 1 to
     * 4 and 8 post message 0 when the camera call returns more than 0, and 1 otherwise. Command 9
     * posts message 2 only when bytes come back, and any other type posts nothing. Calls made in
     * quick succession run in parallel, with no order between them.
     */
    private boolean sendCommand(final int commandType, final String name, final String password,
            final int frameRate, final int width, final int height)
    {
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                int resultNum = 0;
                switch (commandType)
                {
                case 1:
                    resultNum = camera.sendChangeName(name);
                    if (resultNum > 0)
                    {
                        handler.sendEmptyMessage(0);
                        // The name is saved only after the camera accepts it, so the next open of
                        // this screen fills the field with it.
                        saveDefaultWifiName(name);
                    }
                    else
                    {
                        handler.sendEmptyMessage(1);
                    }
                    break;
                case 2:
                    resultNum = camera.sendChangePassword(password);
                    if (resultNum > 0)
                    {
                        handler.sendEmptyMessage(0);
                    }
                    else
                    {
                        handler.sendEmptyMessage(1);
                    }
                    break;
                case 4:
                    resultNum = camera.sendReboot();
                    if (resultNum > 0)
                    {
                        handler.sendEmptyMessage(0);
                    }
                    else
                    {
                        handler.sendEmptyMessage(1);
                    }
                    break;
                case 3:
                    resultNum = camera.sendClearPassword();
                    if (resultNum > 0)
                    {
                        handler.sendEmptyMessage(0);
                    }
                    else
                    {
                        handler.sendEmptyMessage(1);
                    }
                    break;
                case 8:
                    resultNum = camera.sendChangeResolution(width, height, frameRate);
                    if (resultNum > 0)
                    {
                        handler.sendEmptyMessage(0);
                    }
                    else
                    {
                        handler.sendEmptyMessage(1);
                    }
                    break;
                case 9:
                    // A new list is filled here and handed over with message 2, so the list of
                    // the adapter on screen never changes under it.
                    ArrayList<String> resolutions = new ArrayList<String>();
                    byte[] tempResolution = camera.getResolution();
                    int count = 0;
                    if (tempResolution != null && tempResolution.length > 0)
                    {
                        // first byte is the entry count, then 5 bytes per entry:
                        // width (little endian), height (little endian), frame rate
                        count = Math.min(tempResolution[0], (tempResolution.length - 1) / 5);
                        for (int i = 0; i < count; i++)
                        {
                            // The low byte goes through toUnsigned and the high byte is shifted as
                            // a signed byte. For example bytes 0x00, 0x05 give 0 + (5<<8) = 1280,
                            // and 0xD0, 0x02 give 208 + 512 = 720.
                            int width = toUnsigned(tempResolution[i * 5 + 1])
                                    + (tempResolution[i * 5 + 2] << 8);
                            int height = toUnsigned(tempResolution[i * 5 + 3])
                                    + (tempResolution[i * 5 + 4] << 8);
                            // The frame-rate byte is only logged, as a signed value; the list
                            // strings carry only width and height.
                            int frameRate = tempResolution[i * 5 + 5];
                            resolutions.add(width + "*" + height);
                            Log.e(logTag, Integer.toString(width) + "*" + height + " " + frameRate);
                        }

                        // obtainMessage hands the list to the handler, so the spinner is updated
                        // on the UI thread and not on this one.
                        handler.obtainMessage(2, resolutions).sendToTarget();

                    }
                    break;
                }

            }
        }).start();

        return true;
    }

    /**
     * Turns a signed byte into 0..255 by adding 256 to negative values, so -48 becomes 208.
     */
    private static int toUnsigned(byte data)
    {
        int unData = data;
        return unData < 0 ? unData += 256 : unData;
    }

    /**
     * Shows the message in a modal dialog with a fixed title and a confirm button; pressing either
     * button closes the dialog.
     */
    private void showMessage(String message)
    {
        new AlertDialog.Builder(this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                }).setNegativeButton("", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                }).create().show();
    }

    /**
     * Finishes this screen and opens the target as a new activity, started from the given context.
     */
    private void finishAndGoTo(Context context, Class<?> target)
    {
        finish();
        startActivity(new Intent(context, target));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back opens MainActivity here, and the key event is still passed on to super.onKeyDown.
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            finishAndGoTo(this, MainActivity.class);
            break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The null check covers a stop before onCreate has set camera.
        if (camera != null)
        {
            camera.iCameraCloseSocket();
        }

    }

    /**
     * Coming back after onStop opens the socket that onStop closed.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        camera.iCameraInitSocket();
    }

    /**
     * Saves the spinner index under the same file and key that SetActivity uses, so both screens
     * share it; commit writes before returning.
     */
    private void saveDefaultResolution(int position)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("DefaultResolution",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("DefaultResolution", position);
        editor.commit();
    }

    /**
     * Returns 0 when no index was saved, which selects the first entry of any non-empty list.
     */
    private int loadDefaultResolution()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("DefaultResolution",
                MODE_PRIVATE);
        return sharedPreferences.getInt("DefaultResolution", 0);
    }

    /**
     * Called from the sendCommand thread after the camera accepts a new name; loadDefaultWifiName
     * reads it back on the next open.
     */
    private void saveDefaultWifiName(String name)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("DefaultWifiName", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("DefaultWifiName", name);
        editor.commit();
    }

    private String loadDefaultWifiName()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("DefaultWifiName", MODE_PRIVATE);
        return sharedPreferences.getString("DefaultWifiName", "FLY_SZB_fa");
    }

    /**
     * Created on the UI thread at construction, so the results that background threads post are
     * handled here, where views may be changed.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {

        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
            // 0 and 1 are the success and failure results posted by sendCommand; 2 carries the
            // new resolution list in msg.obj.
            case 0:
                showMessage("设置成功");
                break;
            case 1:
                showMessage("设置失败");
                break;
            case 2:
                // The unchecked cast relies on message 2 always carrying the ArrayList of strings
                // built by command 9.
                resolutionList = (ArrayList<String>) msg.obj;
                resolutionAdapter = new ArrayAdapter<String>(SettingActivity.this,
                        android.R.layout.simple_spinner_item, resolutionList);
                resolutionAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                resolutionSpinner.setAdapter(resolutionAdapter);
                // A saved position beyond a shorter list leaves the first entry selected.
                int defaultResolution = loadDefaultResolution();
                if (defaultResolution < resolutionSpinner.getCount())
                {
                    resolutionSpinner.setSelection(defaultResolution);
                }
                break;
            default:
                break;
            }

            return true;
        }
    });

}
