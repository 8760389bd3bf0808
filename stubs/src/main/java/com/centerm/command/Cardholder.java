/*
 * Stand-in (see stubs/ in the README): the cardholder at the terminal. Tries and tests call it; the
 * app never does. The terminal keeps what is swiped, inserted or keyed until reset.
 */
package com.centerm.command;

public class Cardholder {
    static String track2;
    static String pan;
    static String balance;
    static String pin;

    /** Swipes a magnetic card; track 2 in hex digits, D as the separator. */
    public static void swipeCard(String track2) {
        synchronized (Command.LOCK) {
            Cardholder.track2 = track2;
            Command.LOCK.notifyAll();
        }
    }

    /** Inserts an IC card with its PAN and its e-cash balance (12 digits). */
    public static void insertCard(String pan, String balance) {
        synchronized (Command.LOCK) {
            Cardholder.pan = pan;
            Cardholder.balance = balance;
            Command.LOCK.notifyAll();
        }
    }

    public static void keyPin(String pin) {
        synchronized (Command.LOCK) {
            Cardholder.pin = pin;
            Command.LOCK.notifyAll();
        }
    }
}
