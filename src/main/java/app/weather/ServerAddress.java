package app.weather;

/**
 * The one setting that points the app's server URLs at another scheme and host: the system
 * property "pocketweather.server" (e.g. http://127.0.0.1:8080). Unset on a device, where every
 * URL stays as the code names it.
 */
public abstract class ServerAddress {

    public static String resolve(String link) {
        String server = System.getProperty("pocketweather.server");
        if (server == null || server.isEmpty()) {
            return link;
        }
        int hostEnd = link.indexOf('/', link.indexOf("://") + 3);
        return server + (hostEnd < 0 ? "" : link.substring(hostEnd));
    }
}
