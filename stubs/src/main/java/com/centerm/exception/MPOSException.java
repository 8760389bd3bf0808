/* Stand-in for the terminal SDK (see stubs/ in the README): the error of a refused or failed call. */
package com.centerm.exception;

public class MPOSException extends Exception {

    public MPOSException(String message) {
        super(message);
    }
}
