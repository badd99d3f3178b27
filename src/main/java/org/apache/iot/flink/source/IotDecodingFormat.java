/*
 * Gives Flink's table runtime its decoder. createRuntimeDecoder builds an IotDeserializer from
 * three things: the column types of the produced row, a converter to RowData and the row's type
 * information. getChangelogMode declares every decoded row an insert.
 */
package org.apache.iot.flink.source;

import java.util.List;

import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.format.DecodingFormat;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;

/**
 * Insert-only format whose decoder is an IotDeserializer for the produced row type.
 */
public class IotDecodingFormat implements DecodingFormat<DeserializationSchema<RowData>> {

    @Override
    public DeserializationSchema<RowData> createRuntimeDecoder(DynamicTableSource.Context context, DataType producedDataType) {
        final TypeInformation<RowData> producedTypeInfo = context.createTypeInformation(producedDataType);
        final DynamicTableSource.DataStructureConverter converter = context.createDataStructureConverter(producedDataType);
        // The children of the produced row type are its column types, in column order.
        final List<LogicalType> parsingTypes = producedDataType.getLogicalType().getChildren();
        return new IotDeserializer(parsingTypes, converter, producedTypeInfo);
    }

    @Override
    public ChangelogMode getChangelogMode() {
        // Decoded rows are never updates or deletes, so downstream operators see an append-only
        // stream.
        return ChangelogMode.insertOnly();
    }
}
