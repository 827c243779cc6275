/*
 * Pairs a URL with its callback. setNamespace returns the query itself, so it can be chained after
 * the constructor.
 */
package com.elderex.indoorlocation.implementation.network;

/**
 * A GET request to the manager and where its answer goes. A namespace, when set, is added as the
 * last query parameter, so the URL given ends in "?" or "&".
 */
public class LocationQuery {
    private final String url;
    private final ResponseCallback callback;
    private String namespace;

    public LocationQuery(String url, ResponseCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public LocationQuery setNamespace(String namespace) {
        this.namespace = namespace;
        return this;
    }

    String getUrl() {
        // The namespace is appended as given, with no encoding: "api?" with namespace "a" becomes
        // "api?namespace=a". These getters are package-private, so only ApiClient reads them.
        return namespace == null ? url : url + "namespace=" + namespace;
    }

    ResponseCallback getCallback() {
        return callback;
    }
}
