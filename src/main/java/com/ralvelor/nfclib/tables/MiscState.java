/*
 * Groups static shared int and char fields with a single lock object.
 */
package com.ralvelor.nfclib.tables;

public final class MiscState {
    public static int seq;
    public static char symbol;
    public static int mode;
    public static char code;
    public static int level;
    public static int depth;
    public static int total;
    public static final Object lock = new Object();
}
