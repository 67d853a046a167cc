/*
 * Transport kinds a TpeDevice can use to reach its terminal.
 */
package fr.cydefen.tpeserviceinterface.model;

import java.io.Serializable;

public enum ConnexionType implements Serializable {
    BLUETOOTH, NETWORK, USB
}
