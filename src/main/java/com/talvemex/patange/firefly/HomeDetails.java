/*
 * Serializable record that carries one home's name, set by the constructor and read through
 * getHomeName; the fixed serialVersionUID keeps previously stored home lists readable.
 */
package com.talvemex.patange.firefly;

import java.io.Serializable;

/**
 * Serializable home record, stored as a list in the file ListOfHomes. Each home's devices are
 * stored in a file named after the home plus "devices".
 */
public class HomeDetails implements Serializable {

    private static final long serialVersionUID = 5829143375720118512L;

    public String homeName = "Home Name";

    public HomeDetails(String homeName) {
        this.homeName = homeName;
    }

    public String getHomeName() {
        return homeName;
    }
}
