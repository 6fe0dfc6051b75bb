/*
 * Holds the client's uid, which stays null until setUid is called.
 */
package ru.dorvolio.bytefog.service;

public class BytefogConfig {

    private String uid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
