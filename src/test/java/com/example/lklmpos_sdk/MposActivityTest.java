/*
 * Robolectric tests that click the sale screen's buttons and check what follows in the Android
 * log, in toasts, in text printed to System.err and in the terminal state read through Command.
 * Before each test System.err is redirected into a buffer, the screen is launched, reset is
 * clicked and the log is cleared; after each test System.err is restored. Buttons whose work
 * continues on other threads are awaited with waitFor, which polls a condition while idling the
 * main looper. The cardholder's actions are played through Cardholder.
 */
package com.example.lklmpos_sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.KeyEvent;

import com.centerm.command.Cardholder;
import com.centerm.command.Command;
import com.centerm.mpos.sdk.R;
import com.centerm.mpos.util.StringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/** Each button clicked as a user clicks it; the answers are read from the log, the toasts and the terminal. */
@RunWith(RobolectricTestRunner.class)
public class MposActivityTest {
    private static final String PAN = "6225834827382731";

    private MposActivity screen;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream err;

    @Before
    public void start() {
        err = System.err;
        // Everything printed to System.err during the test lands in printed, which the tests and
        // waitFor's failure message read.
        System.setErr(new PrintStream(printed, true));
        screen = LaunchTest.launch(MposActivity.class);
        // Reset first so no card, PIN or flow is left from before; the log is then cleared so that
        // logged finds only lines from the test itself.
        click(R.id.reset);
        ShadowLog.clear();
    }

    @After
    public void restore() {
        System.setErr(err);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Waits up to the seconds given until the condition holds. */
    private void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so one that already holds returns at once;
        // each miss asserts that time remains, idles the looper, then sleeps 10 ms.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call(); Thread.sleep(10)) {
            assertTrue("nothing came in " + seconds + " s; printed: " + printed, System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
    }

    private String logged(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The first message with the prefix wins; null means none was logged since the last
            // clear.
            if (item.msg.startsWith(prefix)) {
                return item.msg;
            }
        }
        return null;
    }

    private String pbocData() {
        try {
            // Reads the terminal directly, bypassing the screen; any exception, such as no PBOC
            // flow having been reported, gives null.
            return StringUtil.byte2HexStr(new Command().getPBOCData());
        } catch (Exception e) {
            return null;
        }
    }

    /** True once a worker waits at the terminal for the PIN. */
    private static boolean waitingForPin() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // A thread blocked in reportInputPinResult's timed wait is in TIMED_WAITING;
                // requiring both keeps a thread merely passing through that method from counting.
                if (thread.getKey().getState() == Thread.State.TIMED_WAITING && frame.getMethodName().equals("reportInputPinResult")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void swipeOfAnIcCardStartsPbocWithTheAmount() throws Exception {
        Cardholder.insertCard(PAN, "000000010000");
        click(R.id.curTipD);
        // The swipe button's work finishes on another thread, so the PBOC data is polled for up to
        // 5 s before its value is compared.
        waitFor(5, () -> pbocData() != null);
        assertEquals("5A08" + PAN + "9F0206000000010100", pbocData());
    }

    @Test
    public void swipeWithNobodyActingTimesOut() throws Exception {
        click(R.id.curTipD);
        // With no card supplied nothing answers the swipe, so the test waits up to 70 s for the
        // timeout line to be logged.
        waitFor(70, () -> logged("1模块超时") != null);
    }

    @Test
    public void pinEntryLogsThePinBlock() throws Exception {
        click(R.id.input_tmk);
        // The first line logged under the mpos tag after this click must be true.
        assertTrue(ShadowLog.getLogsForTag("mpos").get(0).msg.equals("true"));
        // The PIN is keyed before pinD is clicked, so the worker's report finds it already there.
        Cardholder.keyPin("123456");
        click(R.id.pinD);
        waitFor(5, () -> logged("回调输密结果 pinBlock：") != null);
        assertTrue(logged("回调输密结果 pinBlock：").matches("回调输密结果 pinBlock：[0-9A-F]{16}"));
    }

    @Test
    public void versionIsLogged() {
        click(R.id.getDevicesNo);
        String version = logged("sn:");
        // The serial is read straight from Command, so the logged text must match the terminal's
        // own value.
        assertTrue(version, version.startsWith("sn:" + new Command().getMPOSVerion().getCMPOSSN() + "\nvendorID:"));
        assertTrue(version, version.endsWith("\nproductId0102"));
    }

    @Test
    public void terminalCommandsRunAndTimeIsReadBack() {
        for (int id : new int[] {R.id.updataCa, R.id.updataAid, R.id.setTime, R.id.PBOCend, R.id.reset, R.id.getTime}) {
            click(id);
        }
        // An empty buffer shows that none of the six clicks printed an error.
        assertEquals("", printed.toString());
        // Only the digits to the minute are compared, after the setTime click earlier in the same
        // loop.
        assertTrue(logged("当前时间：").startsWith("当前时间：323031343035303931353135"));
    }

    @Test
    public void pbocStandardFlowAndSecondAuthorisation() {
        Cardholder.insertCard(PAN, "000000010000");
        click(R.id.PBOCstart);
        // Read right after the click with no wait, so PBOCstart's data must be in place once click
        // has idled the looper.
        assertEquals("5A08" + PAN + "9F0203617278" + "8A020005", pbocData());
        click(R.id.PBOCsecond);
        assertEquals("PBOC二次授权结果：8A020005" + "5A08" + PAN, logged("PBOC二次授权结果："));
        click(R.id.PBOCend);
        // After PBOCend no flow is reported, so reading the data throws and pbocData gives null.
        assertEquals(null, pbocData());
    }

    @Test
    public void updateSendsTheFile() throws Exception {
        File update = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/cp/update");
        update.getParentFile().mkdirs();
        // 3000 zero bytes in the update file the button reads from external storage.
        Files.write(update.toPath(), new byte[3000]);
        click(R.id.update_app);
        waitFor(5, () -> "升级成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Waits until no thread is inside onUpdateResult, so the upload's worker has finished
        // before the test ends.
        waitFor(5, () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getMethodName().equals("onUpdateResult")));
    }

    @Test
    public void missingUpdateFileIsPrinted() {
        new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/cp/update").delete();
        click(R.id.update_app);
        // With the file deleted, the click must print the exception's text to System.err.
        assertTrue(printed.toString(), printed.toString().contains("MPOSException: cannot read"));
    }

    @Test
    public void cleanIoCacheClosesTheLinkAndEndsTheWait() throws Exception {
        // PIN entry starts with no PIN keyed, so its report keeps waiting until something ends it.
        click(R.id.pinD);
        waitFor(5, MposActivityTest::waitingForPin);
        click(R.id.clean_io_cache);
        // Closing the link ends the wait, and the failed report prints pin not in progress.
        waitFor(5, () -> printed.toString().contains("pin not in progress"));
        ShadowLog.clear();
        // connected must not appear before the next terminal call; getDevicesNo opens the link
        // again and logs it.
        assertEquals(null, logged("connected"));
        click(R.id.getDevicesNo);
        assertEquals("connected", logged("connected"));
    }

    @Test
    public void logOnlyButtons() {
        for (int id : new int[] {R.id.curTip, R.id.pin, R.id.name, R.id.devicesNo}) {
            click(id);
        }
        for (String line : new String[] {"开启刷卡", "开始输密", "设置蓝牙名称", "设置设备编号"}) {
            assertEquals(line, logged(line));
        }
    }

    @Test
    public void backFinishesAndOtherKeysAreConsumed() {
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(screen.isFinishing());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }
}
