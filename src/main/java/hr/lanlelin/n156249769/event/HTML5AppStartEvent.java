package hr.lanlelin.n156249769.event;

/**
 * Tells HomeActivity which URL starts the web app.
 */
public class HTML5AppStartEvent {
    private final String url;

    public HTML5AppStartEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
