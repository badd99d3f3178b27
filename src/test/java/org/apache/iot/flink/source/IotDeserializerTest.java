package org.apache.iot.flink.source;

import static org.junit.Assert.assertEquals;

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
        deserializer.open(null);

        RowData row = deserializer.deserialize("lamp-1,21.5".getBytes());

        assertEquals(2, row.getArity());
        assertEquals("lamp-1", row.getString(0).toString());
        assertEquals("21.5", row.getString(1).toString());
    }
}
