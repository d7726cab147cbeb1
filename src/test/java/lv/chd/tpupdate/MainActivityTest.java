package lv.chd.tpupdate;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final File LOG_DIR = new File(MainActivity.PATH_STR);

    @Before
    public void setUp() {
        sendBattery(true, 80, 100);
    }

    @After
    public void tearDown() throws Exception {
        deleteAll(new File("/storage/sdcard0"));
    }

    @Test
    public void openShowsTitleAndPreviousUpdatedId() throws Exception {
        LOG_DIR.mkdirs();
        Files.write(new File(LOG_DIR, MainActivity.UpdatedVerFileName).toPath(), "firmware id:0x12".getBytes());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Touch panel firmware update Ver 1.4", activity.getTitle().toString());
        assertEquals("Previous updated firmware id:0x12", ((TextView) activity.findViewById(R.id.txtMsg)).getText().toString());
    }

    private static void sendBattery(boolean present, int level, int scale) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, present)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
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
