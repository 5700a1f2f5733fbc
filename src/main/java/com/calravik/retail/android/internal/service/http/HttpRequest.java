/*
 * Describes one HTTP call as fixed fields: target URI, method, optional Basic credentials, extra
 * headers and an optional body, as EventUploader builds it and HttpClient2 reads it. Equality and
 * hashing cover all five fields and tolerate nulls, while the nested Credentials and HttpMethod
 * supply the auth pair and the verb.
 */
package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.util.Option;

import java.net.URI;
import java.util.Map;

public final class HttpRequest {
    private final URI uri;

    private final HttpMethod method;

    private final Map<String, String> headers;

    private final Option<String> body;

    private final Option<Credentials> credentials;

    /**
     * Stores the given objects as they are, with no null checks; to HttpClient2 an empty
     * credentials Option means no Authorization header and an empty body Option means nothing is
     * written.
     */
    public HttpRequest(URI uri, HttpMethod method, Option<Credentials> credentials,
            Map<String, String> headers, Option<String> body) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.credentials = credentials;
        this.body = body;
    }

    public final URI getUri() {
        return uri;
    }

    public final HttpMethod getMethod() {
        return method;
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final Option<String> getBody() {
        return body;
    }

    public final Option<Credentials> getCredentials() {
        return credentials;
    }

    /**
     * Two requests are equal when every field matches by equals, with two nulls counting as a
     * match; method is compared by identity, which is enough for enum constants.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        HttpRequest that = (HttpRequest) o;

        // Each term of the form !(a != null ? !a.equals(b) : b != null) reads as: both null, or a
        // equals b.
        return !(body != null ? !body.equals(that.body) : that.body != null)
                && !(credentials != null ? !credentials.equals(that.credentials) : that.credentials != null)
                && !(headers != null ? !headers.equals(that.headers) : that.headers != null)
                && method == that.method && !(uri != null ? !uri.equals(that.uri) : that.uri != null);
    }

    /**
     * Combines the same fields as equals, in the order uri, method, headers, body, credentials,
     * each null counting as 0 and each step multiplying by 31, so equal requests hash alike.
     */
    @Override
    public final int hashCode() {
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (headers != null ? headers.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (credentials != null ? credentials.hashCode() : 0);

        return result;
    }

    /**
     * Username and password for Basic auth; the constructor rejects null for both, so equals and
     * hashCode use them without checks.
     */
    public static class Credentials {
        private final String username;

        private final String password;

        public Credentials(String username, String password) {
            // Null fails at construction with a NullPointerException naming the field, while empty
            // strings are accepted, as EventUploader's empty username needs.
            if (username == null)
                throw new NullPointerException("username");
            if (password == null)
                throw new NullPointerException("password");
            this.username = username;
            this.password = password;
        }

        public final String getUsername() {
            return username;
        }

        public final String getPassword() {
            return password;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Credentials that = (Credentials) o;

            return password.equals(that.password) && username.equals(that.username);

        }

        @Override
        public int hashCode() {
            // Username a and password b give 31 * 97 + 98 = 3105.
            int result = username.hashCode();
            result = 31 * result + password.hashCode();

            return result;
        }
    }

    /**
     * The constant's name is what HttpClient2 passes to setRequestMethod, so each name must stay
     * an HTTP verb.
     */
    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }
}
