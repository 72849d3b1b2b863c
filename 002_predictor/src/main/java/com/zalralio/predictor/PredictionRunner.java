package com.zalralio.predictor;

import com.zalralio.predictor.api.JavaPredictionApi;
import com.zalralio.predictor.api.PredictionApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience class to bundle together a model ready to be run in batch mode with a class
 * to hold your output format.
 *
 * To create a new prediction runner:
 *
 * 1. Define a visitor class that converts a numeric prediction instance (or binary prediction)
 *    into the type you want(e.g. directly to a string for serializing).
 * 2. Construct the runner with the model location and the prediction type.
 * 3. Call {@code predict} with your test data and the visitor, and get a list
 *    of your visitor's output class.
 */
public class PredictionRunner {

    public enum IdFormat {
        NoId,
        RowIsId
    }

    public enum PredictionType {
        Binary,
        Numeric
    }

    public interface PredictionVisitor<A> {

        A caseBinary(PredictionApi.Out<BinaryPrediction> out);
        A caseNumeric(PredictionApi.Out<NumericPrediction> out);
    }

    private JavaPredictionApi<?> predictor;
    PredictionType predictionType;

    /**
     * The unchecked casts are correct only while predictionType matches the kind of predictor the
     * constructor built. The field is package-visible, so reassigning it after construction would
     * give the visitor outputs of the wrong type.
     */
    @SuppressWarnings("unchecked")
    public <A> A visit(PredictionApi.Out<?> out, PredictionVisitor<A> visitor) {
        switch (predictionType) {
            case Binary:
                return visitor.caseBinary((PredictionApi.Out<BinaryPrediction>)out);
            // Numeric is also the fallback for any other value.
            case Numeric:
            default:
                return visitor.caseNumeric((PredictionApi.Out<NumericPrediction>)out);
        }
    }

    public PredictionRunner(String autogenDirectory, PredictionType predictionType){
        this.predictionType = predictionType;
        // A null prediction type throws NullPointerException here, because switching on a null
        // enum does.
        switch (this.predictionType) {
            case Binary:
                this.predictor = JavaPredictionApi.binary(autogenDirectory).get();
                break;
            case Numeric:
                this.predictor = JavaPredictionApi.numeric(autogenDirectory).get();
                break;
        }
    }

    public <A> List<A> predict(List<List<String>> x, List<String> headers, IdFormat idFormat, PredictionVisitor<A> visitor){
        List<A> list = new ArrayList<A>();
        // NoId goes through predictRaw and RowIsId through predict. Results keep the predictor's
        // order. A null idFormat throws NullPointerException.
        switch (idFormat) {
            case NoId:
                for (PredictionApi.Out<?> out : predictor.predictRaw(x, headers)) {
                    list.add(visit(out, visitor));
                }
                break;
            case RowIsId:
                for (PredictionApi.Out<?> out : predictor.predict(x, headers)) {
                    list.add(visit(out, visitor));
                }
                break;
        }
        return list;
    }

    /**
     * Like the IdFormat overload, but colIdName is passed through to the predictor.
     */
    public <A> List<A> predict(List<List<String>> x, List<String> headers, String colIdName, PredictionVisitor<A> visitor){
        List<A> list = new ArrayList<A>();
        for (PredictionApi.Out<?> out : predictor.predict(x, headers, colIdName)) {
            list.add(visit(out, visitor));
        }
        return list;
    }
}
