// The three OpenAPI calls as a caller makes them; run as the README shows.
import org.apache.iot.flink.IotLinkPlatform;
var client = IotLinkPlatform.link("cn-shanghai", "myAccessId", "myAccessKey");
var domain = "iot-vpc.cn-shanghai.aliyuncs.com";
System.out.println(IotLinkPlatform.batchAddStreamData(client, IotLinkPlatform.getRequest("Iot", "iot", domain, "2021-04-06"), "iot-1", "devices", "[{\"name\":\"lamp\",\"on\":true},{\"name\":\"fan\",\"on\":false}]"));
var page = IotLinkPlatform.listAnalyticsStreamData(client, IotLinkPlatform.getRequest("Iot", "iot", domain, "2021-04-06"), "iot-1", "devices", null, "0", "name,on");
System.out.println(page.getMessage() + " token=" + page.getToken());
System.out.println(IotLinkPlatform.getConsumerGroupId(client, IotLinkPlatform.getRequest("Iot", "iot", domain, "2021-04-06"), "iot-1", "devices", null));
/exit
