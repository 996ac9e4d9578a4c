/*
 * Sends one JSON POST to a Highway endpoint and hands back the answer with its body already in
 * memory.
 */
package com.dralatec.highway.net;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import java.io.IOException;

public class NetUtils {

    /**
     * POSTs the JSON as the request body. The answer's body is read before returning, so the
     * connection is closed and the caller may still read the entity.
     */
    public static HttpResponse post(JSONObject postData, String url) throws IOException {
        // A new client for each call, shut down in the finally block whether execute returns or
        // throws, so no connection outlives the call.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(url);
            StringEntity entity = new StringEntity(postData.toString(), "UTF-8");
            entity.setContentType("application/json");
            httpPost.setEntity(entity);

            // An error status such as 401 comes back as an ordinary response, not an exception;
            // only transport failures throw IOException.
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
