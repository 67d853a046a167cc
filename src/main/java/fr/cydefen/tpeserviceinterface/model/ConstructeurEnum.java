/*
 * Manufacturer values a TpeDevice can carry for its terminal.
 */
package fr.cydefen.tpeserviceinterface.model;

import java.io.Serializable;

public enum ConstructeurEnum implements Serializable {
    INGENICO, INCONNU
}
