package unnamed;

/**
 * One feed as stored and queued: its key (the city id), label and feed URL. A request marked
 * isWeather fetches the feed; any other goes to the satellite images of the station code.
 */
public final class DataRequest {

    public String key = null;
    public String label = null;
    public String url = null;
    public String code = null;
    public boolean isWeather = false;
    public boolean cacheable = true;

    public DataRequest() {

    }

    /**
     * The city id is also the satellite station code, so a feed read back from the store keeps it.
     */
    public DataRequest(String key, String label, String url) {
      this.key = key;
      this.label = label;
      this.url = url;
      this.code = key;
    }

}
