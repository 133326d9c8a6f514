// Stand-in for the report server (the ad service that takes the app's ad and big-data reports):
// listens on localhost at the port of the app's report_url setting, prints one line per report
// (its path and decoded query) and answers 200. Run: java stubs/ReportServer.java
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportServer {
    public static void main(String[] args) throws Exception {
        String strings = Files.readString(Path.of("src/main/res/values/strings.xml"));
        Matcher url = Pattern.compile("name=\"report_url\">([^<]+)<").matcher(strings);
        url.find();
        int port = URI.create(url.group(1)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            System.out.println(uri.getPath() + "?" + uri.getQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("report server on port " + port);
    }
}
