// Adds two rows to the platform's table "devices" through IotLinkPlatform; run as the README shows.
import org.apache.iot.flink.IotLinkPlatform;
var client = IotLinkPlatform.link("cn-shanghai", "myAccessId", "myAccessKey");
var request = IotLinkPlatform.getRequest("Iot", "iot", "iot-vpc.cn-shanghai.aliyuncs.com", "2021-04-06");
System.out.println(IotLinkPlatform.batchAddStreamData(client, request, "iot-1", "devices",
    "[{\"name\":\"lamp\",\"reading\":7,\"temperature\":21.5,\"online\":true,\"body\":\"aGVsbG8=\"}," +
    "{\"name\":\"fan\",\"reading\":8,\"temperature\":19.0,\"online\":false,\"body\":\"d29ybGQ=\"}]"));
/exit
