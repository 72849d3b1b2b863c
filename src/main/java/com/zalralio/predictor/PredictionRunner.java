/*
 * Wraps a predictor that is loaded for either binary or numeric output and turns each batch of
 * predictions into a list of values the caller chooses. A constructor builds the predictor from a
 * path or a resource map, picking binary or numeric from the given type. The same stored type
 * later decides, in visit, which visitor case gets each output. The predict overloads call the
 * predictor and pass every output through visit, keeping the order returned.
 */
package com.zalralio.predictor;

import com.zalralio.predictor.api.JavaPredictionApi;
import com.zalralio.predictor.api.PredictionApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PredictionRunner {

    public enum IdFormat {NoId, RowIsId}

    @SuppressWarnings("WeakerAccess")
    public enum PredictionType {Binary, Numeric}

    /**
     * Always set by a constructor, since both enum values have a branch there.
     */
    private JavaPredictionApi<?> predictor;
    @SuppressWarnings("WeakerAccess")
    PredictionType predictionType;


    /**
     * The cast is unchecked and holds only because predictionType is the same value the
     * constructor used to choose between the binary and numeric predictor.
     */
    @SuppressWarnings("unchecked")
    public <A> A visit(PredictionApi.Out<?> out, PredictionVisitor<A> visitor) {
        switch (predictionType) {
            case Binary:
                return visitor.caseBinary((PredictionApi.Out<BinaryPrediction>) out);
            case Numeric:
            // Any value other than Binary is handled as numeric here.
            default:
                return visitor.caseNumeric((PredictionApi.Out<NumericPrediction>) out);
        }
    }

    public PredictionRunner(String path, PredictionType predictionType) {
        this.predictionType = predictionType;
        // A null predictionType throws NullPointerException at this switch, before any predictor
        // is loaded.
        switch (this.predictionType) {
            case Binary:
                this.predictor = JavaPredictionApi.binary(path).get();
                break;
            case Numeric:
                this.predictor = JavaPredictionApi.numeric(path).get();
                break;
        }
    }

    public PredictionRunner(Map<String, String> resources, PredictionType predictionType) {
        this.predictionType = predictionType;
        switch (this.predictionType) {
            case Binary:
                this.predictor = JavaPredictionApi.binary(resources).get();
                break;
            case Numeric:
                this.predictor = JavaPredictionApi.numeric(resources).get();
                break;
        }
    }

    /**
     * NoId goes through predictRaw and RowIsId through predict. Results keep the order the
     * predictor returns them in. A null idFormat throws NullPointerException.
     */
    public <A> List<A> predict(List<List<String>> data, List<String> header, IdFormat idFormat, PredictionVisitor<A> visitor) {
        List<A> results = new ArrayList<>();
        switch (idFormat) {
            case NoId:
                for (PredictionApi.Out<?> p : this.predictor.predictRaw(data, header)) {
                    results.add(visit(p, visitor));
                }
                break;
            case RowIsId:
                for (PredictionApi.Out<?> p : this.predictor.predict(data, header)) {
                    results.add(visit(p, visitor));
                }
                break;
        }
        return results;
    }

    /**
     * Passes idColumn by name to the predictor's three-argument predict, then maps each output
     * through visit in the order it comes back.
     */
    public <A> List<A> predict(List<List<String>> data, List<String> header, String idColumn, PredictionVisitor<A> visitor) {
        List<A> results = new ArrayList<>();
        for (PredictionApi.Out<?> p : this.predictor.predict(data, header, idColumn)) {
            results.add(visit(p, visitor));
        }
        return results;
    }

    /**
     * visit calls exactly one of these methods for each output, chosen by the runner's prediction
     * type.
     */
    @SuppressWarnings("unused")
    public interface PredictionVisitor<A> {
        A caseBinary(PredictionApi.Out<BinaryPrediction> binaryPredictionOut);

        A caseNumeric(PredictionApi.Out<NumericPrediction> numericPredictionOut);
    }
}
