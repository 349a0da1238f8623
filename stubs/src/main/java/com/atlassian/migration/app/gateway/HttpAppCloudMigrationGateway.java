// Stand-in for the App Migration Platform's side of com.atlassian.migration.app.gateway.AppCloudMigrationGateway:
// the containers of the transfer are the spaces chosen for the migration; the id mappings are asked of, and the app
// data uploaded to, the migration service at a URL (setting standin.migration.url, by default the host's own
// /standin/outgoing/migration, which records the uploads and answers an empty mapping).
package com.atlassian.migration.app.gateway;

import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.ContainerV1;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.PaginatedMapping;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpAppCloudMigrationGateway implements AppCloudMigrationGateway {
    private final String serviceUrl;
    private final List<String> spaceKeys;
    private final HttpClient client = HttpClient.newHttpClient();

    public HttpAppCloudMigrationGateway(String serviceUrl, List<String> spaceKeys) {
        this.serviceUrl = serviceUrl.endsWith("/") ? serviceUrl.substring(0, serviceUrl.length() - 1) : serviceUrl;
        this.spaceKeys = new ArrayList<>(spaceKeys);
    }

    @Override
    public PaginatedContainers getPaginatedContainers(String transferId, ContainerType type, int pageSize) {
        List<ContainerV1> containers = new ArrayList<>();
        if (type == ContainerType.ConfluenceSpace) {
            for (String key : spaceKeys) containers.add(new ConfluenceSpaceContainerV1(key));
        }
        return new PaginatedContainers(containers, pageSize);
    }

    @Override
    public PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize) {
        return new PaginatedMapping(mapping(transferId, namespace), pageSize);
    }

    @Override
    public Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids) {
        Map<String, String> all = mapping(transferId, namespace);
        all.keySet().retainAll(ids);
        return all;
    }

    @Override
    public OutputStream createAppData(String transferId, String label) {
        return new ByteArrayOutputStream() {
            private boolean sent;

            @Override
            public void close() throws IOException {
                if (sent) return;
                sent = true;
                send(HttpRequest.newBuilder(URI.create(serviceUrl + "/appdata/" + enc(transferId) + (label == null ? "" : "/" + enc(label))))
                        .POST(HttpRequest.BodyPublishers.ofByteArray(toByteArray())).header("Content-Type", "application/octet-stream").build());
            }
        };
    }

    /** The server-to-cloud ids of a namespace, as the migration service answers them (a JSON object). */
    private Map<String, String> mapping(String transferId, String namespace) {
        String body = send(HttpRequest.newBuilder(URI.create(serviceUrl + "/mapping?transferId=" + enc(transferId) + "&namespace=" + enc(namespace))).GET().build());
        Map<String, String> mapping = new LinkedHashMap<>();
        if (body == null || body.isBlank()) return mapping;
        org.json.JSONObject json = new org.json.JSONObject(body);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            mapping.put(key, String.valueOf(json.get(key)));
        }
        return mapping;
    }

    private String send(HttpRequest request) {
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() >= 400) throw new IOException("Migration service answered " + response.statusCode() + " for " + request.uri());
            return response.body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
