// Plain stand-in for the Bytefog P2P service: its engine is native code that can't be had here.
// It answers IService but turns no magnet into a stream, so the player reports its own error.
package ru.dorvolio.bytefog.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BytefogService extends Service {

    private final IService.Stub binder = new IService.Stub() {
        @Override
        public void setListener(IServiceListener serviceListener) {
            // No engine, so there are no stream errors or updates to report.
        }

        @Override
        public String convertBytefogMagnetToHlsPlaylistUri(String magnetUri) {
            return null;
        }

        @Override
        public void cancelAllRequests() {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
