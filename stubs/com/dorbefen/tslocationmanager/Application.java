/*
 * Stand-in for the class that decodes the strings this library hides from a reader. It decodes nothing:
 * every hidden string reads as it is written here, so each one reads "" at run time.
 */
package com.dorbefen.tslocationmanager;

public class Application {
    public static String decodeString(String encoded) {
        return encoded;
    }

    public static String dh(String encoded) {
        return decodeString(encoded);
    }
}
