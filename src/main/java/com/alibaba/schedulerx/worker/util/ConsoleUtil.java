/*
 * Resolves where the scheduling console lives and calls it over HTTP through Unirest. The address
 * server's domain and port are looked up from worker config, JVM system properties and environment
 * variables, and the results are written back into the shared worker config.
 * getDomainFromHttpServer uses them to download a console list and pick one entry. The other two
 * calls build GET URLs from the separate "domainName" config value and decode a JSONResult body.
 */
package com.alibaba.schedulerx.worker.util;

import com.alibaba.schedulerx.common.domain.JSONResult;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.google.common.collect.Lists;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ConsoleUtil {

    private static final Logger LOGGER = LogFactory.getLogger(ConsoleUtil.class);
    private static final String APP_GROUP_URL = "/worker/v1/appgroup/getId";
    private static final String AUTHENTICATE_URL  = "/worker/v1/appgroup/authenticate";

    /**
     * Returns 0 when "domainName" is blank, when the call throws, when the response or parsed
     * result is null, or when the data is not a numeric string. For example, data "123" gives 123
     * and "abc" gives 0.
     */
    public static long getAppGroupId(String groupId, String namespace, String namespaceSource) {
        long appGroupId = 0L;
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("groupId", groupId);

        String domain = ConfigUtil.getWorkerConfig().getString("domainName");
        if (StringUtils.isNotBlank(domain)) {
            String url;
            // namespaceSource is appended only when namespace is non-null, so a source passed with
            // a null namespace is dropped.
            if (null != namespace) {
                url = "http://" + domain + APP_GROUP_URL + "?groupId=" + groupId + "&namespace=" + namespace;
                if (StringUtils.isNotBlank(namespaceSource)) {
                    url += "&namespaceSource=" + namespaceSource;
                }
            } else {
                url = "http://" + domain + APP_GROUP_URL + "?groupId=" + groupId;
            }
            try {
                HttpResponse<JsonNode> jsonResponse = Unirest.get(url).asJson();
                if(null != jsonResponse){
                    JSONResult jsonResult = JsonUtil.fromJson(jsonResponse.getBody().toString(), JSONResult.class);
                    if (null != jsonResult) {
                        // The data is cast to String inside the try. A non-string payload throws,
                        // is caught below, and leaves the result at 0.
                        appGroupId = NumberUtils.toLong((String) jsonResult.getData(), 0);
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("getAppGroupId error, url={}", url, e);
            }
        }
        return appGroupId;
    }

    /**
     * 优先级：
     * 1. JVM参数，-Daddress.server.port=8080
     * 2. 通过config.getString("address.server.port")
     * 3. 环境变量, address_server_port=8080
     */
    private static String getAddressServerPort() {
        // Lookup order is JVM property, then worker config, then the environment variable whose
        // name has dots replaced by underscores (address_server_port).
        String addressPort = System.getProperty("address.server.port");
        if(StringUtils.isBlank(addressPort)) {
            addressPort = (String) ConfigUtil.getWorkerConfig().getProperty("address.server.port");
        }
        if(StringUtils.isBlank(addressPort)) {
            String envName = "address.server.port".replace(".", "_");
            addressPort = System.getenv(envName);
        }

        // Values that are missing, non-numeric or not positive fall back to 8080. For example,
        // "abc" parses to 0 and "-5" is negative, so both become "8080".
        if(StringUtils.isBlank(addressPort) || NumberUtils.toInt(addressPort) <= 0) {
            addressPort = "8080";
        }
        // Stores the resolved port in worker config, so later config reads see the final value,
        // including the 8080 default.
        ConfigUtil.getWorkerConfig().setProperty("address.server.port", addressPort);
        return addressPort;
    }

    public static String getAddressServerDomain() {
        // 优先级：
        // 1. 通过config.getString("address.server.domain")
        // 2. JVM参数，-Daddress.server.domain=8080
        // 3. 环境变量, address_server_domain=8080

        String domainName = ConfigUtil.getWorkerConfig().getString("address.server.domain");
        if (StringUtils.isBlank(domainName)) {
            domainName = System.getProperty("address.server.domain");
        }
        if (StringUtils.isBlank(domainName)) {
            // 系统环境变量，优先级最低
            String envName = "address.server.domain".replace(".", "_");
            domainName = System.getenv(envName);
        }
        // Only a non-blank result is written back. With nothing configured anywhere, the method
        // returns the blank or null value from the environment lookup.
        if(StringUtils.isNotBlank(domainName)) {
            ConfigUtil.getWorkerConfig().setProperty("address.server.domain", domainName);
        }
        return domainName;
    }

    /**
     * Returns "" when no address server domain is known or when the list comes back empty, so
     * callers test for blank rather than null.
     */
    public static String getDomainFromHttpServer() {
        String addressDomain = getAddressServerDomain();
        if (StringUtils.isBlank(addressDomain)) {
            return "";
        }
        List<String> serverList = getVipServerList(addressDomain, getAddressServerPort());
        if(CollectionUtils.isNotEmpty(serverList)) {
            int index = 0;
            // 线上环境随机获取使用一台console地址
            if (serverList.size() > 1){
                Random random = new Random();
                index = random.nextInt(serverList.size());
            }
            return serverList.get(index);
        }
        return "";
    }

    /**
     * Expects a plain-text body with one address per line. Blank lines are skipped and the rest
     * are trimmed, so " a \n\nb" yields [a, b]. A non-200 status yields an empty list.
     */
    public static List<String> getVipServerList(String addressServerDomain, String port) {
        List<String> serverList = Lists.newArrayList();
        String url = null;
        try {
            url = String.format("http://%s:%s/schedulerx2/consolelist", addressServerDomain, port);
            HttpResponse<String> response = Unirest.get(url).asString();
            if (response != null && response.getStatus() == 200) {
                BufferedReader reader = new BufferedReader(new StringReader(response.getBody()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (StringUtils.isNotBlank(line)) {
                        serverList.add(StringUtils.trim(line));
                    }
                }
            }
            return serverList;
        } catch (Exception ex) {
            // Failures are logged at warn and the list collected so far is returned, so callers
            // never see an exception from this method.
            LOGGER.warn("Fetch domainName from address server error, url={}.",url);
            return serverList;
        }
    }

    /**
     * Group ids are joined with commas, so ["g1","g2"] becomes groups=g1,g2. A non-200 response
     * returns null, while exceptions are logged and rethrown to the caller.
     */
    public static Map<String, Object> fetchMetaInfoFromConsole(String namespace, String namespaceSource, List<String> groupIds) throws Exception{
        String url = null;
        try {
            String domain = ConfigUtil.getWorkerConfig().getString("domainName");
            if (StringUtils.isBlank(namespaceSource)){
                url = "http://" + domain + "/worker/v1/meta/get?" + "namespace=" + namespace + "&groups=" + StringUtils.join(groupIds, ",");
            } else {
                url = "http://" + domain + "/worker/v1/meta/get?" + "namespace=" + namespace + "&namespaceSource=" + namespaceSource + "&groups=" + StringUtils.join(groupIds, ",");

            }

            HttpResponse<JsonNode> response = Unirest.get(url).asJson();
            if(response == null || response.getStatus() != 200)
                return null;

            JSONResult jsonResult = JsonUtil.fromJson(response.getBody().toString(), JSONResult.class);
            // The data field is cast without checking, so the caller relies on the console
            // returning a JSON object here.
            return (Map<String, Object>)jsonResult.getData();
        } catch (Exception ex) {
            LOGGER.error("fetch metaInfo from console error, url={}", url, ex);
            throw ex;
        }
    }
}
