// Stand-in for the company's dispatch server (HTTP API + GTS socket), which can't be had here.
// Params: the parameters of one HTTP request, from the query string and a form-urlencoded body.
package dispatch;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

final class Params {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    static Params of(HttpExchange exchange) throws IOException {
        Params params = new Params();
        params.parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            params.parse(body.toString("UTF-8"));
        }
        return params;
    }

    private void parse(String text) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!name.isEmpty()) {
                values.put(name, value);
            }
        }
    }

    /** The value, or "" when the parameter was not sent. */
    String get(String name) {
        String value = values.get(name);
        return value == null ? "" : value;
    }

    boolean has(String name) {
        return !get(name).trim().isEmpty();
    }

    int getInt(String name, int fallback) {
        try {
            return Integer.parseInt(get(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    double getDouble(String name, double fallback) {
        try {
            return Double.parseDouble(get(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** All parameters as a JSON object of strings (the options of a service document). */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }
}
