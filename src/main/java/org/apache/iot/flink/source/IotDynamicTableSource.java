/*
 * A scan table source that keeps connection settings and, when the planner asks for a runtime
 * provider, builds an IotSourceFunction from them. The decoding format yields the row decoder,
 * which must be an IotDeserializer because the function calls its map-based method. The source
 * reports an unbounded stream whose changelog mode comes from the decoding format.
 */
package org.apache.iot.flink.source;

import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.format.DecodingFormat;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.connector.source.SourceFunctionProvider;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;

public class IotDynamicTableSource implements ScanTableSource {

    private final String accessKey;
    private final String accessId;
    private final String iotInstanceId;
    private final String regionId;
    private final String consumerGroupId;
    private final String clientId;
    private final String uid;
    /**
     * Column names in table order, later used as keys into each received JSON object.
     */
    private final String[] fieldNames;
    private final String tableName;
    /**
     * How many AMQP connections the source function opens in each cycle.
     */
    private final Integer connectionCount;
    private final DecodingFormat<DeserializationSchema<RowData>> decodingFormat;
    private final DataType producedDataType;

    public IotDynamicTableSource(
            String regionId,
            String accessId,
            String accessKey,
            String tableName,
            String iotInstanceId,
            String consumerGroupId,
            String clientId,
            String uid,
            Integer connectionCount,
            String[] fieldNames,
            DecodingFormat<DeserializationSchema<RowData>> decodingFormat,
            DataType producedDataType) {

        this.regionId = regionId;
        this.accessId = accessId;
        this.accessKey = accessKey;
        this.tableName = tableName;
        this.iotInstanceId = iotInstanceId;
        this.consumerGroupId = consumerGroupId;
        this.clientId = clientId;
        this.uid = uid;
        this.connectionCount = connectionCount;
        this.fieldNames = fieldNames;
        this.decodingFormat = decodingFormat;
        this.producedDataType = producedDataType;
    }

    @Override
    public ChangelogMode getChangelogMode() {
        // Whatever modes the format declares are passed through unchanged.
        return decodingFormat.getChangelogMode();
    }

    @Override
    public ScanRuntimeProvider getScanRuntimeProvider(ScanContext runtimeProviderContext) {
        // The cast requires the format's decoder to be an IotDeserializer; any other
        // DeserializationSchema fails here with ClassCastException.
        final IotDeserializer runtimeDecoder =
                (IotDeserializer)
                        decodingFormat.createRuntimeDecoder(
                                runtimeProviderContext, producedDataType);

        // Every setting is forwarded; the function looks up the consumer group itself when
        // consumerGroupId is null.
        SourceFunction<RowData> iotSourcefunction =
                new IotSourceFunction(
                        regionId,
                        accessId,
                        accessKey,
                        tableName,
                        iotInstanceId,
                        consumerGroupId,
                        clientId,
                        uid,
                        connectionCount,
                        fieldNames,
                        runtimeDecoder
                );
        // unbounded source
        return SourceFunctionProvider.of(iotSourcefunction, false);
    }

    @Override
    public DynamicTableSource copy() {
        // The copy passes the same references, so the fieldNames array, format and data type are
        // shared with this instance rather than duplicated.
        return new IotDynamicTableSource(
                regionId,
                accessId,
                accessKey,
                tableName,
                iotInstanceId,
                consumerGroupId,
                clientId,
                uid,
                connectionCount,
                fieldNames,
                decodingFormat,
                producedDataType);
    }

    @Override
    public String asSummaryString() {
        // Short label used when the planner describes this source.
        return "Iot Table Source";
    }

}
