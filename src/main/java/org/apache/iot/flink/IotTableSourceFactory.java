/*
 * Lets Flink SQL create an IoT table source for tables declared with the identifier iot-source.
 * Flink calls createDynamicTableSource with the table's options and schema. The helper checks
 * those options against requiredOptions and optionalOptions, and the method then reads each
 * option. It takes the field names and the physical row type from the catalog schema and passes
 * all of it, with a new IotDecodingFormat, to IotDynamicTableSource. An option declared without a
 * default is null when it is not set, unless the option is required.
 */
package org.apache.iot.flink;

import java.util.HashSet;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.types.DataType;
import org.apache.iot.flink.source.IotDecodingFormat;
import org.apache.iot.flink.source.IotDynamicTableSource;

public class IotTableSourceFactory implements DynamicTableSourceFactory {
    public final static ConfigOption<String> REGION_ID
            = ConfigOptions.key("regionId")
            .stringType()
            .noDefaultValue();

    public final static ConfigOption<String> ACCESS_ID
            = ConfigOptions.key("accessId")
            .stringType()
            .noDefaultValue();

    public final static ConfigOption<String> ACCESS_KEY
            = ConfigOptions.key("accessKey")
            .stringType()
            .noDefaultValue();

    public final static ConfigOption<String> TABLE_NAME
            = ConfigOptions.key("tableName")
            .stringType()
            .noDefaultValue();

    public final static ConfigOption<String> IOT_INSTANCE_ID
            = ConfigOptions.key("iotInstanceId")
            .stringType()
            .noDefaultValue();

    /**
     * This option is optional and has no default, so it is null when the table does not set it.
     */
    public final static ConfigOption<String> CONSUMER_GROUP_ID
            = ConfigOptions.key("consumerGroupId")
            .stringType()
            .noDefaultValue();

    /**
     * When the table does not set clientId, it is the string "default".
     */
    public final static ConfigOption<String> CLIENT_ID
            = ConfigOptions.key("clientId")
            .stringType()
            .defaultValue("default");

    public final static ConfigOption<String> UID
            = ConfigOptions.key("uid")
            .stringType()
            .noDefaultValue();

    /**
     * When the table does not set connectionCount, it is 4.
     */
    public final static ConfigOption<Integer> CONNECTION_COUNT
            = ConfigOptions.key("connectionCount")
            .intType()
            .defaultValue(4);

    @Override
    public DynamicTableSource createDynamicTableSource(DynamicTableFactory.Context context) {
        final FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        // This must run before the options are read: it rejects a table that lacks a required
        // option or uses a key not declared in either option set.
        helper.validate();

        final ReadableConfig options = helper.getOptions();
        final String regionId = options.get(REGION_ID);
        final String accessId = options.get(ACCESS_ID);
        final String accessKey = options.get(ACCESS_KEY);
        final String tableName = options.get(TABLE_NAME);
        final String iotInstanceId = options.get(IOT_INSTANCE_ID);
        final String clientId = options.get(CLIENT_ID);
        final String uid = options.get(UID);
        final Integer connectionCount = options.get(CONNECTION_COUNT);
        final String consumerGroupId = options.get(CONSUMER_GROUP_ID);

        // The field names and the produced data type come from the same schema, so their column
        // order matches.
        final TableSchema schema = context.getCatalogTable().getSchema();
        final String[] fieldNames = schema.getFieldNames();

        final DataType produceDataType = context.getCatalogTable().getSchema().toPhysicalRowDataType();

        // The argument order differs from the order the options are read in: consumerGroupId comes
        // before clientId here, so swapping them would pass the wrong values.
        return new IotDynamicTableSource(regionId, accessId, accessKey, tableName, iotInstanceId, consumerGroupId ,clientId, uid, connectionCount, fieldNames, new IotDecodingFormat(), produceDataType);
    }

    @Override
    public String factoryIdentifier() {
        // Tables select this factory by giving this value as their connector.
        return "iot-source";
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        // Six keys are required. The consumer group ID, client ID and connection count are left to
        // optionalOptions.
        final Set<ConfigOption<?>> options = new HashSet<>();
        options.add(REGION_ID);
        options.add(ACCESS_ID);
        options.add(ACCESS_KEY);
        options.add(TABLE_NAME);
        options.add(IOT_INSTANCE_ID);
        options.add(UID);
        return options;
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        final Set<ConfigOption<?>> options = new HashSet<>();
        options.add(CONNECTION_COUNT);
        options.add(CLIENT_ID);
        options.add(CONSUMER_GROUP_ID);
        return options;
    }
}
