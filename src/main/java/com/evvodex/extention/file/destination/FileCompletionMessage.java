package com.evvodex.extention.file.destination;

/**
 * Sent by the topic sender once enough receivers acked the header; name and id identify the file.
 */
public class FileCompletionMessage extends Destination2 {

}
