/*
 * Builds Elasticsearch connection settings, either from JVM system properties or from explicit
 * arguments. The no-argument path runs init, which first calls getAndSetESConfig to pick the URL,
 * credentials and http or https scheme. init then decodes the password and turns the
 * comma-separated URL into one HttpHost per entry. It also reads the client type and cluster name.
 * After parsing, the ip and port fields hold the last entry's values.
 */
package kd.bos.government.storage.impl.elasticsearch.client;

import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;

public class ElasticsearchConfig {
    private static Log logger = LogFactory.getLog(ElasticsearchConfig.class);
    private String clusterName;
    private String ip;
    private int port;
    private HttpHost[] httpHosts;
    private String userName;
    private String password;
    private String type;
    private String schema;
    // https
    private String certPath;
    private String certPassword;

    /**
     * If neither URL property is set, httpHosts, type and clusterName stay null.
     */
    public ElasticsearchConfig() {
        init();
    }

    /**
     * Here both passwords are stored as given and type stays null. httpHosts is set only when ip
     * and schema are non-empty and port is positive; otherwise it stays null.
     */
    public ElasticsearchConfig(String ip, int port, String userName, String password, String schema, String certPath, String certPassword) {
        this.ip = ip;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.schema = schema;
        this.certPath = certPath;
        this.certPassword = certPassword;
        if (StringUtils.isNotEmpty(ip) && port > 0 && StringUtils.isNotEmpty(schema)) {
            this.httpHosts = new HttpHost[]{new HttpHost(ip, port, schema)};
        }
    }

    private final void init() {
        String url = getAndSetESConfig();
        if (StringUtils.isEmpty(url)) {
            return;
        }
        if (StringUtils.isNotEmpty(password)) {
            password = Encrypters.decode(password);
        }
        // Example: "a:9200/,b:9201" splits into "a:9200/" and "b:9201". The per-entry slash strip
        // below turns these into hosts a:9200 and b:9201, both using the scheme chosen by the ssl
        // flag.
        String[] urls = url.split(",");
        HttpHost[] hosts = new HttpHost[urls.length];
        for (int i = 0; i < urls.length; i++) {
            if (urls[i].endsWith("/")) {
                urls[i] = urls[i].substring(0, urls[i].lastIndexOf('/'));
            }
            String text = urls[i];
            // The text after "://", or the whole entry without one, is parsed. Each host's scheme
            // always comes from schema, set by the ssl flag, not from the URL prefix.
            int schemeIdx = urls[i].indexOf("://");
            if (schemeIdx > 0) {
                text = urls[i].substring(schemeIdx + 3);
            }
            // The port comes after the last colon. An entry with no colon reuses the ip and port
            // left by the previous entry, which are null and 0 for the first entry. A port that
            // fails to parse keeps the previous port.
            int portIdx = text.lastIndexOf(":");
            if (portIdx > 0) {
                try {
                    this.port = Integer.parseInt(text.substring(portIdx + 1));
                } catch (NumberFormatException e) {
                    logger.error("monitor.es.url parse exception, check it", e);
                }
                this.ip = text.substring(0, portIdx);
            }
            hosts[i] = new HttpHost(this.ip, this.port, this.schema);
        }

        this.httpHosts = hosts;

        // Defaults to "highLevel". The cluster name is read only for any other type, compared
        // without case.
        type = System.getProperty("monitor.es.client.type", "highLevel");
        if (!"highLevel".equalsIgnoreCase(type)) {
            clusterName = System.getProperty("monitor.es.clustername");
        }
    }

    /**
     * Returns the URL with one trailing slash removed, or "" when neither property is set. A
     * non-empty gov.reporter.es.url wins over monitor.es.url, and the chosen group also supplies
     * user, password and SSL settings.
     */
    private String getAndSetESConfig() {
        String url = System.getProperty("gov.reporter.es.url");
        // Set before any return, so schema is "http" even when no URL is found, and it stays so
        // unless the ssl flag is on.
        schema="http";
        if (StringUtils.isNotEmpty(url)) {
            if (url.endsWith("/")) {
                url = url.substring(0, url.lastIndexOf('/'));
            }
            userName = System.getProperty("gov.reporter.es.user");
            password = System.getProperty("gov.reporter.es.pwd");
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case, so a missing property means plain http.
            boolean sslEnable = Boolean.getBoolean("gov.reporter.es.ssl.enable");
            if (sslEnable) {
                schema="https";
                certPath = System.getProperty("gov.reporter.es.certificate.path");
                certPassword = System.getProperty("gov.reporter.es.certificate.password");
                if (StringUtils.isNotEmpty(certPassword)) {
                    certPassword = Encrypters.decode(certPassword);
                }
            }
            return url;
        }
        url = System.getProperty("monitor.es.url");
        if (StringUtils.isEmpty(url)) {
            logger.error("monitor elasticsearch url is empty.");
            return "";
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.lastIndexOf('/'));
        }
        userName = System.getProperty("monitor.es.user");
        password = System.getProperty("monitor.es.password");
        boolean sslEnable = Boolean.getBoolean("monitor.es.ssl.enable");
        if (sslEnable) {
            schema="https";
            certPath = System.getProperty("monitor.es.certificate.path");
            certPassword = System.getProperty("monitor.es.certificate.password");
            if (StringUtils.isNotEmpty(certPassword)) {
                certPassword = Encrypters.decode(certPassword);
            }
        }
        return url;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public HttpHost[] getHttpHosts() {
        return httpHosts;
    }

    public void setHttpHosts(HttpHost[] httpHosts) {
        this.httpHosts = httpHosts;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getType() {
        return type;
    }

    public String getSchema() {
        return schema;
    }

    public String getCertPath() {
        return certPath;
    }

    public String getCertPassword() {
        return certPassword;
    }
}
