package net.norvatec.islamsobhianashid;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a station's Shoutcast status page, 7.html at the stream's host root, into a StationInfo.
 * When there is no status page the listener gets onFailure(stream url, code) and then
 * StationInfo.empty().
 */
public class TrackInfoFetcher extends TrackInfoTask<String, StationInfo> {
    public interface Listener {
        void onFailure(String html, int errorCode);

        void onStationInfo(StationInfo stationInfo);
    }

    /** The status page could not be read. */
    static final int ERROR_NO_PAGE = -1;
    /** The page read is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private final Listener listener;
    private String url;
    private int errorCode;

    public TrackInfoFetcher(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StationInfo doInBackground(String... urls) {
        url = urls[0];
        StringBuilder page = new StringBuilder();
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast answers a client that is not a browser with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] buffer = new char[1024];
                for (int n; (n = reader.read(buffer)) > 0; ) {
                    page.append(buffer, 0, n);
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_NO_PAGE;
            return null;
        }
        StationInfo info = parse(page.toString());
        if (info == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StationInfo info) {
        if (info == null) {
            listener.onFailure(url, errorCode);
            info = StationInfo.empty();
        }
        listener.onStationInfo(info);
    }

    /**
     * The page's text is "current listeners,status,peak listeners,max listeners,unique
     * listeners,bitrate,song title" (the title may hold commas); anything else gives null.
     */
    static StationInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StationInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6]);
    }
}
