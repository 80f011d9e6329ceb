/*
 * Finds the major version of an Elasticsearch cluster described by an ElasticsearchConfig.
 * getVersion first asks ESUtil's cache for each configured host in order and returns the first
 * hit. Only on a miss does it call createRestClient for a short-lived client, ask the server
 * through ESUtil, and close the client in the finally block. createRestClient sets up two I/O
 * threads, an SSL context for https, and basic credentials when both user name and password exist.
 */
package kd.bos.government.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import kd.bos.elasticsearch.util.ESUtil;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.util.FileUtils;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchUtil {
    private static final Logger logger = LoggerFactory.getLogger(ElasticSearchUtil.class);

    /**
     * 获取es 主版本号
     * @param elasticsearchConfig es配置
     * @return 版本号
     */
    public static int getVersion(ElasticsearchConfig elasticsearchConfig) {
        RestHighLevelClient restClient = null;
        try {
            //先从本地缓存中获取version
            HttpHost[] httpHosts = elasticsearchConfig.getHttpHosts();
            // A null host array skips the cache and goes straight to the server query.
            if (httpHosts != null) {
                for (HttpHost host : httpHosts) {
                    Integer version = ESUtil.getESMainVersionFromCache(host.getHostName(), host.getPort());
                    if (version != null) {
                        return version;
                    }
                }

            }
            restClient = createRestClient(elasticsearchConfig);
            return ESUtil.getESMainVersion(restClient);
        } catch (Exception e) {
            // Any failure, including a failed connection, yields 6, which RestHighLevelClientV8
            // handles with the library's standard search path.
            logger.error("create es client error", e);
            // 出现异常时，给一个默认版本号6
            return 6;
        } finally {
            if (restClient != null) {
                try {
                    restClient.close();
                } catch (IOException e) {
                    logger.error("close es client error", e);
                }
            }
        }
    }

    private static RestHighLevelClient createRestClient(ElasticsearchConfig elasticsearchConfig) throws Exception{
        String userName = elasticsearchConfig.getUserName();
        String password = elasticsearchConfig.getPassword();
        IOReactorConfig.Builder custom = IOReactorConfig.custom();
        // This static setter changes the default for every IOReactorConfig built afterwards in the
        // process, not just this one; the builder below also sets two threads explicitly.
        IOReactorConfig.Builder.setDefaultMaxIoThreadCount(2);
        custom.setIoThreadCount(2);

        SSLContext sslContext = null;
        SSLContextBuilder sslContextBuilder = null;
        KeyStore trustStore;
        // The scheme must equal "https" exactly; otherwise sslContext stays null and null is what
        // the HTTP client builder receives.
        if ("https".equals(elasticsearchConfig.getSchema())) {
            // 未配置证书时使用默认信任库
            if (StringUtils.isEmpty(elasticsearchConfig.getCertPath())) {
                sslContext = SSLContexts.createDefault();
            } else {
                // A configured certificate path is read as a PKCS12 trust store, opened with the
                // certificate password, and its certificates become the trust material.
                Path trustStorePath = Paths.get(FileUtils.checkFileUrl(elasticsearchConfig.getCertPath()));
                trustStore = KeyStore.getInstance("pkcs12");
                try (InputStream is = Files.newInputStream(trustStorePath)) {
                    trustStore.load(is, elasticsearchConfig.getCertPassword().toCharArray());
                    sslContextBuilder = SSLContexts.custom().loadTrustMaterial(trustStore, null);
                    sslContext = sslContextBuilder.build();
                }
            }
        }

        // The lambda can only capture an effectively final variable, and sslContext is assigned in
        // more than one branch, so it is copied here.
        final SSLContext finalSslContext = sslContext;
        RestClientBuilder builder = RestClient.builder(elasticsearchConfig.getHttpHosts()).setHttpClientConfigCallback(httpClientBuilder -> {
            httpClientBuilder.disableAuthCaching();
            httpClientBuilder.setSSLContext(finalSslContext);
            // Credentials are registered for any host and realm through AuthScope.ANY, and only
            // when both values are non-null.
            if (userName != null && password != null) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
                httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            }
            return httpClientBuilder.setDefaultIOReactorConfig(custom.build());
        });

        return new RestHighLevelClient(builder);
    }
}
