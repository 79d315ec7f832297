/*
 * Stand-in for the trade-in search site that AmazonUtils reads through its three fixed http://
 * search URLs, which can't be reached here. A loopback HTTP server: the JVM's http.proxyHost and
 * http.proxyPort point the app's requests at it, with no change to the app's code. Each search is
 * answered from catalogue.tsv beside this file: the section comes from the url parameter, the
 * barcode from field-keywords, and the page holds the first hit in the markup that the section's
 * lookIn* method reads, or no hit.
 */
package tradeinsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradeInSearchSite implements Closeable
{
    /** Columns: section, barcode, ASIN, title, trade-in value, item link, image link. */
    final List<String[]> _catalogue = new ArrayList<String[]>();
    final HttpServer _server;

    public TradeInSearchSite() throws IOException
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                TradeInSearchSite.class.getResourceAsStream("catalogue.tsv"), StandardCharsets.UTF_8)))
        {
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                if (!line.startsWith("#") && line.trim().length() > 0)
                    _catalogue.add(line.split("\t"));
            }
        }
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", this::answer);
        _server.start();
    }

    /** Points the JVM's HTTP proxy, and so the app's fixed search URLs, at this server. */
    public void useAsProxy()
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(_server.getAddress().getPort()));
    }

    void answer(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery(), "&");
        String section = decode(query.get("url"), "&").get("i");
        String barcode = query.get("field-keywords");
        StringBuilder page = new StringBuilder("<html><head><title>Trade-In Search</title></head><body>\n");
        String[] hit = null;
        for (String[] item : _catalogue)
        {
            if (item[0].equals(section) && item[1].equals(barcode))
            {
                hit = item;
                break;
            }
        }
        if (hit == null)
            page.append("<p>Your search did not match any trade-in items.</p>\n");
        else
        {
            // Video games mark the first hit with a title div, the others with its number;
            // textbooks give the title in a second link, the others after the image.
            page.append("videogames-tradein".equals(section) ? "<div id=\"srProductTitle_0\">"
                    : "<div class=\"result\"><span class=\"number\">1.</span> ");
            page.append("<a href=\"").append(hit[5]).append("\"><img src=\"").append(hit[6]).append("\" alt=\"\"");
            if ("textbooks-tradein".equals(section))
                page.append(" /></a> <a href=\"").append(hit[5]).append("\">");
            else
                page.append(" media=\"all\" />");
            page.append(hit[3]).append("</a></div>\n");
            page.append("<div class=\"tradeInValue\">Trade-in value: <span>$").append(hit[4]).append("</span></div>\n");
            page.append("<form name=\"trade.").append(hit[2]).append("\" method=\"post\" action=\"/gp/tradein/add-to-cart.html\"></form>\n");
        }
        page.append("</body></html>\n");
        byte[] body = page.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    static Map<String, String> decode(String query, String separator)
    {
        Map<String, String> output = new HashMap<String, String>();
        if (query != null)
        {
            for (String pair : query.split(separator))
            {
                int i = pair.indexOf('=');
                if (i > 0)
                    output.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return output;
    }

    @Override
    public void close()
    {
        _server.stop(0);
    }
}
