/*
 * Empty throwable with no fields; it extends Throwable directly, so a catch of Exception will not
 * catch it.
 */
package fr.fendato.android.tpe.exceptions;

public class UsbDevicePermissionException extends Throwable{
}
