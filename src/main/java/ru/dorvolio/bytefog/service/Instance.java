/*
 * Declares the calls to start an instance, check its state, set its listener and convert URIs.
 */
package ru.dorvolio.bytefog.service;

public interface Instance {

    void cancelAllRequests();

    String convertBytefogMagnetToHlsPlaylistUri(String uri);

    boolean isReady();

    boolean isStarting();

    void setListener(InstanceListener listener);

    void start();
}
