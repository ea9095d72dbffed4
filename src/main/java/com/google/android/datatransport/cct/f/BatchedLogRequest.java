/*
 * AutoValue value class that holds a list of log requests, plus a factory for the JSON encoder
 * that writes it out.
 */
package com.google.android.datatransport.cct.f;

import com.google.android.datatransport.cct.internal.AutoBatchedLogRequestEncoder;
import com.google.android.datatransport.cct.internal.LogRequest;
import com.google.auto.value.AutoValue;
import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.util.List;

@AutoValue
public abstract class BatchedLogRequest {

    public abstract List<LogRequest> getLogRequests();

    /**
     * Factory for the AutoValue implementation holding the given request list.
     */
    public static BatchedLogRequest create(List<LogRequest> requests) {
        return new AutoValue_BatchedLogRequest(requests);
    }

    public static DataEncoder createDataEncoder() {
        // The encoder takes its setup from the generated encoder config and skips null values, so
        // absent fields are left out of the JSON.
        return new JsonDataEncoderBuilder().configureWith(AutoBatchedLogRequestEncoder.CONFIG).ignoreNullValues(true).build();
    }
}
