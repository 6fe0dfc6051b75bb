/*
 * Fetches experiment definitions from a remote service and keeps those this device is eligible
 * for, keyed by name. The query methods only see what initialize has stored, so they report
 * nothing until it has run. initialize uses a blocking execute() call, so it belongs off the main
 * thread.
 */
package ru.cn.api.experiments;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.cn.api.experiments.retrofit.ExperimentsAPI;

public final class ExperimentsManager {
    /**
     * Filled only by initialize and never cleared: a repeated call adds or replaces entries but
     * removes none, and a later experiment with the same name replaces an earlier one.
     */
    private static Map<String,Experiment> eligibleExperiments = new HashMap<>();

    public static boolean eligibleForExperiment(String name){
        return eligibleExperiments.containsKey(name);
    }

    public static List<String> extras(String experimentName){
        final Experiment experiment = eligibleExperiments.get(experimentName);
        // Gives an empty list, never null, when the experiment is inactive or has no extras.
        return (experiment == null || experiment.extras == null) ? Collections.<String>emptyList() : experiment.extras;
    }

    public static void initialize(Context context){
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://firmware.example/peerstv/experiments/1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        final ExperimentsAPI api = retrofit.create(ExperimentsAPI.class);
        List<Experiment> experiments = null;
        try {
            final Response<ExperimentsAPI.ExperimentsList> response = api.experiments().execute();
            if(response.isSuccessful()){
                experiments = response.body().experiments;
            }
        } catch (IOException ignored) {}

        if(experiments != null){
            for(Experiment experiment : experiments){
                if(experiment.isEligible(context)){
                    eligibleExperiments.put(experiment.name, experiment);
                }
            }

            Log.i("Experiments", "Found experiments: " + (eligibleExperiments.size() == 0 ? "none" : eligibleExperiments.keySet()));
        }
    }
}
