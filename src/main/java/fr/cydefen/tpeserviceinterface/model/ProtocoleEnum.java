/*
 * Terminal protocols with fixed integer ids used in message bundles. getById maps an id back by
 * linear scan, returning null for unmatched ids such as 5.
 */
package fr.cydefen.tpeserviceinterface.model;

import java.io.Serializable;

public enum ProtocoleEnum implements Serializable {
    E(0),
    EPLUS(1),
    PCL(2);

    private int id;

    ProtocoleEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public static ProtocoleEnum getById(int id) {
        for (ProtocoleEnum pe : values()) {
            if (pe.id == id)
                return pe;
        }
        return null;
    }
}
