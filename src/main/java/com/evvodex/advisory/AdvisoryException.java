/*
 * Checked exception carrying only a message, thrown by the advisory client helpers when a topic
 * cannot be obtained or released.
 */
package com.evvodex.advisory;

public class AdvisoryException extends Exception {
    public AdvisoryException(String message){
        super(message);
    }
}
