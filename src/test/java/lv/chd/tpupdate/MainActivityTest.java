/*
 * Robolectric tests for MainActivity covering the startup title and previous firmware id, a timed
 * touch-panel update that saves a trimmed kernel log, the refusals for missing firmware, wrong
 * model or low battery, and battery-low listeners. setUp puts every test on an accepted model with
 * a healthy battery. start and assertRefused drive the start button and then advance the main
 * looper's clock instead of waiting in real time. tearDown deletes every file and folder the tests
 * create, so each test starts without logs or firmware.
 */
package lv.chd.tpupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final File LOG_DIR = new File(MainActivity.PATH_STR);
    private static final File FIRMWARE = new File(MainActivity.NEW_FW_PATH_STR);
    /**
     * The DMESG_FILE environment variable must be set, because new File(null) throws while this
     * class is loading; start writes the fake kernel log to this path.
     */
    private static final File KERNEL_LOG = new File(System.getenv("DMESG_FILE"));

    @Before
    public void setUp() {
        ShadowBuild.setModel(MainActivity.DeviceSpecifics.MODEL_CHD6800);
        // 80 of 100 is well above the low-battery limit, so a start is not refused for battery
        // unless a test sends a lower level.
        sendBattery(true, 80, 100);
    }

    @After
    public void tearDown() {
        // Removing /storage/sdcard0 depth-first also removes the log folder and updated-id file,
        // so the next test's LOG_DIR.exists() checks start false.
        deleteAll(new File("/storage/sdcard0"));
        new File("/storage").delete();
        FIRMWARE.delete();
        FIRMWARE.getParentFile().delete();
        KERNEL_LOG.delete();
    }

    @Test
    public void openShowsTitleAndPreviousUpdatedId() throws Exception {
        LOG_DIR.mkdirs();
        Files.write(new File(LOG_DIR, MainActivity.UpdatedVerFileName).toPath(), "firmware id:0x12".getBytes());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Touch panel firmware update Ver 1.4", activity.getTitle().toString());
        assertEquals("Previous updated firmware id:0x12", message(activity));
    }

    @Test
    public void updateSucceedsSavesLogFromLastBeginAndNewId() throws Exception {
        MainActivity activity = start("[1.0] ft5x06:UPDATE BEGIN\n[1.1] ft5x06:No need to upgrade\n"
                + "[9.0] ft5x06:UPDATE BEGIN\n[9.1] mmc0: card removed\n[9.2] ft5x06:New firmware id:0x1f\n"
                + "[9.3] ft5x06:Firmware upgrade successful\n");
        Button button = activity.findViewById(R.id.btnStart);
        // Only 30 of the 61 seconds are run, so the button is checked mid-update while it is
        // disabled and showing its countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(button.isEnabled());
        assertEquals("Please don't touch ...30", button.getText().toString());

        // idleFor moves only the looper clock, but the log name uses wall time, which may cross a
        // minute boundary, so either surrounding minute is accepted.
        long before = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        long after = System.currentTimeMillis();

        assertEquals("Finished", button.getText().toString());
        assertEquals("Update success", message(activity));
        String[] logs = logNames();
        assertEquals(1, logs.length);
        // Sixteen characters cover "Log", yyyyMMdd, "_" and HHmm.
        String stamp = logs[0].substring(0, 16);
        assertTrue(logs[0], stamp.equals(logName(before)) || stamp.equals(logName(after)));
        assertTrue(logs[0].endsWith("_n01.txt"));
        // Only lines from the last UPDATE BEGIN onward that contain ft5x06 are kept, each preceded
        // by CRLF: the earlier attempt and the mmc0 line are dropped.
        assertEquals("\r\n[9.0] ft5x06:UPDATE BEGIN\r\n[9.2] ft5x06:New firmware id:0x1f\r\n"
                + "[9.3] ft5x06:Firmware upgrade successful", read(logs[0]));
        assertEquals("firmware id:0x1f", read(MainActivity.UpdatedVerFileName));
    }

    @Test
    public void updateReportsNoNeedOrFailAndNumbersLogsOfOneMinute() throws Exception {
        // Waiting until the seconds are below 55 keeps both updates, about a second apart in wall
        // time, within one minute so they share a timestamp and get numbered n01 and n02.
        while (Calendar.getInstance().get(Calendar.SECOND) >= 55) {
            Thread.sleep(200);
        }
        MainActivity noNeed = start("[2.0] ft5x06:UPDATE BEGIN\n[2.1] ft5x06:No need to upgrade\n");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Update no need", message(noNeed));

        MainActivity fail = start("[2.0] ft5x06:UPDATE BEGIN\n[2.1] ft5x06:i2c write error\n");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Update fail.Log folder is /storage/sdcard0/TouchPanelUpdate", message(fail));

        String[] logs = logNames();
        assertEquals(2, logs.length);
        assertTrue(logs[0].endsWith("_n01.txt") && logs[1].endsWith("_n02.txt"));
        // Seventeen characters are the timestamp plus the underscore before the sequence number,
        // so both logs belong to the same minute.
        assertEquals(logs[0].substring(0, 17), logs[1].substring(0, 17));
        // The updated-id file is written only after a successful update, never for "no need" or a
        // failure.
        assertFalse(new File(LOG_DIR, MainActivity.UpdatedVerFileName).exists());
    }

    @Test
    public void refusesWithoutFirmwareOnOtherModelAndOnLowBattery() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The model and battery are valid here, so the missing firmware file is the only cause of
        // the refusal.
        assertRefused(activity, "Error:There is not /etc/firmware/ft5606.bin\r\nPlease perform the 'Additional system updates'");

        FIRMWARE.getParentFile().mkdirs();
        FIRMWARE.createNewFile();
        ShadowBuild.setModel("CHD6900");
        assertRefused(activity, "Error:This device is incorrect model");

        ShadowBuild.setModel(MainActivity.DeviceSpecifics.MODEL_PM600);
        // Integer percentage 51*100/200 is 25, which the message counts as low ("25% or under").
        sendBattery(true, 51, 200);
        assertRefused(activity, "Battery level is 25% or under.Please charge");

        sendBattery(false, 10, 100);
        // A battery reported as not present is never low, even at 10%.
        assertFalse(activity.isBatteryLow());
    }

    @Test
    public void listenersHearOnlyThresholdCrossingsUntilRemovedOrDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<Boolean> heard = new ArrayList<>();
        MainActivity.Listener listener = heard::add;
        controller.get().addListener(listener);
        // Starting from 80, only 25 enters the low state (true) and only 26 leaves it (false); 50,
        // 20 and 90 do not change the state, so nothing is heard for them.
        for (int level : new int[] {50, 25, 20, 26, 90}) {
            sendBattery(true, level, 100);
        }
        assertEquals(Arrays.asList(true, false), heard);

        controller.get().removeListener(listener);
        sendBattery(true, 10, 100);
        List<Boolean> late = new ArrayList<>();
        // The late listener is added while the level is low, so 90 would be a crossing; it stays
        // empty because destroy unregisters the listeners.
        controller.get().addListener(late::add);
        controller.destroy();
        sendBattery(true, 90, 100);
        assertEquals(Arrays.asList(true, false), heard);
        assertTrue(late.isEmpty());
    }

    private static MainActivity start(String kernelLog) throws Exception {
        Files.write(KERNEL_LOG.toPath(), kernelLog.getBytes());
        FIRMWARE.getParentFile().mkdirs();
        FIRMWARE.createNewFile();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnStart).performClick();
        return activity;
    }

    private static void assertRefused(MainActivity activity, String expected) {
        activity.findViewById(R.id.btnStart).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(expected, message(activity));
        assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
        // A refused start must not create the log folder.
        assertFalse(LOG_DIR.exists());
    }

    private static String message(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtMsg)).getText().toString();
    }

    private static String[] logNames() {
        // Only names starting with "Log" are kept, so the updated-id file is left out. Sorting
        // puts the sequence numbers in order within a minute.
        String[] names = LOG_DIR.list((dir, name) -> name.startsWith("Log"));
        Arrays.sort(names);
        return names;
    }

    private static String logName(long time) {
        return new SimpleDateFormat("'Log'yyyyMMdd_HHmm").format(new Date(time));
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(LOG_DIR, name).toPath()), "US-ASCII");
    }

    private static void sendBattery(boolean present, int level, int scale) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, present)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        // Sticky broadcasts reach receivers through the main looper, so idling makes the activity
        // process this level before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        f.delete();
    }
}
