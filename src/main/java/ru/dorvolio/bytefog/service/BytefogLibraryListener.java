/*
 * Package-private, so only classes in this package can implement it.
 */
package ru.dorvolio.bytefog.service;

interface BytefogLibraryListener {

    void onUpdateResult(UpdateInfo updateInfo);

    void hlsErrorCallback(int errorCode);
}
