/*
 * Shared logging switch, currently off, and the log tag.
 */
package net.valnoria.mobilecabinet;

public class Logging {

    public static final boolean LOG = false;

    public static final String TAG = "MOB_CAB";
}
