/*
 * Holds five byte values and one int flag value as public static fields that are not final, so any
 * code can reassign them.
 */
package com.skt.arm;

public class ArmConstants {
    public static byte byteA = (byte)12;
    public static byte byteB = (byte)4;
    public static byte byteC = (byte)20;
    public static byte byteD = (byte)28;
    public static byte byteE = (byte)30;
    public static int flags = 16418;
}
