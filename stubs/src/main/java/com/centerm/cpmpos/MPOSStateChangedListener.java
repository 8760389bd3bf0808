/* Stand-in for the terminal SDK (see stubs/ in the README): what MPOSController reports. */
package com.centerm.cpmpos;

public interface MPOSStateChangedListener {
    void onWaitingForCardSwipe();

    void onWaitingForPinEnter();

    /** 0 for a magnetic card, 1 for an IC card. */
    void onCardSwipeDetected(int result);

    void onPinEnterDetected(int result);

    /** A flow that nobody answered in time: MPOSController.SWIPE or MPOSController.PIN. */
    void onTimeout(int type);

    void onPinInputCompleted(byte[] data, String randomNo, int pinBlockFormat);

    void onTradeStart(byte[] data);

    void onPackReslut(byte[] data);

    void onUnPackReslut(byte[] tlvData);

    void onAllRecordData(byte[] tlvData);

    void onSecondPbocReslut(byte[] result);

    void onDisconnectMPOS();

    void onInputPinCompleted(byte[] password);

    /** Firmware sent, in percent; 100 at the end. */
    void onUpdateResult(int total, boolean result);

    void onSwipeCompletedWithAll(String KSN, String usr, String pan, String expireDT, byte[] trackData,
                                 byte[] encryptData, byte[] dianTong);

    void onStartPbocReslut(byte[] result, String DF75Result, byte[] cusMac);

    void onSecondPbocDetected(int eventId);

    void onPbocDetected(int eventId);
}
