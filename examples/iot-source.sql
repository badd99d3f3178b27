CREATE TABLE devices (
    name STRING,
    reading BIGINT,
    temperature DOUBLE,
    online BOOLEAN,
    body STRING
) WITH (
    'connector' = 'iot-source',
    'regionId' = 'cn-shanghai',
    'accessId' = 'myAccessId',
    'accessKey' = 'myAccessKey',
    'tableName' = 'devices',
    'iotInstanceId' = 'iot-1',
    'uid' = 'my-uid',
    'connectionCount' = '2'
);

SELECT * FROM devices;
