/*
 * Turns incoming data into Flink internal rows whose arity is the number of parsing types.
 * deserialize splits a raw byte payload on commas, while deserializeIot builds a row from a
 * column-to-value map and casts each value by its declared logical type. Both fill a Row of kind
 * INSERT and pass it through the shared DataStructureConverter, which open must prepare first. The
 * stream never signals an end.
 */
package org.apache.iot.flink.source;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.table.connector.RuntimeConverter;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeFamily;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IotDeserializer implements DeserializationSchema<RowData> {

    private static final Logger LOG = LoggerFactory.getLogger("test");
    /**
     * One entry per output column, in column order; its size fixes the row arity, and the
     * fieldNames given to deserializeIot must line up with it.
     */
    private final List<LogicalType> parsingTypes;

    private final DynamicTableSource.DataStructureConverter converter;
    private final TypeInformation<RowData> producedTypeInfo;

    public IotDeserializer(
            List<LogicalType> parsingTypes,
            DynamicTableSource.DataStructureConverter converter,
            TypeInformation<RowData> producedTypeInfo) {
        this.parsingTypes = parsingTypes;
        this.converter = converter;
        this.producedTypeInfo = producedTypeInfo;
    }

    @Override
    public void open(InitializationContext context) throws Exception {
        // The converter needs this runtime context, built on this class's loader, before
        // toInternal can be used.
        converter.open(RuntimeConverter.Context.create(IotDeserializer.class.getClassLoader()));
    }

    @Override
    public RowData deserialize(byte[] message) throws IOException {
        // parse the comma-separated columns
        final String[] columnAndValues = new String(message).split(",");

        // convert to internal data structure
        Row row = new Row(RowKind.INSERT, parsingTypes.size());
        for (int i = 0; i < parsingTypes.size(); i++) {
            // Values stay strings here. The payload needs at least as many comma parts as there
            // are parsing types, or the index throws; extra parts are ignored, so "a,b,c" with two
            // types gives a and b.
            row.setField(i, columnAndValues[i]);
        }
        return (RowData) converter.toInternal(row);
    }

    /**
     * @param mes column-value map data
     * @param fieldNames column names
     * @return RowData
     */
    public RowData deserializeIot(Map<String, Object> mes, String[] fieldNames) {
        // convert to internal data structure
        Row row = new Row(RowKind.INSERT, parsingTypes.size());

        for (int i = 0; i < parsingTypes.size(); i++) {
            // Matches on the type's root (family for strings), so "STRING NOT NULL" or
            // "VARCHAR(10)" is a string.
            if (parsingTypes.get(i).is(LogicalTypeFamily.CHARACTER_STRING)) {
                // Each value is turned into text with toString and then parsed, so a JSON number
                // 12 becomes "12" and then 12; a null value for a name makes toString throw.
                row.setField(i, mes.get(fieldNames[i]).toString());
            } else if (parsingTypes.get(i).is(LogicalTypeRoot.BOOLEAN)) {
                // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" give false
                // rather than failing.
                row.setField(i, Boolean.valueOf(mes.get(fieldNames[i]).toString()));
            } else if (parsingTypes.get(i).is(LogicalTypeRoot.INTEGER)) {
                row.setField(i, Integer.valueOf(mes.get(fieldNames[i]).toString()));
            } else if (parsingTypes.get(i).is(LogicalTypeRoot.BIGINT)) {
                row.setField(i, Long.valueOf(mes.get(fieldNames[i]).toString()));
            } else if (parsingTypes.get(i).is(LogicalTypeRoot.DOUBLE)) {
                row.setField(i, Double.valueOf(mes.get(fieldNames[i]).toString()));
            } else {
                // Types outside these five are logged, and their field is left null in the row.
                LOG.error("No such type -- " + parsingTypes.get(i).toString());
            }
        }
        return (RowData) converter.toInternal(row);
    }

    @Override
    public boolean isEndOfStream(RowData nextElement) {
        return false;
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        return producedTypeInfo;
    }

}
