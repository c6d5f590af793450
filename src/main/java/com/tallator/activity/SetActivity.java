/*
 * Settings screen that sends configuration commands to a camera and shows the results. onCreate
 * reads the screen size, builds the settings helpers and a CameraOperation that is given this
 * activity's handler, and then initWidgets finds the views, restores the saved switch states and
 * places every view by fixed fractions of the screen. Each button click checks its input and calls
 * camera.sendCommand with a numeric command type. The handler turns HandlerParams messages into
 * dialogs, or into a new resolution list for the spinner, and reselects the position saved in
 * SharedPreferences. The camera is released in onDestroy, and leaving the screen opens
 * MainActivity.
 */
package com.tallator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallator.config.CameraConfig;
import com.tallator.config.SwitchButton;
import com.tallator.config.SwitchSettings;
import com.calvavik.mjpeg.api.HandlerParams;
import com.calvavik.nvdemo.R;
import com.zennora.icamera.CameraOperation;

import java.util.ArrayList;

public class SetActivity extends Activity
{

    private ImageView returnButton;

    private Button changeNameButton;

    private Button changePasswordButton;

    private Button rebootButton;

    private Button clearPasswordButton;

    private EditText nameEdit;

    private EditText passwordEdit;

    private Spinner resolutionSpinner;

    private Button changeResolutionButton;

    private TextView sdcardLabel;

    private TextView turnDirectionLabel;

    private SwitchButton sdcardSwitch;

    private SwitchButton turnDirectionSwitch;

    private ArrayAdapter<String> resolutionAdapter;

    /**
     * Pixel width from the display metrics, read in onCreate before initWidgets so the margins can
     * be scaled from it.
     */
    private int screenWidth = 0;

    private int screenHeight = 0;

    private CameraConfig storage;

    /**
     * Stores the sdcard and turn-direction switch states; initWidgets reads them and
     * SwitchChangeListener writes them.
     */
    private SwitchSettings switchSettings;

    /**
     * Built with the handler so the camera can post its results back to this screen; released in
     * onDestroy.
     */
    private CameraOperation camera;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initWidgets, because findViewById only finds views of the
        // inflated content.
        setContentView(R.layout.activity_setting);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;

        storage = new CameraConfig(this);

        switchSettings = new SwitchSettings(this);

        // The handler field is set by its initializer when the activity is constructed, so it
        // already exists here; the camera must exist before initWidgets, which fills the name
        // field from it.
        camera = new CameraOperation(this, handler);

        initWidgets();
    }

    private void initWidgets()
    {
        Log.d("SettingActivity", "widget init now...");

        returnButton = (ImageView) findViewById(R.id.iv_Return);
        returnButton.setOnClickListener(clickListener);

        changeNameButton = (Button) findViewById(R.id.btn_Change_Name);
        changeNameButton.setOnClickListener(clickListener);
        changePasswordButton = (Button) findViewById(R.id.btn_Change_Password);
        changePasswordButton.setOnClickListener(clickListener);
        rebootButton = (Button) findViewById(R.id.btn_Reboot);
        rebootButton.setOnClickListener(clickListener);
        clearPasswordButton = (Button) findViewById(R.id.btn_Clear_Password);
        clearPasswordButton.setOnClickListener(clickListener);

        nameEdit = (EditText) findViewById(R.id.edt_Change_Name);
        // The name field starts with the name the camera object reports.
        nameEdit.setText(camera.getWifiName());

        passwordEdit = (EditText) findViewById(R.id.edt_Change_Password);

        resolutionSpinner = (Spinner) findViewById(R.id.spin_resolution);
        changeResolutionButton = (Button) findViewById(R.id.btn_Change_Resolution);
        changeResolutionButton.setOnClickListener(clickListener);

        sdcardLabel = (TextView) findViewById(R.id.txt_SdcardChoose);
        turnDirectionLabel = (TextView) findViewById(R.id.txt_TurnDirention);

        sdcardSwitch = (SwitchButton) findViewById(R.id.switchBtn_SdcardChoose);
        // Both switches share this listener, which stores the state of each by its id.
        sdcardSwitch.setOnChangeListener(new SwitchChangeListener());
        turnDirectionSwitch = (SwitchButton) findViewById(R.id.switchBtn_TurnDirection);
        turnDirectionSwitch.setOnChangeListener(new SwitchChangeListener());

        // The switches show the states saved the last time either one was changed.
        sdcardSwitch.setSwitchState(switchSettings.getSdcardState());
        turnDirectionSwitch.setSwitchState(switchSettings.getTurnDirectionState());

        // Every view gets RelativeLayout params whose size and margins are fractions of the
        // screen, with integer division truncating; rows step down by screenHeight/7. On a
        // 1920x1080 screen the name field is 384 wide, with top margin 154 and left margin 274.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.width = screenWidth / 5;
        params1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params1.topMargin = screenHeight / 7;
        params1.leftMargin = screenWidth / 7;
        nameEdit.setLayoutParams(params1);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.width = screenWidth / 5;
        params2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Multiplying before dividing keeps precision: 1080*2/7 gives 308, while 1080/7*2 would
        // give 308 only by chance of rounding in other sizes.
        params2.topMargin = screenHeight * 2 / 7;
        params2.leftMargin = screenWidth / 7;
        passwordEdit.setLayoutParams(params2);

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params3.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params3.topMargin = screenHeight * 3 / 7;
        params3.leftMargin = screenWidth / 5;
        resolutionSpinner.setLayoutParams(params3);

        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params4.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params4.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Each label sits lower than the switch in its row by screenHeight/50; on a 1080-high
        // screen the label top is 617+21=638 and the switch top is 617.
        params4.topMargin = screenHeight * 4 / 7 + screenHeight / 50;
        params4.leftMargin = screenWidth / 5;
        sdcardLabel.setLayoutParams(params4);

        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params5.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params5.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params5.topMargin = screenHeight * 5 / 7 + screenHeight / 50;
        params5.leftMargin = screenWidth / 5;
        turnDirectionLabel.setLayoutParams(params5);

        RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params6.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params6.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Buttons sit in columns at 4/10 and 7/10 of the width, 768 and 1344 pixels on a 1920-wide
        // screen, on the same rows as their text fields.
        params6.topMargin = screenHeight / 7;
        params6.leftMargin = screenWidth * 4 / 10;
        changeNameButton.setLayoutParams(params6);

        RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params7.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params7.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params7.topMargin = screenHeight / 7;
        params7.leftMargin = screenWidth * 7 / 10;
        rebootButton.setLayoutParams(params7);

        RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params8.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params8.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params8.topMargin = screenHeight * 2 / 7;
        params8.leftMargin = screenWidth * 4 / 10;
        changePasswordButton.setLayoutParams(params8);

        RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params9.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params9.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params9.topMargin = screenHeight * 2 / 7;
        params9.leftMargin = screenWidth * 7 / 10;
        clearPasswordButton.setLayoutParams(params9);

        RelativeLayout.LayoutParams params10 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params10.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params10.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params10.topMargin = screenHeight * 3 / 7;
        params10.leftMargin = screenWidth * 6 / 10;
        // The resolution button shares the spinner's row at 3/7 of the height, in a column at 6/10
        // of the width.
        changeResolutionButton.setLayoutParams(params10);

        RelativeLayout.LayoutParams params11 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params11.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params11.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params11.topMargin = screenHeight * 4 / 7;
        params11.leftMargin = screenWidth * 3 / 5;
        // Both switches sit in a column at 3/5 of the width, on the rows of their labels.
        sdcardSwitch.setLayoutParams(params11);

        RelativeLayout.LayoutParams params12 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params12.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params12.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params12.topMargin = screenHeight * 5 / 7;
        params12.leftMargin = screenWidth * 3 / 5;
        turnDirectionSwitch.setLayoutParams(params12);

    }

    /**
     * Shows the message in a modal dialog with a fixed title and a confirm button; pressing either
     * button closes the dialog, and only the negative one calls cancel.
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
     * The sdcard and turn-direction states are written through switchSettings, so they are
     * restored the next time this screen opens.
     */
    private class SwitchChangeListener implements SwitchButton.OnSwitchChangeListener
    {

        @Override
        public void onSwitchChanged(SwitchButton view, boolean state)
        {
            // The switch is told apart by its view id; any id without a case changes nothing.
            switch (view.getId())
            {
            case R.id.switchBtn_SdcardChoose:
                switchSettings.setSdcardState(state);
                break;
            case R.id.switchBtn_TurnDirection:
                if (state)
                {
                    switchSettings.setTurnDirectionState(true);
                }
                else
                {
                    switchSettings.setTurnDirectionState(false);
                }
                break;
            default:
                break;
            }
        }

    }

    /**
     * Set by a field initializer, so the listener exists before onCreate calls initWidgets, which
     * attaches it to every button.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case R.id.iv_Return:
                onBackPressed();
                break;
            case R.id.btn_Change_Name:
                // An empty name is refused with a dialog; otherwise command 1 carries the name.
                String newName = nameEdit.getText().toString();
                if (newName.length() > 0)
                {
                    camera.sendCommand(1, newName, null, 0, 0, 0);
                }
                else
                {
                    showMessage(getString(R.string.str_set_namenull));
                }
                break;
            case R.id.btn_Change_Password:
                String newPassword = passwordEdit.getText().toString();
                // The password must have at least 8 characters, so "abc12345" is sent with command
                // 2 and "abc1234" brings up a dialog.
                if (newPassword.length() >= 8)
                {
                    camera.sendCommand(2, null, newPassword, 0, 0, 0);
                }
                else
                {
                    showMessage(getString(R.string.str_set_lessthaneight));
                }
                break;
            case R.id.btn_Reboot:
                // Reboot and clear-password send commands 4 and 3 with no payload and need no
                // check.
                camera.sendCommand(4, null, null, 0, 0, 0);
                break;
            case R.id.btn_Clear_Password:
                camera.sendCommand(3, null, null, 0, 0, 0);
                break;
            case R.id.btn_Change_Resolution:
                // The spinner is filled by message 35, with each item written as width*height.
                // For example "640*480" gives indexXmark 3, width 640 and height 480. An item
                // without "*", or with non-digits, throws from substring or parseInt. Until a
                // list with an entry arrives nothing is selected, and nothing is sent.
                int selectedResolution = resolutionSpinner.getSelectedItemPosition();
                if (selectedResolution < 0)
                {
                    showMessage(getString(R.string.str_set_wrongres));
                    break;
                }
                String resolution = resolutionSpinner.getItemAtPosition(selectedResolution)
                        .toString();
                int indexXmark = resolution.indexOf("*");
                int width = Integer.parseInt(resolution.substring(0, indexXmark));
                int height = Integer.parseInt(resolution.substring(indexXmark + 1,
                        resolution.length()));
                Log.d("SettingActivity", selectedResolution + "  " + width + " " + height);
                // A parsed size of zero or below, such as "0*480", brings up the error dialog
                // instead of a command.
                if (width > 0 && height > 0)
                {
                    // Command 8 carries a fixed 25 in the slot before width and height; the
                    // spinner position is saved as soon as the command is handed over, before any
                    // result comes back.
                    camera.sendCommand(8, null, null, 25, width, height);
                    saveDefaultResolution(selectedResolution);
                }
                else
                {
                    showMessage(getString(R.string.str_set_wrongres));
                }

                break;
            default:
                break;
            }

        }
    };

    /**
     * Back opens a new MainActivity instead of returning through the stack.
     */
    @Override
    public void onBackPressed()
    {
        // Back finishes this screen and opens a new MainActivity.
        super.onBackPressed();
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * The camera is released however this screen goes away: back, a rotation or the system.
     */
    @Override
    protected void onDestroy()
    {
        camera.release();
        super.onDestroy();
    }

    /**
     * Saves the spinner index, not the width and height, so after a reordered list the same index
     * selects another entry; commit writes before returning.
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
     * Returns the saved index, or 0 when none was saved; the preferences file and key are the same
     * as SettingActivity's, so the two screens share this value.
     */
    private int loadDefaultResolution()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("DefaultResolution",
                MODE_PRIVATE);
        return sharedPreferences.getInt("DefaultResolution", 0);
    }

    /**
     * Created on the UI thread with that thread's looper, so every message is handled there and
     * may change views directly.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {

        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case HandlerParams.SET_OK:
                showMessage(getString(R.string.str_set_setok));
                break;
            case HandlerParams.SET_FAIL:
                showMessage(getString(R.string.str_set_setfail));
                break;
            case HandlerParams.UPDATE_RESOLUTION:
                // msg.obj is taken as a plain list, and each entry is shown through its toString.
                ArrayList resolutionList = (ArrayList) msg.obj;
                resolutionAdapter = new ArrayAdapter<String>(SetActivity.this,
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

            // Returning true marks each message as handled, the ones of the default case included.
            return true;
        }
    });
}
