package org.apache.iot.flink.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.TableResult;

/**
 * Stand-in for the Flink SQL client that hosts this project's table source: runs the statements of
 * a SQL file (separated by ';') in a local Flink and prints the rows of the last one as they come.
 */
public class FlinkSqlHost {

    public static void main(String[] args) throws Exception {
        TableEnvironment tableEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        TableResult result = null;
        for (String statement : new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8).split(";")) {
            if (!statement.isBlank()) {
                result = tableEnv.executeSql(statement);
            }
        }
        result.print();
    }
}
