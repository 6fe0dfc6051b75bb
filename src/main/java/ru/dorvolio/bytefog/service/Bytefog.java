/*
 * Holds one process-wide ServiceProxy and hands it out as Instance; instance() throws until
 * initialize has run.
 */
package ru.dorvolio.bytefog.service;

import android.content.Context;

public class Bytefog {

    private static ServiceProxy serviceProxy;

    public static void initialize(Context context, BytefogConfig bytefogConfig) {
        // Later calls are ignored, even with another context or config.
        if (serviceProxy == null) {
            serviceProxy = new ServiceProxy(context, bytefogConfig);
        }
    }

    public static Instance instance() {
        if (serviceProxy == null) {
            throw new NullPointerException("Bytefog is not initialized. Call Bytefog.initialize(...) first.");
        }
        return serviceProxy;
    }

}
