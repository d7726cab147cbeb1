/*
 * Updates the touch panel firmware by writing to a driver sysfs node through a shell process,
 * waiting a fixed minute, then reading the driver's kernel log lines back to judge the result.
 * onStartClick checks that the firmware file exists, the model matches and the battery is not low,
 * then starts "sh" and keeps its streams in fields that threadStart, All_close and the timer's
 * onFinish share. Two reader threads drain stdout and stderr; stdout text from the last
 * update-begin marker is kept in buf, which log_write saves to a timestamped file and
 * successVer_Write parses for the firmware id shown on the next launch. A battery receiver
 * registered in onCreate and removed in onDestroy tracks the low-battery state and notifies
 * listeners when it flips.
 */
package lv.chd.tpupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

    public static final String TARGET_FILE = "update_fw";
    public static final String TOOL_VER_STR= "1.4";
    public static final String PATH_STR = "/storage/sdcard0/TouchPanelUpdate";
    public static final String UpdatedVerFileName = "UpdatedVer.txt";
    public static final String NEW_FW_PATH_STR = "/etc/firmware/ft5606.bin";
    public static final String BEGIN_STR = "ft5x06:UPDATE BEGIN";
    public static final String SEARCH_STR = "ft5x06";
    /**
     * Percentage threshold, inclusive: a reading of 25% counts as low and blocks the update, while
     * 26% lets it run.
     */
    public static final int batteryLowLevel = 25;

    Button startButton ;
    TextView messageView;

    /**
     * Listeners are called only when the low/not-low state flips, not on every battery broadcast.
     */
    private ArrayList<Listener> mListeners = new ArrayList<Listener>();

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public interface Listener {
        void onBatteryLevelChanged(boolean batteryLow);
    }

    /**
     * Shell streams set in onStartClick, read by the threads from threadStart, and released
     * together by All_close.
     */
    private DataInputStream in = null ;
    private DataInputStream ein = null ;
    private DataOutputStream out = null ;
    private BufferedReader br = null;
    private BufferedReader ebr = null;
    private Process process = null;
    /**
     * line and errLine are written by the reader threads; buf is read on the UI thread only after
     * both threads are joined, and join makes their writes visible.
     */
    private String line = null;
    private String  buf = null;
    private String  errLine = null;
    private Thread stdRun = null;
    private Thread errRun = null;

    private boolean mBatteryLow;
    private IntentFilter mBatteryChangedIntent = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // This registers a receiver, and onDestroy must unregister it.
        startBatteryMonitoring();

        setTitle("Touch panel firmware update Ver " + TOOL_VER_STR);

        startButton = findViewById(R.id.btnStart);
        messageView = findViewById(R.id.txtMsg);
        // A missing or empty version file leaves the default message, so text appears only after a
        // recorded success.
        String ver = successVer_Read();
        if(ver != null && !ver.isEmpty()) {
            messageView.setText("Previous updated " + ver);
        }
    }

    @Override
    public void onDestroy() {
        stopBatteryMonitoring();
        super.onDestroy();
    }

    /**
     * The threads need in and ein to already hold the shell's streams, so this runs only after
     * onStartClick has started the process.
     */
    public void threadStart() {

        try {
            // reads the shell's standard output, keeping only the text from the last update start
            Runnable inputStreamThread = new Runnable() {
                public void run()  {
                    try {
                        System.out.println("Thread stdRun start");
                        br=new BufferedReader(new InputStreamReader(in));
                        buf="";
                        while ((line = br.readLine()) != null)  {
                            // Resetting at each begin marker drops earlier runs from the dmesg
                            // text: lines A, BEGIN, B leave buf as "\r\n" + BEGIN + "\r\n" + B.
                            if(line.indexOf(BEGIN_STR) != -1){
                                buf="";
                            }
                            buf += "\r\n" + line ;
                            System.out.println(line);

                        }
                        System.out.println("Thread stdRun end");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            Runnable errStreamThread = new Runnable() {
                public void run()  {
                    try {
                        System.out.println("Thread errRun start");
                        ebr=new BufferedReader(new InputStreamReader(ein));
                        // Draining stderr keeps the shell from stalling on a full pipe; its lines
                        // are echoed but not kept.
                        while ((errLine = ebr.readLine()) != null)  {
                            System.err.println(errLine);
                        }
                        System.out.println("Thread errRun end");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            stdRun = new Thread(inputStreamThread);
            errRun = new Thread(errStreamThread);
        } catch (Exception ex) {
        }

        stdRun.start();
        errRun.start();
    }

    /**
     * Readers are closed before their streams; one failing close skips the rest, but destroy still
     * runs because it sits outside the try.
     */
    public void All_close() {
        try {
        if (null != br) br.close();
        if (null != ebr) ebr.close();
        if (null != in) in.close();
        if (null != ein) ein.close();
        if (null != out) out.close();
        } catch(Exception es) {
        }
        if (null != process) process.destroy();
    }

    public int log_write() {

        String fn;
        String tmp;
        File dir = new File(PATH_STR);

        // If the directory neither exists nor can be created, nothing is written and -1 is
        // returned.
        if (dir.exists() || dir.mkdirs()) {

            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DATE);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // The prefix is Log + yyyyMMdd + "_" + HHmm + "_", so a run at 09:05 ends in "_0905_"
            // before the sequence part.
            tmp = PATH_STR + "/Log"  + String.format("%04d",year) + String.format("%02d",month) + String.format("%02d",day) + "_" + String.format("%02d",hour) + String.format("%02d",minute) + "_";

            // The first name from n01 to n99 that does not exist is used; if all 99 exist, dir is
            // left at n99, which is overwritten because append is false.
            for (int fnum = 1; fnum <= 99; fnum++) {
                fn = tmp + String.format("n%02d",fnum) + ".txt";
                dir = new File(fn);
                if (!dir.exists()) {
                    break;
                }
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(dir, false);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "US-ASCII");
                BufferedWriter bw = new BufferedWriter(osw);
                // buf must already hold the collected output, which onFinish ensures by joining
                // the readers first.
                bw.write(buf);
                bw.flush();
                bw.close();
            } catch (Exception e) {
                try {
                    if (null != fos) fos.close();
                } catch (IOException ce) {
                }
                return -1;
            }
            return 0;
     } else return -1;
        // create dir fault
    }

    public void successVer_Write() {
        // lastIndexOf makes the most recent id line in buf win.
        int st = buf.lastIndexOf(SEARCH_STR + ":New firmware id:");
        if(st != -1){
            // Without a line break after the id, no version file is written.
            int en = buf.indexOf("\r\n",st);    // Check update version
            if(en != -1){
                // The offset 11 skips "ft5x06:" (7 chars) plus "New " (4 chars), so the saved text
                // starts at "firmware id:" and runs to the line end.
                String ver = buf.substring(st + 11 ,en);
                // Each success replaces the file's contents.
                File dir = new File(PATH_STR + "/" + UpdatedVerFileName);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(dir);
                    OutputStreamWriter osw = new OutputStreamWriter(fos, "US-ASCII");
                    BufferedWriter bw = new BufferedWriter(osw);
                    bw.write(ver);
                    bw.flush();
                    bw.close();
                } catch (Exception e) {
                    try {
                        if (null != fos) fos.close();
                    } catch (IOException ce) {
                    }
                }
            }
        }
    }

    /**
     * Only the first line is read; a missing file is caught and leaves "" as the result.
     */
    public String successVer_Read() {
        String ver = "";
        File dir = new File(PATH_STR + "/" + UpdatedVerFileName);
        try {
            FileInputStream fis = new FileInputStream(dir);
            InputStreamReader isr = new InputStreamReader(fis, "US-ASCII");
            BufferedReader bur = new BufferedReader(isr);
            ver = bur.readLine();
            bur.close();
        } catch (Exception e) {
        }
        return ver;
    }

    public void onStartClick(View v) {
        messageView.setText("");

        // Checks run in order (firmware file, model, battery), and the first failure sets the
        // message and stops.
        if(!New_fw_exist())
        {
            messageView.setText("Error:There is not " + NEW_FW_PATH_STR + "\r\nPlease perform the 'Additional system updates'");
            return;
        }

        if (!isModelCHD6800Compatible())
        {
            messageView.setText("Error:This device is incorrect model");
            return;
        }

        // This reads the current battery state at click time, not the cached mBatteryLow.
        if (!isBatteryLow()) {

            boolean ret = false;
            try {

                // Commands go to the shell's stdin, and the process stays alive so the later dmesg
                // and exit reach the same shell.
                process = Runtime.getRuntime().exec("sh");
                in  = new DataInputStream(process.getInputStream());
                ein  = new DataInputStream(process.getErrorStream());
                out = new DataOutputStream(process.getOutputStream());

                // trigger the touch panel driver's firmware update
                out.writeBytes("echo 1 > /sys/bus/i2c/drivers/ft5x06_ts/2-0038/update_fw\n");
                out.flush();
                ret = true;
            } catch (IOException ex) {
                messageView.setText("Error:Process was unable to start");
            } finally{
                // Only a fully started shell gets the timer; otherwise All_close releases whatever
                // streams were opened.
                if (ret) {

                    findViewById(R.id.btnStart).setEnabled(false);

                    // wait for the update to complete, then collect the driver log
                    new CountDownTimer(60000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            startButton.setText("Please don't touch ..." + String.valueOf(millisUntilFinished / 1000));
                        }

                        public void onFinish() {
                            startButton.setText("Just a moment...");
                            cancel();
                            try {
                                // The filtered dmesg lines go to stdout, and exit ends the shell
                                // so the readers reach end of stream and waitFor can return.
                                out.writeBytes("dmesg | grep " + SEARCH_STR + "\n");
                                out.writeBytes("exit\n");
                                out.flush();
                            } catch (IOException exx) {
                            }
                            // Output from the echo and dmesg waits in the pipes until these
                            // readers start.
                            threadStart();
                            try {
                                // waitFor and the joins block the UI thread until the shell has
                                // exited and both streams are drained.
                                process.waitFor();
                            } catch (Exception e) {
                            }
                            try {
                                // Joining guarantees buf is complete before it is logged and
                                // searched.
                                stdRun.join();
                                errRun.join();
                            } catch (Exception e) {
                            }
                            All_close();

                            log_write();
                            startButton.setText("Finished");
                            // The success phrase is checked first, so it wins if both phrases
                            // appear after the last begin marker.
                            if (buf.indexOf(SEARCH_STR + ":Firmware upgrade successful") != -1) {
                                successVer_Write();
                                messageView.setText("Update success");
                            } else if (buf.indexOf(SEARCH_STR + ":No need to upgrade") != -1) {
                                messageView.setText("Update no need");
                            } else {
                                messageView.setText("Update fail.Log folder is " + PATH_STR);
                            }
                        }
                    }.start();

                }else  All_close();


            }
        }else {
            messageView.setText("Battery level is " + String.format("%d",batteryLowLevel) + "% or under.Please charge");
        }
    }

    public boolean isBatteryLow() {
        // Registering a null receiver returns the current sticky battery intent without
        // subscribing.
        Intent batteryStatus = registerReceiver(null, mBatteryChangedIntent);
        return checkBatteryLow(batteryStatus);
    }

    private boolean isRunningOnBatteries(Intent statusIntent) {
        return statusIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
    }

    private boolean checkBatteryLow(Intent statusIntent) {
        // With no battery present, the device is never treated as low.
        if (!isRunningOnBatteries(statusIntent)) {
            return false;
        }
        int level = statusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Integer math: level 51 on scale 200 gives 100*51/200 = 25, which counts as low.
        int scale = statusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return (100 * level / scale) <= batteryLowLevel;
    }
    private void startBatteryMonitoring() {
        // Seeding the state means broadcasts notify listeners only on a real change from the state
        // at start.
        mBatteryLow = isBatteryLow();
        registerReceiver(mBatteryReceiver, mBatteryChangedIntent);
    }

    private void stopBatteryMonitoring() {
        unregisterReceiver(mBatteryReceiver);
    }

    BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent statusIntent) {
            // Compares the new reading with the cached state and updates mBatteryLow only when
            // they differ.
            boolean nowLow = checkBatteryLow(statusIntent);
            if (mBatteryLow != nowLow) {
                mBatteryLow = nowLow;

                for (Listener listener : mListeners) {
                    listener.onBatteryLevelChanged(mBatteryLow);
                }
            }
        }
    };

    public static class DeviceSpecifics {
        public static final String MODEL_CHD6800 = "CHD6800";
        public static final String MODEL_PM600 = "PM600";
        public static final String MODEL_6800 = "6800";
    }

    /**
     * Build.MODEL must equal one of the three DeviceSpecifics strings exactly; any other value
     * returns false.
     */
    public static boolean isModelCHD6800Compatible() {
        boolean rs = true;
        switch (Build.MODEL) {
            case DeviceSpecifics.MODEL_CHD6800:
            case DeviceSpecifics.MODEL_PM600:
            case DeviceSpecifics.MODEL_6800:
                break;
            default:
                rs = false;
                break;
        }
        return rs;
    }

    /**
     * Only existence is checked, not the file's contents.
     */
    public boolean New_fw_exist() {
        File dir = new File(NEW_FW_PATH_STR);
        return dir.exists();
    }

}
