/*
 * Robolectric tests that drive the command screen through its views and compare each answer shown
 * with what the terminal should give. start launches the screen as a launcher would, keeps its
 * spinner, run label and send and receive views, and checks that command 16 answers true before
 * every test. click selects a spinner position and clicks the run label without waiting; run does
 * the same and then polls the main looper until the receive view or a new toast answers. Commands
 * that wait on the cardholder rely on Cardholder being called before or between runs, and
 * runWhenFree retries while the screen reports it is busy.
 */
package com.example.lklmpos_sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;
import android.widget.TextView;

import com.centerm.command.Cardholder;
import com.centerm.command.Command;
import com.centerm.command.MPOSVersion;
import com.centerm.mpos.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each command run as a user runs it: pick it in the spinner, click the run label, read the screen. */
@RunWith(RobolectricTestRunner.class)
public class CommadTestActivityTest {
    /**
     * Every answer shown in the receive view is compared as this prefix followed by the command's
     * value.
     */
    private static final String RESULT = "函数调用结果:";
    /**
     * Toast text shown when the run label is clicked while another command still runs; runWhenFree
     * retries on it.
     */
    private static final String BUSY = "正在执行别的指令，请稍后再试！";
    /**
     * Track 2 in hex digits with D as the separator; its first 16 digits equal PAN.
     */
    private static final String TRACK2 = "6225834827382731D2512101";
    private static final String PAN = "6225834827382731";

    private Spinner commands;
    private TextView run;
    private TextView send;
    private TextView receive;

    @Before
    public void start() throws InterruptedException {
        CommadTestActivity screen = LaunchTest.launch(CommadTestActivity.class);
        commands = screen.findViewById(R.id.et_command);
        run = screen.findViewById(R.id.tv_docommand);
        send = screen.findViewById(R.id.tv_send);
        receive = screen.findViewById(R.id.tv_receive);
        // Every test depends on command 16 having answered true here before it starts.
        assertEquals(RESULT + "true", run(16));
    }

    private void click(int position) {
        commands.setSelection(position);
        // Idles the main looper so any work the selection posted runs before the click, and the
        // click acts on the new position.
        shadowOf(getMainLooper()).idle();
        // Cleared so that run can tell a fresh answer from the previous command's answer by length
        // alone.
        receive.setText("");
        run.performClick();
    }

    /** Runs the command at the position and answers the result shown, or the toast. */
    private String run(int position) throws InterruptedException {
        // Only a toast shown after this count counts as this command's answer.
        int toasts = ShadowToast.shownToastCount();
        click(position);
        // Up to 1000 rounds of idling and a 10 ms sleep, about 10 s, so answers posted from worker
        // threads get delivered to the views.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            if (receive.length() > 0) {
                return receive.getText().toString();
            }
            if (ShadowToast.shownToastCount() > toasts) {
                return ShadowToast.getTextOfLatestToast();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("command " + position + " answered nothing");
    }

    /** Runs the command once the one before has freed the screen. */
    private String runWhenFree(int position) throws InterruptedException {
        String answer;
        // Each busy toast means the command started earlier is still holding the screen, so the
        // same position is clicked again after 10 ms.
        while ((answer = run(position)).equals(BUSY)) {
            Thread.sleep(10);
        }
        return answer;
    }

    @Test
    public void versionShowsSerialNumberAndKsn() throws InterruptedException {
        MPOSVersion version = new Command().getMPOSVerion();
        // The expected text is the serial number and the KSN read straight from Command, joined
        // with no separator.
        assertEquals(RESULT + version.getCMPOSSN() + version.getKSN(), run(0));
    }

    @Test
    public void masterKeysAreKeptPlainCipherAndRemote() throws InterruptedException {
        assertEquals(RESULT + "true", run(1));
        assertEquals(RESULT + "true", run(36));
        // click does not wait, so the command at 37 is still running when 38 is tried; runWhenFree
        // waits it out.
        click(37);
        assertEquals(RESULT + "0", runWhenFree(38));
    }

    @Test
    public void workingKeysGiveTheirCheckValue() throws InterruptedException {
        assertEquals(RESULT + "true", run(2));
        assertEquals(RESULT + "ADC67D84", run(34));
    }

    @Test
    public void swipeGivesTheTrackOfTheCardSwiped() throws InterruptedException {
        assertEquals(RESULT + "true", run(4));
        Cardholder.swipeCard(TRACK2);
        assertEquals(RESULT + "0", run(5));
        // Command 7 answers the track exactly as given to swipeCard.
        assertEquals(RESULT + TRACK2, run(7));
        String ksn = new Command().getMPOSVerion().getKSN();
        // The card swiped above is still held by the terminal, so the next report answers 0
        // without a second swipe.
        assertEquals(RESULT + "true", run(3));
        assertEquals(RESULT + "0", run(5));
        String advanced = new Command().getMPOSVerion().getKSN();
        assertTrue("each DUKPT swipe advances the KSN", !advanced.equals(ksn));
        // The answer at 6 carries the new KSN directly ahead of the track.
        assertEquals(RESULT + advanced + TRACK2, run(6));
    }

    @Test
    public void swipeReportsAnInsertedIcCard() throws InterruptedException {
        Cardholder.insertCard(PAN, "000000010000");
        run(4);
        // 1 marks an inserted IC card rather than a magnetic swipe.
        assertEquals(RESULT + "1", run(5));
    }

    @Test
    public void pinEntryGivesAPinBlockOfThePinKeyed() throws InterruptedException {
        run(2);
        // The PIN is keyed before any entry starts, and the terminal keeps it for all three flows
        // below.
        Cardholder.keyPin("123456");
        String[] blocks = new String[3];
        // Each pair is the command that starts PIN entry and the command that then fetches the
        // block; command 11 between them must answer 6, the length of the PIN keyed.
        int[][] flows = {{9, 13}, {10, 13}, {8, 12}};
        for (int i = 0; i < flows.length; i++) {
            assertEquals(RESULT + "true", run(flows[i][0]));
            assertEquals(RESULT + "6", run(11));
            blocks[i] = run(flows[i][1]);
        }
        // The first flow answers 16 hex digits (8 bytes); the third must answer 36, which is 20
        // digits more.
        assertTrue(blocks[0], blocks[0].matches(RESULT + "[0-9A-F]{16}"));
        assertEquals("the same PIN and PAN give the same block", blocks[0], blocks[1]);
        assertTrue(blocks[2], blocks[2].matches(RESULT + "[0-9A-F]{36}"));
        // Only the PIN changes for this last run of the first flow, so a differing block shows the
        // PIN goes into it.
        Cardholder.keyPin("654321");
        run(9);
        run(11);
        assertTrue("another PIN gives another block", !blocks[0].equals(run(13)));
    }

    @Test
    public void timeSetIsReadBack() throws InterruptedException {
        assertEquals(RESULT + "true", run(15));
        // The time set is 15:15:15, so the clock read back keeps the same minute for 45 s; that is
        // why the comparison below stops at the minute.
        assertEquals("请求参数：20140509151515", send.getText().toString());
        // ASCII digits in hex: 201405091515 to the minute
        assertTrue(run(14).startsWith(RESULT + "323031343035303931353135"));
    }

    @Test
    public void tablesTakeTheirTlvEntries() throws InterruptedException {
        assertEquals(RESULT + "true", run(17));
        assertEquals(RESULT + "true", run(18));
    }

    @Test
    public void pbocAndECashAnswerWithTheCardsData() throws InterruptedException {
        Cardholder.insertCard(PAN, "000000010000");
        run(4);
        assertEquals(RESULT + "true", run(19));
        assertEquals(RESULT + "true", run(20));
        // Each part is tag, length, value: tag 5A with length 08 and the PAN, tag 9F02 with 6
        // bytes, then the 8A020005 entry.
        assertEquals(RESULT + "5A08" + PAN + "9F020600000000200C" + "8A020005", run(21));
        assertEquals(RESULT + "true", run(22));
        // Command 22 sends 8A020005, which command 24 must answer first, followed by the card's
        // PAN under 5A.
        assertEquals("请求参数：8A020005", send.getText().toString());
        assertEquals(RESULT + "true", run(23));
        assertEquals(RESULT + "8A020005" + "5A08" + PAN, run(24));
        assertEquals(RESULT + "true", run(25));
        // After command 25, command 24 answers with a toast instead, and run returns that toast's
        // text.
        assertEquals("not reported once ended", "second not reported", run(24));
        assertEquals(RESULT + "true", run(26));
        assertEquals(RESULT + "true", run(27));
        // The 12-digit balance given to insertCard comes back as 6 bytes under tag 9F79.
        assertEquals(RESULT + "9F7906000000010000", run(28));
    }

    @Test
    public void dataWrittenIsReadBack() throws InterruptedException {
        assertEquals(RESULT + "true", run(29));
        assertEquals("请求参数：0000:0008:080102030405060708", send.getText().toString());
        // The request writes 9 bytes (08, then 01 to 08) with length 0008, so only 8 are kept;
        // reading 8 bytes from offset 0000 gives 08 01 to 07 and drops the last 08.
        assertEquals(RESULT + "0801020304050607", run(30));
        assertEquals("请求参数：0000:0008", send.getText().toString());
    }

    @Test
    public void macIsCalculatedAndChecked() throws InterruptedException {
        run(2);
        assertTrue(run(31).matches(RESULT + "[0-9A-F]{16}"));
        assertEquals("请求参数：2:0:11162221314114151213322223322523", send.getText().toString());
        // The MAC computed at 31 is a 16-hex-digit value, while the check at 33 must answer false.
        assertEquals(RESULT + "false", run(33));
    }

    @Test
    public void firmwareRequestAndDisplay() throws InterruptedException {
        // When an update begins, the answer is a 4-byte offset of zero, the offset the terminal
        // wants next; the request echoed starts with 1.
        assertEquals(RESULT + "00000000", run(32));
        assertEquals("请求参数：1:00000000:", send.getText().toString());
        assertEquals(RESULT + "true", run(35));
    }

    @Test
    public void secondClickWhileACommandRunsIsRefused() throws InterruptedException {
        run(4);
        // click does not wait, so the report at 5 stays blocked with no card swiped yet, and the
        // second click meets the busy toast.
        click(5);
        run.performClick();
        assertEquals(BUSY, ShadowToast.getTextOfLatestToast());
        // The swipe releases the blocked report; runWhenFree then retries past any busy toast
        // until a report answers 0.
        Cardholder.swipeCard(TRACK2);
        assertEquals(RESULT + "0", runWhenFree(5));
    }

    @Test
    public void terminalErrorIsToasted() throws InterruptedException {
        // With no card inserted, the terminal's error text reaches the user as a toast, which run
        // returns because the receive view stays empty.
        assertEquals("no IC card inserted", run(19));
    }
}
