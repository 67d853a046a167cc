/*
 * Declares a connection interface that has no members.
 */
package fr.fendato.android.tpe.connection;

public interface IConnection {
}
