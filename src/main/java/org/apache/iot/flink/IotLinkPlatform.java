/*
 * Calls the Alibaba Cloud IoT API through the aliyun SDK's generic CommonRequest and parses the
 * JSON replies with fastjson. Callers build a client with link and a POST request skeleton with
 * getRequest, then pass both to one of three action methods. Each action method writes its action
 * name and body parameters into the request it is given, sends it and unpacks the reply. Because
 * the request is changed in place, a reused request still carries body parameters set by earlier
 * calls. Client errors come back as null or as an empty map, not as exceptions.
 */
package org.apache.iot.flink;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.iot.flink.domain.StreamDataDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IotLinkPlatform {
    /**
     * The logger is looked up by the fixed name "test", not by this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger("test");
    /**
     * Starts at zero and is not read or changed by any method.
     */
    private static Integer RETRY_TIME = 0;

    /**
     * Package-private, and every method is static, so callers need no instance.
     */
    IotLinkPlatform() {
    }

    /**
     * Each call builds a new client for one region and one access-key pair.
     */
    public static DefaultAcsClient link(String regionId, String AccessId, String AccessKey) {
        final DefaultProfile profile = DefaultProfile.getProfile(regionId, AccessId, AccessKey);
        DefaultAcsClient client = new DefaultAcsClient(profile);

        return client;
    }

    /**
     * Init from the basic request. Build the basic json Request filed.
     * */
    public static CommonRequest getRequest(String sysProduct, String locationProduct, String sysDomain, String sysVersion) {
        CommonRequest request = new CommonRequest();
        request.setSysProduct(sysProduct);
        request.setSysLocationProduct(locationProduct);
        request.setSysMethod(MethodType.POST);
        request.setSysDomain(sysDomain);
        request.setSysVersion(sysVersion);
        return request;
    }

    /**
     * Acquire the Row type data from the AP table.
     * */
    public static StreamDataDTO listAnalyticsStreamData(DefaultAcsClient client,
                                                        CommonRequest request,
                                                        String iotInstanceId,
                                                        String tableName,
                                                        String token,
                                                        String timestamp,
                                                        String fieldNames){
        // The token and TimeMs values are sent as given, and the reply supplies the token for the
        // next call.
        request.setSysAction("ListAnalyticsStreamData");
        request.putBodyParameter("IotInstanceId", iotInstanceId);
        request.putBodyParameter("TableName", tableName);
        request.putBodyParameter("Token", token);
        request.putBodyParameter("TimeMs", timestamp);
        request.putBodyParameter("FieldNames", fieldNames);

        StreamDataDTO streamDataDTO = new StreamDataDTO();
        try {
            CommonResponse response = client.getCommonResponse(request);
            // The reply's Data field is turned back into text and parsed again as an object, so a
            // reply without Data or ResultJson throws NullPointerException, which this catch does
            // not handle.
            Map<String, Object> resultData = JSON.parseObject(JSON.parseObject(response.getData()).get("Data").toString());
            // An empty page is found by comparing the text with "[]". For example, "[]" gives an
            // empty list and a null token, while "[{...}]" gives a one-row list and the token from
            // the reply.
            if(resultData.get("ResultJson").toString().equals("[]")){
                streamDataDTO.setMessage(new ArrayList<>());
                streamDataDTO.setToken(null);
            }else {
                streamDataDTO.setMessage((List) JSONArray.parse(resultData.get("ResultJson").toString()));
                streamDataDTO.setToken(resultData.get("Token").toString());
            }
        }
        catch (ClientException e) {
            // Null on a client error, so callers do not read a failure as the last page.
            LOG.info("listAnalyticsStreamData failed" + e.getMessage());
            return null;
        }
        return streamDataDTO;
    }

    public static Map<String,Object> batchAddStreamData(DefaultAcsClient client,
                                             CommonRequest request,
                                             String iotInstanceId,
                                             String tableName,
                                             String data){
        request.setSysAction("BatchAddStreamData");
        request.putBodyParameter("IotInstanceId", iotInstanceId);
        request.putBodyParameter("TableName", tableName);
        request.putBodyParameter("StreamData", data);

        // This starts as an empty map, so a client error not matched below returns this empty map
        // instead of null.
        Map<String, Object> result = new HashMap<>();
        try {
            CommonResponse response = client.getCommonResponse(request);
            result = JSON.parseObject(response.getData());
        }
        catch (ClientException e) {
            e.printStackTrace();
            // Only the text after the first colon is compared; a message without one is another
            // client error.
            List<String> messageList = Arrays.asList(String.valueOf(e.getMessage()).split(":"));
            // For example, the message "Code : Server unreachable" splits into "Code " and "
            // Server unreachable", and the trimmed second part matches, so the method returns
            // null.
            if(messageList.size() > 1 && (messageList.get(1).trim().equals("Server unreachable") ||
                    messageList.get(1).trim().equals("iot.dap.requestHighFrequentError"))){
                return null;
            }
        }
        return result;
    }

    public static String getConsumerGroupId(DefaultAcsClient client,
                                            CommonRequest request,
                                            String iotInstanceId,
                                            String tableName,
                                            String jobId){
        // Only the instance ID and table name are sent.
        request.setSysAction("GetStreamSourceId");
        request.putBodyParameter("IotInstanceId", iotInstanceId);
        request.putBodyParameter("TableName", tableName);
        try {
            CommonResponse response = client.getCommonResponse(request);
            Map<String, Object> result = JSON.parseObject(response.getData());
            // The reply's Data field is returned as text, and a reply without it throws
            // NullPointerException.
            return result.get("Data").toString();
        }
        catch (ClientException e) {
            e.printStackTrace();
            return null;
        }
    }
}
