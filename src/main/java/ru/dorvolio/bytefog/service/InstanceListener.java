package ru.dorvolio.bytefog.service;

public interface InstanceListener {

    /**
     * @return true to restart the service
     */
    boolean onBytefogServiceDown();

    void onBytefogServiceReady();

    void onStreamError(int errorCode);
}
