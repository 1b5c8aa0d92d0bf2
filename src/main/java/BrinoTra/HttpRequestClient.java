package BrinoTra;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Sends an HTTP(S) POST with a body or a multipart form, trusting the JVM's default
 * certificates. With throwOnError, a 429 or 503 reply raises a RecoverableException carrying
 * Retry-After in milliseconds, and any other failure a ProviderException.
 */
public class HttpRequestClient {
    private final HttpRequestSettings settings;
    private final boolean throwOnError;
    private byte[] body = new byte[0];
    private final List<String[]> fields = new ArrayList<String[]>();
    private final List<String[]> files = new ArrayList<String[]>();

    public HttpRequestClient(HttpRequestSettings settings, boolean throwOnError) {
        this.settings = settings;
        this.throwOnError = throwOnError;
    }

    public void setBody(String body) {
        this.body = Util.toBytes(body);
    }

    public void addFormField(String name, String value) {
        fields.add(new String[]{name, value});
    }

    public void addFile(String name, String path) {
        files.add(new String[]{name, path});
    }

    public String execute() throws ProviderException {
        return send(settings.headers.get("Content-Type"), body);
    }

    public String executeMultipart() throws ProviderException {
        String boundary = "----" + UUID.randomUUID();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (String[] f : fields) {
                out.write(Util.toBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n"));
            }
            for (String[] f : files) {
                out.write(Util.toBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"; filename=\""
                        + Paths.get(f[1]).getFileName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
                out.write(Files.readAllBytes(Paths.get(f[1])));
                out.write(Util.toBytes("\r\n"));
            }
            out.write(Util.toBytes("--" + boundary + "--\r\n"));
        } catch (Exception ex) {
            throw new ProviderException("HttpRequest", Util.getErrorMessage(ex), ex);
        }
        return send("multipart/form-data; boundary=" + boundary, out.toByteArray());
    }

    private String send(String contentType, byte[] payload) throws ProviderException {
        int code;
        String reply;
        HttpURLConnection http;
        try {
            http = (HttpURLConnection) new URL(settings.url).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            for (Map.Entry<String, String> h : settings.headers.entrySet()) {
                http.setRequestProperty(h.getKey(), h.getValue());
            }
            http.setRequestProperty("Content-Type", contentType);
            try (OutputStream o = http.getOutputStream()) {
                o.write(payload);
            }
            code = http.getResponseCode();
            InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream();
            if (in != null && "gzip".equalsIgnoreCase(http.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            reply = in == null ? "" : Util.bytesToString(in.readAllBytes());
        } catch (Exception ex) {
            throw new ProviderException("HttpRequest", "The request to " + settings.url + " failed: " + Util.getErrorMessage(ex), ex);
        }
        if (settings.logger != null) {
            settings.logger.log(3, LogCategory.ROOT.child("Http"), "POST " + settings.url + ": " + code);
        }
        if (throwOnError && code >= 300) {
            String message = "HTTP " + code + " from " + settings.url + ": " + reply;
            if (code == 429 || code == 503) {
                throw new RecoverableException(message, "HTTP " + code, Util.parseInt(http.getHeaderField("Retry-After"), 0) * 1000);
            }
            throw new ProviderException("HttpRequest", message);
        }
        return reply;
    }
}
