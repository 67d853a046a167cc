/*
 * Immutable, serializable description of one payment terminal: id, connection type, manufacturer,
 * name and protocol, all fixed by the constructor. Instances travel inside Bundles as Serializable
 * extras, both in TpeReceiver broadcasts and in TpeWrapper store messages.
 */
package fr.cydefen.tpeserviceinterface.model;

import java.io.Serializable;

public class TpeDevice implements Serializable {

    private final String id;
    private final ConnexionType type;
    private final ConstructeurEnum constructeur;
    private final String name;
    private final ProtocoleEnum protocol;

    public ProtocoleEnum getProtocol() {
        return protocol;
    }

    public TpeDevice(String id, ConnexionType type, ConstructeurEnum constructeur, String name, ProtocoleEnum protocol) {
        this.id = id;
        this.type = type;
        this.constructeur = constructeur;
        this.name = name;
        this.protocol = protocol;
    }

    public ConnexionType getConnexionType() {
        return type;
    }

    public ConstructeurEnum getConstruteur() {
        return constructeur;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // The first separator has no spaces. For example, EPLUS, INCONNU, NETWORK and "caisse1"
        // give "EPLUS-INCONNU - NETWORK - caisse1".
        return protocol + "-" + constructeur + " - " + type + " - " + name;
    }
}
