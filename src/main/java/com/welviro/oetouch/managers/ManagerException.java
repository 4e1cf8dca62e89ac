/*
 * Checked exception that carries only a detail message, passed straight to Exception.
 */
package com.welviro.oetouch.managers;

public class ManagerException extends Exception {

    public ManagerException(String detailMessage) {
        super(detailMessage);
    }
}
