package BrinoTra;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: where it goes and the headers it carries.
 */
public class HttpRequestSettings {
    String poolKey;
    String httpVersion;
    String url;
    ProviderLogger logger;
    final Map<String, String> headers = new LinkedHashMap<String, String>();

    public void setPoolKey(String poolKey) {
        this.poolKey = poolKey;
    }

    public void setHttpVersion(String httpVersion) {
        this.httpVersion = httpVersion;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAuthorization(String authorization) {
        headers.put("Authorization", authorization);
    }

    public void setContentType(String contentType) {
        headers.put("Content-Type", contentType);
    }

    public void setAccept(String accept) {
        headers.put("Accept", accept);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setLogger(ProviderLogger logger) {
        this.logger = logger;
    }
}
