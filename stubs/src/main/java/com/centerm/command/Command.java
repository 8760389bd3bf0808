/*
 * Stand-in for the terminal SDK (see stubs/ in the README): its command set, and behind it the
 * terminal itself, in this process. No Bluetooth and no wire protocol: each command is answered
 * from the terminal's state, kept here (one terminal per process), and the command's input.
 */
package com.centerm.command;

import com.centerm.exception.MPOSException;
import com.centerm.mpos.bluetooth.BluetoothController;
import com.centerm.mpos.util.Log;
import com.centerm.mpos.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Command {
    /** Key types, as getCheckVal names them with the key's index. */
    public static final int TMK = 0x70, TDK = 0x71, MAK = 0x72, PIK = 0x73;
    /** The message of a report that nobody answered in time. */
    public static final String TIMEOUT = "timeout";

    static final Object LOCK = new Object();

    private static final String SN = "CM100000001";
    private static final String KSN_PREFIX = "FFFF9876543210E";
    private static final Charset GBK = Charset.forName("GBK");

    private static int ksnCounter;
    private static final Map<String, byte[][]> keys = new HashMap<>();
    private static byte[] pik;
    private static long timeOffset;
    private static final byte[] store = new byte[0x20000];
    private static final List<byte[]> caTable = new ArrayList<>();
    private static final List<byte[]> aidTable = new ArrayList<>();
    private static final Map<Integer, String> display = new HashMap<>();
    private static byte[] firmware = new byte[0];

    /** The flow waiting for the cardholder, the flow reported, and that flow's input. */
    private static String flow;
    private static String reported;
    private static byte[] amount = new byte[6];
    private static byte[] flowPan;
    private static byte[] flowTlv;

    public MPOSVersion getMPOSVerion() {
        link();
        synchronized (LOCK) {
            return new MPOSVersion(SN, ksn(), "CENTERM", "HW1.0", "SW1.0", "MPOS-STANDIN",
                    "MSR:OK IC:OK PINPAD:OK", !keys.isEmpty(), new byte[] {0x01, 0x02});
        }
    }

    // ---- keys

    public boolean disperseTMK(byte mode, int index, byte[] key) {
        keep(TMK, index, key, null);
        return true;
    }

    public boolean disperseTMKCipher(byte mode, int index, int type, byte[] key, byte[] checkVal) {
        keep(TMK, index, key, checkVal);
        return true;
    }

    public boolean startDisperseTMK(byte mode, int index, int type, int timeout, byte[] key, byte[] checkVal) {
        keep(TMK, index, key, checkVal);
        return start("tmk", amount, null, null);
    }

    public int reportDisperseTMKResult(int timeout) throws MPOSException {
        report("tmk", timeout);
        return 0;
    }

    /** Keeps the data, MAC and PIN keys, each under its index, with its check value. */
    public boolean disperseTDKey(byte mode, int tmkIndex, int tdkIndex, int tdkLen, byte[] tdk, byte[] tdkCheckVal,
                                 int makIndex, int makLen, byte[] mak, byte[] makCheckVal,
                                 int pikIndex, int pikLen, byte[] pik, byte[] pikCheckVal) {
        keep(TDK, tdkIndex, Arrays.copyOf(tdk, tdkLen), tdkCheckVal);
        keep(MAK, makIndex, Arrays.copyOf(mak, makLen), makCheckVal);
        keep(PIK, pikIndex, Arrays.copyOf(pik, pikLen), pikCheckVal);
        return true;
    }

    public byte[] getCheckVal(int index, int type) throws MPOSException {
        return key(type, index)[1];
    }

    public byte[] calMac(int algType, int index, byte[] data) throws MPOSException {
        byte[] cbc = des("CBC", key(MAK, index)[0], data);
        return Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
    }

    public boolean checkMac(int algType, int index, byte[] mac, byte[] data) throws MPOSException {
        return Arrays.equals(calMac(algType, index, data), mac);
    }

    // ---- swipe

    public boolean startSwipe(byte mode, byte[] fcode, int type, int timeout, byte[] tradeType, byte[] amt,
                              int showType, byte[] showData, int a, int b, int c) {
        return start("swipe", amt, null, null);
    }

    public boolean startSwipeDUKPT(byte mode, byte[] fcode, int type, int timeout, byte[] tradeType, byte[] amt,
                                   byte[] defineData, int defineType, byte[] showData, int showType) {
        advanceKsn();
        return start("swipe", amt, null, null);
    }

    /** 0 for a magnetic card swiped, 1 for an IC card inserted. */
    public int reportSwipeResult(int timeout) throws MPOSException {
        report("swipe", timeout);
        return Cardholder.track2 != null ? 0 : 1;
    }

    public byte[] getSwipeData() throws MPOSException {
        return swipeData("");
    }

    public byte[] getSwipeDUKPTData() throws MPOSException {
        return swipeData(ksn());
    }

    // ---- PIN

    public boolean startInputPIN_DUKPT(byte[] fcode, int timeout, int maxLen, int minLen) {
        advanceKsn();
        return start("pin", amount, null, null);
    }

    public boolean startInputPin(byte[] fcode, int timeout, int maxLen, int minLen, int mode, byte[] pan) {
        return start("pin", amount, pan, null);
    }

    public boolean startInputPIN(byte[] fcode, int maxLen, int minLen, int timeout, int mode, byte[] pan,
                                 byte[] tradeType, byte[] amt, byte showType, byte[] defineData) {
        return start("pin", amt, pan, null);
    }

    /** The number of digits keyed. */
    public int reportInputPinResult(int timeout) throws MPOSException {
        report("pin", timeout);
        return Cardholder.pin.length();
    }

    public byte[] getPinData() throws MPOSException {
        return pinBlock("");
    }

    public byte[] getPinDUKPTData() throws MPOSException {
        return pinBlock(ksn());
    }

    // ---- PBOC and e-cash: an IC card must be inserted

    public boolean startPBOC(byte[] tlv) throws MPOSException {
        return startPBOC(tlv, amount);
    }

    public boolean startPBOC(byte[] tlv, byte[] amt) throws MPOSException {
        return start("pboc", amount, null, concat(tlv(0x5A, cardPan()), tlv(0x9F02, amt), tlv));
    }

    public boolean reportPBOCResult(int timeout) throws MPOSException {
        report("pboc", timeout);
        return true;
    }

    /** PAN (5A), amount (9F02) and the TLV given. */
    public byte[] getPBOCData() throws MPOSException {
        return flowData("pboc");
    }

    public boolean secondPBOC(byte[] tlv) throws MPOSException {
        return start("second", amount, null, concat(tlv, tlv(0x5A, cardPan())));
    }

    public boolean reportSecondPBOCResult(int timeout) throws MPOSException {
        report("second", timeout);
        return true;
    }

    public byte[] getSecondPBOCData() throws MPOSException {
        return flowData("second");
    }

    public boolean endPBOC(int mode) {
        link();
        end();
        return true;
    }

    public boolean query_e_cash(byte timeout) throws MPOSException {
        cardPan();
        return start("ecash", amount, null, tlv(0x9F79, Cardholder.balance));
    }

    public boolean reportECahsQueryResult(int timeout) throws MPOSException {
        report("ecash", timeout);
        return true;
    }

    /** The balance (9F79). */
    public byte[] getECashQueryData() throws MPOSException {
        return flowData("ecash");
    }

    // ---- terminal

    /** Ends any flow; the card and PIN are taken away. */
    public boolean reset() {
        link();
        synchronized (LOCK) {
            end();
            Cardholder.track2 = Cardholder.pan = Cardholder.balance = Cardholder.pin = null;
        }
        return true;
    }

    /** The 14 ASCII digits yyyyMMddHHmmss. */
    public boolean setTime(byte[] time) throws MPOSException {
        link();
        try {
            if (time.length != 14) {
                throw new ParseException("length " + time.length, 0);
            }
            timeOffset = clock().parse(new String(time, GBK)).getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            throw new MPOSException("bad time: " + e.getMessage());
        }
        return true;
    }

    public byte[] getTime() {
        link();
        return clock().format(new Date(System.currentTimeMillis() + timeOffset)).getBytes(GBK);
    }

    /** Writes len bytes of data at the offset (2 bytes each, big-endian). */
    public boolean setData(byte[] offset, byte[] len, byte[] data) {
        link();
        synchronized (LOCK) {
            System.arraycopy(data, 0, store, u16(offset), Math.min(u16(len), data.length));
        }
        return true;
    }

    public byte[] getData(byte[] offset, byte[] len) {
        link();
        synchronized (LOCK) {
            return Arrays.copyOfRange(store, u16(offset), u16(offset) + u16(len));
        }
    }

    public boolean updateCA(int mode, byte[] tlv) throws MPOSException {
        return keepEntry(caTable, tlv);
    }

    public boolean updateAID(int mode, byte[] tlv) throws MPOSException {
        return keepEntry(aidTable, tlv);
    }

    /** Shows each text (GBK) on its row. */
    public boolean displayOnTerminal(int row1, byte[] text1, int row2, byte[] text2, int row3, byte[] text3,
                                     int timeout) {
        link();
        synchronized (LOCK) {
            display.put(row1, new String(text1, GBK));
            display.put(row2, new String(text2, GBK));
            display.put(row3, new String(text3, GBK));
            Log.i("Terminal", "display " + display);
        }
        return true;
    }

    /**
     * State 1 begins a firmware update; any other state sends a packet of data at the 4-byte offset.
     * Answers the offset that the terminal wants next.
     */
    public byte[] update_app(byte state, byte[] offset, byte[] data) throws MPOSException {
        link();
        int next = 0;
        synchronized (LOCK) {
            if (state == 1) {
                firmware = new byte[0];
            } else {
                if (data == null) {
                    throw new MPOSException("no firmware data");
                }
                int at = ByteBuffer.wrap(offset).getInt();
                next = at + data.length;
                firmware = Arrays.copyOf(firmware, Math.max(firmware.length, next));
                System.arraycopy(data, 0, firmware, at, data.length);
            }
        }
        return ByteBuffer.allocate(4).putInt(next).array();
    }

    /** The link closed: a wait in progress ends. */
    public static void linkClosed() {
        end();
    }

    // ---- the terminal's own workings

    private static void link() {
        BluetoothController.getInstance().open();
    }

    private static void keep(int type, int index, byte[] key, byte[] checkVal) {
        link();
        synchronized (LOCK) {
            keys.put(type + ":" + index, new byte[][] {key, checkVal});
            if (type == PIK) {
                pik = key;
            }
        }
    }

    private static byte[][] key(int type, int index) throws MPOSException {
        link();
        synchronized (LOCK) {
            byte[][] key = keys.get(type + ":" + index);
            if (key == null) {
                throw new MPOSException(String.format("no key %02X loaded at index %d", type, index));
            }
            return key;
        }
    }

    private static String ksn() {
        return KSN_PREFIX + String.format("%05X", ksnCounter);
    }

    private static void advanceKsn() {
        synchronized (LOCK) {
            ksnCounter++;
        }
    }

    /** Starts a flow with its amount, PAN and data, ending the one in progress. */
    private static boolean start(String name, byte[] amt, byte[] pan, byte[] tlv) {
        link();
        synchronized (LOCK) {
            flow = name;
            reported = null;
            amount = amt;
            flowPan = pan;
            flowTlv = tlv;
            LOCK.notifyAll();
        }
        return true;
    }

    private static void end() {
        synchronized (LOCK) {
            flow = reported = null;
            LOCK.notifyAll();
        }
    }

    /** Waits up to timeout seconds for what the flow needs from the cardholder. */
    private static void report(String name, int timeout) throws MPOSException {
        link();
        synchronized (LOCK) {
            long end = System.currentTimeMillis() + timeout * 1000L;
            while (true) {
                if (!name.equals(flow)) {
                    throw new MPOSException(name + " not in progress");
                }
                if (name.equals("swipe") ? Cardholder.track2 != null || Cardholder.pan != null
                        : !name.equals("pin") || Cardholder.pin != null) {
                    reported = name;
                    return;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new MPOSException(TIMEOUT);
                }
                try {
                    LOCK.wait(left);
                } catch (InterruptedException e) {
                    throw new MPOSException(name + " interrupted");
                }
            }
        }
    }

    private static void checkReported(String name) throws MPOSException {
        link();
        if (!name.equals(reported)) {
            throw new MPOSException(name + " not reported");
        }
    }

    private static byte[] flowData(String name) throws MPOSException {
        synchronized (LOCK) {
            checkReported(name);
            return flowTlv;
        }
    }

    /** Track 2 of the card swiped, behind the KSN given. */
    private static byte[] swipeData(String ksn) throws MPOSException {
        synchronized (LOCK) {
            checkReported("swipe");
            if (Cardholder.track2 == null) {
                throw new MPOSException("no magnetic card swiped");
            }
            return StringUtil.hexStr2Bytes(ksn + Cardholder.track2);
        }
    }

    /** ISO 9564 format 0 over the PAN given, encrypted with the PIK, behind the KSN given. */
    private static byte[] pinBlock(String ksn) throws MPOSException {
        synchronized (LOCK) {
            checkReported("pin");
            if (pik == null) {
                throw new MPOSException("no PIK loaded");
            }
            String pan = flowPan == null ? "" : StringUtil.byte2HexStr(flowPan).replace("F", "");
            pan = "000000000000" + pan.substring(0, Math.max(0, pan.length() - 1));
            byte[] pinField = StringUtil.hexStr2Bytes(String.format("0%X%s", Cardholder.pin.length(), Cardholder.pin)
                    + "FFFFFFFFFFFFFF".substring(Cardholder.pin.length()));
            byte[] panField = StringUtil.hexStr2Bytes("0000" + pan.substring(pan.length() - 12));
            for (int i = 0; i < 8; i++) {
                pinField[i] ^= panField[i];
            }
            return concat(StringUtil.hexStr2Bytes(ksn), des("ECB", pik, pinField));
        }
    }

    private static String cardPan() throws MPOSException {
        link();
        if (Cardholder.pan == null) {
            throw new MPOSException("no IC card inserted");
        }
        return Cardholder.pan;
    }

    private static byte[] tlv(int tag, String hex) {
        return tlv(tag, StringUtil.hexStr2Bytes(hex));
    }

    private static byte[] tlv(int tag, byte[] value) {
        byte[] head = tag > 0xFF ? new byte[] {(byte) (tag >> 8), (byte) tag, (byte) value.length}
                : new byte[] {(byte) tag, (byte) value.length};
        return concat(head, value);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }

    /** 3DES over the data zero-padded to 8 bytes: ECB, or CBC with a zero IV. */
    private static byte[] des(String mode, byte[] key, byte[] data) throws MPOSException {
        try {
            byte[] k = new byte[24];
            for (int i = 0; i < k.length; i++) {
                k[i] = key[i % key.length];
            }
            Cipher cipher = Cipher.getInstance("DESede/" + mode + "/NoPadding");
            SecretKeySpec spec = new SecretKeySpec(k, "DESede");
            if (mode.equals("CBC")) {
                cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(new byte[8]));
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, spec);
            }
            return cipher.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        } catch (Exception e) {
            throw new MPOSException("3DES failed: " + e);
        }
    }

    private static boolean keepEntry(List<byte[]> table, byte[] tlv) throws MPOSException {
        link();
        int i = 0;
        try {
            while (i < tlv.length) {
                if ((tlv[i++] & 0x1F) == 0x1F) {
                    while ((tlv[i++] & 0x80) != 0) {
                    }
                }
                int len = tlv[i++] & 0xFF;
                if (len > 0x80) {
                    int n = len - 0x80;
                    for (len = 0; n > 0; n--) {
                        len = len << 8 | tlv[i++] & 0xFF;
                    }
                }
                i += len;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            i = -1;
        }
        if (tlv.length == 0 || i != tlv.length) {
            throw new MPOSException("malformed TLV entry");
        }
        synchronized (LOCK) {
            table.add(tlv);
        }
        return true;
    }

    private static SimpleDateFormat clock() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setLenient(false);
        return format;
    }

    private static int u16(byte[] b) {
        return (b[0] & 0xFF) << 8 | b[1] & 0xFF;
    }
}
