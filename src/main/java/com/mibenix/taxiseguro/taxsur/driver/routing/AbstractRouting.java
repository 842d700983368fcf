package com.mibenix.taxiseguro.taxsur.driver.routing;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.PolylineOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the directions service for a route between the given places. execute() tells the listeners
 * onRoutingStart on the UI thread, makes the request in the background, and then, again on the UI
 * thread, hands them the path and the Route, or onRoutingFailure when the request or the reply
 * fails. Subclasses build the request URL from their kind of input.
 */
public abstract class AbstractRouting<T> extends AsyncTask<T, Void, Route>
{
    public static enum TravelMode {
        DRIVING("driving");

        private final String value;

        private TravelMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    protected TravelMode travelMode;

    private final List<RoutingListener> listeners = new ArrayList<RoutingListener>();

    public AbstractRouting(TravelMode travelMode) {
        this.travelMode = travelMode;
    }

    protected abstract String buildRequestUrl(T[] input);

    public void registerListener(RoutingListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onPreExecute() {
        for (RoutingListener listener : listeners) {
            listener.onRoutingStart();
        }
    }

    @Override
    protected Route doInBackground(T... input) {
        String url = buildRequestUrl(input);
        if (url == null) {
            return null;
        }
        try {
            return new GoogleParser(download(url)).parse();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Route route) {
        if (route == null) {
            for (RoutingListener listener : listeners) {
                listener.onRoutingFailure();
            }
        } else {
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(route.getPoints());
            for (RoutingListener listener : listeners) {
                listener.onRoutingSuccess(polylineOptions, route);
            }
        }
    }

    /**
     * The body of a GET on url, read as UTF-8. An error reply (4xx, 5xx) throws IOException.
     */
    private String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
