/*
 * Sleeps the calling thread for the given milliseconds, swallowing any interruption or other
 * exception.
 */
package fr.fendato.android.tpe.utils;

public class Utils {

    public static void sleep(final int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            /* no big deal */
        }
    }

}
