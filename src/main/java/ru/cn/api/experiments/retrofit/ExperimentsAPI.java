/*
 * Retrofit interface that fetches the experiments list from data.json.
 */
package ru.cn.api.experiments.retrofit;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

import ru.cn.api.experiments.Experiment;

public interface ExperimentsAPI {

    @GET("data.json")
    Call<ExperimentsList> experiments();

    /**
     * Wrapper matching the reply's top-level "experiments" array.
     */
    class ExperimentsList {
        @SerializedName("experiments")
        public List<Experiment> experiments;
    }
}
