/*
 * Robolectric tests of the settings screen opened for result from the scan screen. They check the
 * shown defaults, that saving stores the settings and rebuilds the send packet on the scan screen
 * and on a new one, that cancel and an empty height store nothing, and how SettingUtil reads back
 * the unit and an unparsable age. The intent is kept so the settings screen's result can be handed
 * back to the same scan screen.
 */
package quarero.redo.ble8.readwrite2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quarero.redo.ble8.readwrite2.ScaleHost.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import quarero.redo.ble8.util.SettingUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private ScanActivity scan;
    private Intent intent;

    /**
     * The Settings button starts the settings screen for result. Its intent is captured and used
     * to build that screen, and later to return the result.
     */
    private SettingActivity openSettings() throws Exception {
        scan = start();
        scan.findViewById(R.id.btnSetting).performClick();
        intent = shadowOf(scan).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * Picks an item in the latest single-choice dialog, then confirms with its positive button.
     */
    private void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String sendField(Activity activity) {
        return ((TextView) activity.findViewById(R.id.etSendData)).getText().toString();
    }

    @Test
    public void saveStoresTheSettingsAndTheScanScreenShowsTheirPacket() throws Exception {
        SettingActivity settings = openSettings();
        // The defaults are height 175, sex woman, the first level, born 1990-01-01, scale type 脂肪秤
        // and auto 否.
        assertEquals("1 KG 175 男 女 普通 业余 专业 1990-01-01 脂肪秤 否 取消 保存 ",
                text(settings.findViewById(android.R.id.content)));
        assertEquals(R.id.rb_woman, ((RadioGroup) settings.findViewById(R.id.radioGroup1))
                .getCheckedRadioButtonId());
        assertEquals(R.id.rb_l1, ((RadioGroup) settings.findViewById(R.id.radioGroup2))
                .getCheckedRadioButtonId());

        settings.findViewById(R.id.rb_man).performClick();
        settings.findViewById(R.id.rb_l3).performClick();
        ((EditText) settings.findViewById(R.id.et_height)).setText("170");
        int born = Calendar.getInstance().get(Calendar.YEAR) - 25;
        settings.findViewById(R.id.btn_age).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 2 appears as 3, and the button shows it unpadded, as "-3-7".
        picker.updateDate(born, 2, 7);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        settings.findViewById(R.id.btn_type).performClick();
        // Item 2, 婴儿秤, is stored as type 3.
        choose(2);
        settings.findViewById(R.id.btn_auto).performClick();
        // Item 0 sets auto to 是, stored as true.
        choose(0);
        assertEquals(born + "-3-7 婴儿秤 是 ", text(settings.findViewById(R.id.btn_age))
                + text(settings.findViewById(R.id.btn_type)) + text(settings.findViewById(R.id.btn_auto)));

        settings.findViewById(R.id.btn_save).performClick();
        assertTrue(settings.isFinishing());
        // The result is passed back to the scan screen by hand, with the same intent it was
        // started with.
        shadowOf(scan).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // FE, number 1, man, level 2, height 170, age 25, KG, then the XOR of the six
        assertEquals("FE 01 01 02 AA 19 01 B0 ", sendField(scan));
        SettingUtil stored = new SettingUtil(scan);
        assertEquals(3, stored.getType());
        assertTrue(stored.getAuto());
        // A new scan screen builds the same packet from the stored settings alone.
        assertEquals("FE 01 01 02 AA 19 01 B0 ",
                sendField(Robolectric.buildActivity(ScanActivity.class).setup().get()));
    }

    @Test
    public void cancelStoresNothing() throws Exception {
        SettingActivity settings = openSettings();
        ((EditText) settings.findViewById(R.id.et_height)).setText("150");
        settings.findViewById(R.id.rb_man).performClick();
        settings.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertNothingStored();
    }

    private void assertNothingStored() {
        SettingUtil stored = new SettingUtil(scan);
        // The defaults remain: height 175, sex 0 and no isFirstRun flag written to the "share"
        // preferences.
        assertEquals(175, stored.getHeight());
        assertEquals(0, stored.getSex());
        assertTrue(scan.getSharedPreferences("share", 0).getBoolean("isFirstRun", true));
    }

    @Test
    public void saveWithAnEmptyHeightStoresNothingAndStays() throws Exception {
        SettingActivity settings = openSettings();
        ((EditText) settings.findViewById(R.id.et_height)).setText("");
        settings.findViewById(R.id.rb_man).performClick();
        settings.findViewById(R.id.btn_save).performClick();
        assertFalse(settings.isFinishing());
        assertNothingStored();
    }

    @Test
    public void theUnitReadsBackAndAnAgeThatCannotBeParsedCountsAsZero() throws Exception {
        SettingUtil settings = new SettingUtil(RuntimeEnvironment.getApplication());
        settings.setUnit(2);
        assertEquals(2, settings.getUnit());
        // A date with slashes cannot be parsed, so the age reads 0.
        settings.setAge("1990/01/01");
        assertEquals(0, settings.getAge());
    }
}
