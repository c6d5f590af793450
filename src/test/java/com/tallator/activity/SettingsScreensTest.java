package com.tallator.activity;

import static com.tallator.activity.MenuActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import camera.CameraDevice;

import com.calvavik.nvdemo.R;
import com.tallator.TestCamera;
import com.tallator.config.SwitchSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The camera's Wi-Fi settings, kept by the camera stand-in's control port. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private CameraDevice camera;

    @Before
    public void cameraDefaults() throws Exception {
        // Starting at 1280x720 makes a later change to 640x480 visible on the camera's fields.
        camera = TestCamera.start();
        camera.name = "HDAV_CAMERA";
        camera.password = "12345678";
        camera.width = 1280;
        camera.height = 720;
    }

    @After
    public void cameraBackToItsStreamSize() {
        // Restored here so changes made by these tests do not reach tests that stream from the
        // camera.
        camera.name = "HDAV_CAMERA"; // the name the other tests give the phone's camera network
        camera.width = 640;
        camera.height = 480;
    }

    @Test
    public void setActivityChangesTheCameraThroughCameraOperation() {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        Spinner resolutions = set.findViewById(R.id.spin_resolution);
        // The camera's list has two entries, with 640*480 at position 1; the wait is needed
        // because the list is filled after the screen is set up.
        await("resolution list", () -> resolutions.getCount() == 2);
        assertEquals("640*480", resolutions.getItemAtPosition(1));

        type(set, R.id.edt_Change_Name, "T4_CAM");
        assertEquals("Setting saved", answer(set, R.id.btn_Change_Name));
        assertEquals("T4_CAM", camera.name);
        type(set, R.id.edt_Change_Password, "abcdefgh");
        assertEquals("Setting saved", answer(set, R.id.btn_Change_Password));
        assertEquals("abcdefgh", camera.password);
        assertEquals("Setting saved", answer(set, R.id.btn_Clear_Password));
        // Clearing sets the camera's password to an empty string.
        assertEquals("", camera.password);
        assertEquals("Setting saved", answer(set, R.id.btn_Reboot));
        resolutions.setSelection(1);
        assertEquals("Setting saved", answer(set, R.id.btn_Change_Resolution));
        // Selecting position 1 and saving changes the camera to 640x480, and the position is
        // stored under DefaultResolution.
        assertEquals(640 + "x" + 480, camera.width + "x" + camera.height);
        assertEquals(1, set.getSharedPreferences("DefaultResolution", Context.MODE_PRIVATE)
                .getInt("DefaultResolution", 0));

        // The switch's state is read back through SwitchSettings rather than from the view.
        set.findViewById(R.id.switchBtn_TurnDirection).performClick();
        assertTrue(new SwitchSettings(set).getTurnDirectionState());
    }

    @Test
    public void settingActivityChangesTheCameraThroughICameraOperation() {
        // SettingActivity loads its resolution list only when btn_GetResolution is clicked, and
        // also needs a frame rate typed before the resolution is set.
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        type(setting, R.id.setting_text_nameid, "T4_CAM");
        assertEquals("设置成功", answer(setting, R.id.setting_button_nameid));
        assertEquals("T4_CAM", camera.name);
        type(setting, R.id.setting_text_passwordid, "abcdefgh");
        assertEquals("设置成功", answer(setting, R.id.setting_button_passwordid));
        assertEquals("abcdefgh", camera.password);
        assertEquals("设置成功", answer(setting, R.id.setting_button_clear_passwordid));
        assertEquals("", camera.password);
        assertEquals("设置成功", answer(setting, R.id.setting_button_restartid));

        Spinner resolutions = setting.findViewById(R.id.spin_Resolution);
        setting.findViewById(R.id.btn_GetResolution).performClick();
        await("resolution list", () -> resolutions.getCount() == 2);
        resolutions.setSelection(1);
        type(setting, R.id.setting_text_frameid, "25");
        assertEquals("设置成功", answer(setting, R.id.setting_button_resolutionid));
        assertEquals(640 + "x" + 480, camera.width + "x" + camera.height);
    }

    /** Refused input sends nothing: the command after it is answered first, and the camera keeps its password. */
    @Test
    public void bothScreensRefuseAnEmptyNameAndAShortPassword() {
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        type(set, R.id.edt_Change_Name, "");
        assertEquals("The name cannot be empty", answer(set, R.id.btn_Change_Name));
        type(set, R.id.edt_Change_Password, "1234567");
        assertEquals("The password needs at least 8 characters", answer(set, R.id.btn_Change_Password));
        // The reboot's reply must be the next dialog, so no reply from the refused commands
        // arrives in between.
        assertEquals("Setting saved", answer(set, R.id.btn_Reboot));

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        type(setting, R.id.setting_text_nameid, "");
        assertEquals("设置名称不能为空！", answer(setting, R.id.setting_button_nameid));
        type(setting, R.id.setting_text_passwordid, "1234567");
        assertEquals("密码不能少于8位！", answer(setting, R.id.setting_button_passwordid));
        assertEquals("设置成功", answer(setting, R.id.setting_button_restartid));
        // Both values are still the ones set before the test, so the refused input reached neither
        // screen's camera command.
        assertEquals("HDAV_CAMERA", camera.name);
        assertEquals("12345678", camera.password);
    }

    /** Slips mended: a resolution tap before the list arrives, a saved position beyond the list, the sdcard switch. */
    @Test
    public void setActivityResolutionBeforeAndBeyondTheListAndTheSdcardSwitch() {
        // Stores position 5, outside the camera's two-entry list.
        savedResolution(5);
        // Only create runs, so the tap below comes before the list is handled and is refused with
        // a message rather than a command.
        SetActivity set = Robolectric.buildActivity(SetActivity.class).create().get(); // list not handled yet
        assertEquals("This resolution cannot be set", answer(set, R.id.btn_Change_Resolution));
        Spinner resolutions = set.findViewById(R.id.spin_resolution);
        await("resolution list", () -> resolutions.getCount() == 2);
        assertEquals("Setting saved", answer(set, R.id.btn_Change_Resolution));
        // Once a resolution is saved, the stored 5 has been replaced by 0.
        assertEquals(0, savedResolution(-1));
        set.findViewById(R.id.switchBtn_SdcardChoose).performClick();
        // The sdcard switch's new state is saved and read back through SwitchSettings.
        assertTrue(new SwitchSettings(set).getSdcardState());
    }

    /** Slips mended: a resolution tap before any list, a saved position beyond the list, a return after a stop. */
    @Test
    public void settingActivityResolutionBeforeAndBeyondTheListAndAfterAStop() {
        savedResolution(5);
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity setting = screen.get();
        type(setting, R.id.setting_text_frameid, "25");
        // No list has been loaded yet, so the resolution and frame rate are refused.
        assertEquals("错误的分辨率或者帧率！", answer(setting, R.id.setting_button_resolutionid));
        // The stop and restart come before the list is fetched, so the screen must still load it
        // and set a resolution afterwards.
        screen.pause().stop().restart().start().resume();
        Spinner resolutions = setting.findViewById(R.id.spin_Resolution);
        setting.findViewById(R.id.btn_GetResolution).performClick();
        await("resolution list", () -> resolutions.getCount() == 2);
        assertEquals("设置成功", answer(setting, R.id.setting_button_resolutionid));
        assertEquals(0, savedResolution(-1));
    }

    /** Saves the resolution position when given one (not -1); returns the saved one. */
    private static int savedResolution(int position) {
        // Passing -1 only reads; the -1 default also comes back when nothing has been stored.
        SharedPreferences saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("DefaultResolution", Context.MODE_PRIVATE);
        // commit writes synchronously, so the activity built next sees the stored position.
        if (position >= 0)
            saved.edit().putInt("DefaultResolution", position).commit();
        return saved.getInt("DefaultResolution", -1);
    }

    /**
     * Sets the field's text directly, with no key events.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps the button and returns the message of the next dialog the screen shows. */
    private static String answer(Activity screen, int button) {
        // Dialogs shown so far; the reply is the first one added after this index.
        int before = ShadowDialog.getShownDialogs().size();
        screen.findViewById(button).performClick();
        await("a message", () -> ShadowDialog.getShownDialogs().size() > before);
        // Reading at index before, not the latest dialog, returns this click's reply even if
        // further dialogs have already appeared.
        AlertDialog shown = (AlertDialog) ShadowDialog.getShownDialogs().get(before);
        return shadowOf(shown).getMessage().toString();
    }
}
