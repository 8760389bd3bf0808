/*
 * Stand-in for the terminal SDK (see stubs/ in the README): drives the terminal through a Command
 * and answers through the listener. Flows that wait for the cardholder or send a file run on a
 * worker thread.
 */
package com.centerm.cpmpos;

import android.content.Context;

import com.centerm.command.Command;
import com.centerm.command.MPOSVersion;
import com.centerm.exception.MPOSException;
import com.centerm.mpos.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

public class MPOSController {
    /** The flows that onTimeout names. */
    public static final int SWIPE = 1, PIN = 2;
    private static final int PACKET = 1024;

    private final Command command = new Command();
    private final MPOSStateChangedListener listener;

    private interface Job {
        void run() throws MPOSException;
    }

    public MPOSController(Context context, MPOSStateChangedListener listener) {
        this.listener = listener;
    }

    public void startSwipeDUKPT(byte mode, byte[] fcode, int type, final int timeout, byte[] tradeType, byte[] amt,
                                byte[] defineData, int defineType, byte[] showData, int showType) throws MPOSException {
        command.startSwipeDUKPT(mode, fcode, type, timeout, tradeType, amt, defineData, defineType, showData, showType);
        listener.onWaitingForCardSwipe();
        work(SWIPE, () -> {
            int kind = command.reportSwipeResult(timeout);
            listener.onCardSwipeDetected(kind);
            if (kind == 0) {
                byte[] data = command.getSwipeDUKPTData();
                String track = StringUtil.byte2HexStr(Arrays.copyOfRange(data, 10, data.length));
                int separator = track.indexOf('D');
                listener.onSwipeCompletedWithAll(StringUtil.byte2HexStr(Arrays.copyOf(data, 10)), null,
                        track.substring(0, separator), track.substring(separator + 1, separator + 5),
                        StringUtil.hexStr2Bytes(track), data, null);
            }
        });
    }

    public void startInputPIN(byte[] fcode, final int timeout, int minLen, int maxLen, String tradeType, String amount,
                              String pan) throws MPOSException {
        command.startInputPIN(fcode, maxLen, minLen, timeout, 0, pan == null ? null : StringUtil.hexStr2Bytes(pan),
                tradeType.getBytes(Charset.forName("GBK")), StringUtil.hexStr2Bytes(amount), (byte) 0, null);
        listener.onWaitingForPinEnter();
        work(PIN, () -> {
            listener.onPinEnterDetected(command.reportInputPinResult(timeout));
            listener.onPinInputCompleted(command.getPinData(), null, 0);
        });
    }

    public MPOSVersion getMPOSVerion() {
        return command.getMPOSVerion();
    }

    public void reset() {
        command.reset();
    }

    public void updateCA(int mode, byte[] tlv) throws MPOSException {
        command.updateCA(mode, tlv);
    }

    public void updateAID(int mode, byte[] tlv) throws MPOSException {
        command.updateAID(mode, tlv);
    }

    /** Needs an IC card inserted; answers through onStartPbocReslut. */
    public void startPBOC(byte[] tlv, byte[] amount) throws MPOSException {
        command.startPBOC(tlv, amount);
        command.reportPBOCResult(0);
        listener.onStartPbocReslut(command.getPBOCData(), null, null);
    }

    public void secondPBOC(byte[] tlv) throws MPOSException {
        command.secondPBOC(tlv);
        command.reportSecondPBOCResult(0);
        listener.onSecondPbocReslut(command.getSecondPBOCData());
    }

    public void endPBOC(int mode) {
        command.endPBOC(mode);
    }

    public byte[] getTime() {
        return command.getTime();
    }

    public void setTime(byte[] time) throws MPOSException {
        command.setTime(time);
    }

    public boolean disperseTDKey(byte mode, int tmkIndex, int tdkIndex, int tdkLen, byte[] tdk, byte[] tdkCheckVal,
                                 int makIndex, int makLen, byte[] mak, byte[] makCheckVal,
                                 int pikIndex, int pikLen, byte[] pik, byte[] pikCheckVal) {
        return command.disperseTDKey(mode, tmkIndex, tdkIndex, tdkLen, tdk, tdkCheckVal, makIndex, makLen, mak,
                makCheckVal, pikIndex, pikLen, pik, pikCheckVal);
    }

    /** Sends the file to the terminal in packets at the offsets it asks for; a missing file throws at once. */
    public void updateApp(File file) throws MPOSException {
        final byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new MPOSException("cannot read " + file + ": " + e);
        }
        work(0, () -> {
            int next = ByteBuffer.wrap(command.update_app((byte) 1, new byte[4], null)).getInt();
            while (next < data.length) {
                byte[] packet = Arrays.copyOfRange(data, next, Math.min(next + PACKET, data.length));
                next = ByteBuffer.wrap(command.update_app((byte) 2, ByteBuffer.allocate(4).putInt(next).array(),
                        packet)).getInt();
                listener.onUpdateResult((int) (next * 100L / data.length), true);
            }
        });
    }

    private void work(final int type, final Job job) {
        Thread worker = new Thread() {
            public void run() {
                try {
                    job.run();
                } catch (MPOSException e) {
                    if (Command.TIMEOUT.equals(e.getMessage())) {
                        listener.onTimeout(type);
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        };
        worker.setDaemon(true);
        worker.start();
    }
}
