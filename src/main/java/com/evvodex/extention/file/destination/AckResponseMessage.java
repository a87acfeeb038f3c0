/*
 * An empty subclass of Destination2, adding no fields or methods of its own.
 */
package com.evvodex.extention.file.destination;

public class AckResponseMessage extends Destination2 {

}
