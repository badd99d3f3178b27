/*
 * Checks the two decoding paths of IotDeserializer, which is built through IotDecodingFormat for a
 * given row type. One path splits a byte line on commas into string fields. The other fills each
 * field from a platform row map by column name, converting by the column's type root.
 */
package org.apache.iot.flink.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.connector.source.ScanRuntimeProviderContext;
import org.apache.flink.table.types.DataType;
import org.junit.Test;

public class IotDeserializerTest {

    @Test
    public void deserializesOneCommaSeparatedLineIntoOneRow() throws Exception {
        DataType rowType = DataTypes.ROW(
                DataTypes.FIELD("deviceName", DataTypes.STRING()),
                DataTypes.FIELD("temperature", DataTypes.STRING()));
        IotDeserializer deserializer = (IotDeserializer) new IotDecodingFormat()
                .createRuntimeDecoder(ScanRuntimeProviderContext.INSTANCE, rowType);
        // The line path is used only after open with a null context, while the map path below is
        // called without open.
        deserializer.open(null);

        // "lamp-1,21.5" splits into two fields, and both stay strings because both columns are
        // STRING.
        RowData row = deserializer.deserialize("lamp-1,21.5".getBytes());

        assertEquals(2, row.getArity());
        assertEquals("lamp-1", row.getString(0).toString());
        assertEquals("21.5", row.getString(1).toString());
    }

    @Test
    public void deserializesAPlatformRowByColumnTypeRoot() {
        // STRING NOT NULL and VARCHAR(10) share the VARCHAR type root, so both are read as
        // strings, and INT turns 3 into an int.
        DataType rowType = DataTypes.ROW(
                DataTypes.FIELD("name", DataTypes.STRING().notNull()),
                DataTypes.FIELD("code", DataTypes.VARCHAR(10)),
                DataTypes.FIELD("count", DataTypes.INT()));
        IotDeserializer deserializer = (IotDeserializer) new IotDecodingFormat()
                .createRuntimeDecoder(ScanRuntimeProviderContext.INSTANCE, rowType);

        // The names array says which map key fills each position, so its order must match the row
        // type.
        RowData row = deserializer.deserializeIot(Map.of("name", "lamp", "code", "A1", "count", 3),
                new String[] {"name", "code", "count"});

        assertEquals("lamp", String.valueOf(row.getString(0)));
        assertEquals("A1", String.valueOf(row.getString(1)));
        assertFalse(row.isNullAt(2));
        assertEquals(3, row.getInt(2));
    }
}
