import com.rentafen.http.client.HttpClient;

/**
 * Fetches a path from a base URL and prints the body; an XML path is printed as JSON too.
 * Usage: Example baseUrl path [user password]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String baseUrl = args[0];
        String path = args[1];
        HttpClient httpClient = HttpClient.builder().baseUrl(baseUrl)
                .userName(args.length > 2 ? args[2] : null)
                .userPasswordOrToken(args.length > 3 ? args[3] : null)
                .notAuth(args.length < 3)
                .hasToken(false)
                .build();
        try {
            System.out.println(httpClient.get(path));
            if (path.endsWith(".xml")) {
                System.out.println(httpClient.getJson(baseUrl, path));
            }
        } finally {
            httpClient.close();
        }
    }
}
