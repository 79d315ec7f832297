/*
 * Looks up a scanned barcode in three trade-in search sections and turns the first hit into a
 * TradeInRow. getTradeIns drives the search: it tries video games, then textbooks, then movies,
 * and stops once the shared result list holds a row. It reports progress through an optional
 * listener. Each lookIn method appends the barcode to a fixed search URL, fetches the page text
 * and pulls out the item link, image, title, price and item id by scanning for fixed markers in
 * order. The last two helpers build redirect and add-to-cart URLs that carry affiliate parameters.
 */
package com.obmetra.gametradein;

import android.util.Log;

import com.obmetra.gametradein.database.TradeInRow;
import com.obmetra.jsputils.EncodingUtils;

import java.util.List;

public class AmazonUtils
{
    public static final String TAG = AmazonUtils.class.getSimpleName();

    public static final String TRADE_IN_CART_URL = "https://www.amazon.com/gp/tradein/cart.html";

    /**
     * Search URL prefixes. Each ends with "field-keywords=", so the escaped barcode can be
     * appended directly as the query value.
     */
    static final String TRADE_IN_CHECK_VIDEO_GAMES =
        "http://www.amazon.com/gp/search/s/ref=tradeinavs?url=rh%3Dn%3A979418011%26i%3Dvideogames-tradein%26bbn%3D979418011%26rnid%3D11846801&field-keywords=";

    static final String TRADE_IN_CHECK_TEXTBOOKS =
        "http://www.amazon.com/gp/search/s/ref=tradeinavs?url=rh%3Dn%3A2205237011%26i%3Dtextbooks-tradein&field-keywords=";

    static final String TRADE_IN_CHECK_MOVIES =
        "http://www.amazon.com/gp/search/s/ref=tradeinavs?url=rh%3Dn%3A1265183011%2Cn%3A130%26i%3Dmoviestv-tradein%26bbn%3D1265183011%26rnid%3D11846801&field-keywords=";

    /**
     * Fetches the video-games search page for the barcode and, if a product title block is found,
     * appends one row to results. Returns false only when the page text is null. When nothing
     * matches, results is left unchanged and the method returns true. A parse exception is logged
     * and output also stays true.
     */
    static boolean lookInVideoGames(String strBarcode, List<TradeInRow> results)
    {
        boolean output = true;
        try
        {
            // The barcode is URL-escaped so that characters such as spaces or '&' do not break the
            // query string.
            String strUrl = TRADE_IN_CHECK_VIDEO_GAMES + EncodingUtils.urlEscape(strBarcode);
            final String strHtml = WebCamUtils.loadWebCamText(strUrl, null, null);
            if (strHtml == null)
                output = false;
            else
            {
                // Anchors on the first product title block. Each later search starts from the
                // previous end index, so the fields must appear in this page order: link, image,
                // title, price, id.
                int iStart = strHtml.indexOf("<div id=\"srProductTitle");
                if (iStart > 0)
                {
                    iStart = strHtml.indexOf("<a href=\"", iStart);
                    // Skips past the marker so that substring starts at the value itself. For
                    // example, in '<a href="/dp/X">' the value read is "/dp/X", ending just before
                    // '">'.
                    iStart += "<a href=\"".length();
                    int iEnd = strHtml.indexOf("\">", iStart);
                    String strItemUrl = strHtml.substring(iStart, iEnd);

                    iStart = strHtml.indexOf("src=\"", iEnd);
                    iStart += "src=\"".length();
                    iEnd = strHtml.indexOf('"', iStart);
                    String strImageUrl = strHtml.substring(iStart, iEnd);

                    // The title is the text after the first "all" /> marker following the image,
                    // up to the next '<'.
                    iStart = strHtml.indexOf("\"all\" />", iEnd);
                    iStart += "\"all\" />".length();
                    iEnd = strHtml.indexOf('<', iStart);
                    String strTitle = strHtml.substring(iStart, iEnd);

                    // The price follows "<span>$" with the dollar sign dropped, so "<span>$12.50<"
                    // yields 12.50. Text that is not a plain number, such as "1,200.00", makes
                    // parseFloat throw, and the catch below handles it.
                    iStart = strHtml.indexOf("<span>$", iEnd);
                    iStart += "<span>$".length();
                    iEnd = strHtml.indexOf('<', iStart);
                    String strValue = strHtml.substring(iStart, iEnd);
                    float fValue = Float.parseFloat(strValue);

                    // The item id is the text after 'form name="trade.' up to the closing quote.
                    // For example, 'trade.B000XYZ"' gives "B000XYZ".
                    iStart = strHtml.indexOf("<form name=\"trade.", iEnd);
                    iStart += "<form name=\"trade.".length();
                    iEnd = strHtml.indexOf('"', iStart);
                    String strAsin = strHtml.substring(iStart, iEnd);

                    TradeInRow row = new TradeInRow();
                    row.name = strTitle;
                    row.asin = strAsin;
                    row.itemUrl = strItemUrl;
                    row.imageUrl = strImageUrl;
                    row.tradeInValue = fValue;
                    // scanDt records when the lookup ran, in epoch milliseconds.
                    row.scanDt = System.currentTimeMillis();
                    results.add(row);
                }
            }

        } catch (Exception e)
        {
            // A marker that is absent usually ends up here as an index or parse exception. output
            // is left true, so only a null page makes the method return false.
            Log.e(TAG, "get/parse amazon lookup video games failed", e);
        }
        return output;
    }

    /**
     * Same flow as lookInVideoGames, run against the textbooks search. The match is anchored on
     * the first numbered result ("1.") instead of a title block.
     */
    static boolean lookInTextbooks(String strBarcode, List<TradeInRow> results)
    {
        boolean output = true;
        try
        {
            String strUrl = TRADE_IN_CHECK_TEXTBOOKS + EncodingUtils.urlEscape(strBarcode);
            final String strHtml = WebCamUtils.loadWebCamText(strUrl, null, null);
            if (strHtml == null)
                output = false;
            else
            {
                int iStart = strHtml.indexOf("class=\"number\">1.");
                if (iStart > 0)
                {
                    iStart = strHtml.indexOf("<a href=\"", iStart);
                    iStart += "<a href=\"".length();
                    int iEnd = strHtml.indexOf("\">", iStart);
                    String strItemUrl = strHtml.substring(iStart, iEnd);

                    iStart = strHtml.indexOf("src=\"", iEnd);
                    iStart += "src=\"".length();
                    iEnd = strHtml.indexOf('"', iStart);
                    String strImageUrl = strHtml.substring(iStart, iEnd);

                    // The title is the text of the next link after the image. The code finds the
                    // link's opening tag, skips to the '>' that ends it, and reads up to the next
                    // '<'.
                    iStart = strHtml.indexOf("<a href=\"",iEnd);
                    iStart = strHtml.indexOf(">", iStart);
                    iStart += ">".length();
                    iEnd = strHtml.indexOf('<', iStart);
                    String strTitle = strHtml.substring(iStart, iEnd);

                    iStart = strHtml.indexOf("<span>$", iEnd);
                    iStart += "<span>$".length();
                    iEnd = strHtml.indexOf('<', iStart);
                    String strValue = strHtml.substring(iStart, iEnd);
                    float fValue = Float.parseFloat(strValue);

                    iStart = strHtml.indexOf("<form name=\"trade.", iEnd);
                    iStart += "<form name=\"trade.".length();
                    iEnd = strHtml.indexOf('"', iStart);
                    String strAsin = strHtml.substring(iStart, iEnd);

                    TradeInRow row = new TradeInRow();
                    row.name = strTitle;
                    row.asin = strAsin;
                    row.itemUrl = strItemUrl;
                    row.imageUrl = strImageUrl;
                    row.tradeInValue = fValue;
                    row.scanDt = System.currentTimeMillis();
                    results.add(row);
                }
            }

        } catch (Exception e)
        {
            Log.e(TAG, "get/parse amazon lookup textbooks failed", e);
        }
        return output;
    }

    /**
     * Same flow as lookInTextbooks for the movies/TV search, anchored on the first numbered
     * result. The title is read after the "all" /> marker, as in the video-games lookup.
     */
    static boolean lookInMovies(String strBarcode, List<TradeInRow> results)
    {
        boolean output = true;
        try
        {
            String strUrl = TRADE_IN_CHECK_MOVIES + EncodingUtils.urlEscape(strBarcode);
            final String strHtml = WebCamUtils.loadWebCamText(strUrl, null, null);
            if (strHtml == null)
                output = false;
            else
            {
                int iStart = strHtml.indexOf("class=\"number\">1.");
                if (iStart > 0)
                {
                    iStart = strHtml.indexOf("<a href=\"", iStart);
                    iStart += "<a href=\"".length();
                    int iEnd = strHtml.indexOf("\">", iStart);
                    String strItemUrl = strHtml.substring(iStart, iEnd);

                    iStart = strHtml.indexOf("src=\"", iEnd);
                    iStart += "src=\"".length();
                    iEnd = strHtml.indexOf('"', iStart);
                    String strImageUrl = strHtml.substring(iStart, iEnd);

                    iStart = strHtml.indexOf("\"all\" />", iEnd);
                    iStart += "\"all\" />".length();
                    iEnd = strHtml.indexOf('<', iStart);
                    String strTitle = strHtml.substring(iStart, iEnd);

                    iStart = strHtml.indexOf("<span>$", iEnd);
                    iStart += "<span>$".length();
                    iEnd = strHtml.indexOf('<', iStart);
                    String strValue = strHtml.substring(iStart, iEnd);
                    float fValue = Float.parseFloat(strValue);

                    iStart = strHtml.indexOf("<form name=\"trade.", iEnd);
                    iStart += "<form name=\"trade.".length();
                    iEnd = strHtml.indexOf('"', iStart);
                    String strAsin = strHtml.substring(iStart, iEnd);

                    TradeInRow row = new TradeInRow();
                    row.name = strTitle;
                    row.asin = strAsin;
                    row.itemUrl = strItemUrl;
                    row.imageUrl = strImageUrl;
                    row.tradeInValue = fValue;
                    row.scanDt = System.currentTimeMillis();
                    results.add(row);
                }
            }

        } catch (Exception e)
        {
            Log.e(TAG, "get/parse amazon lookup movies failed", e);
        }
        return output;
    }

    /**
     * Receives a short progress message before each section is searched.
     */
    public static interface GetTradeInsListener
    {
        void notifyMsg(String msg);
    }

    /**
     * Runs the lookups in order into result and returns false if an attempted page load gave null.
     * A later section is tried only while result is still empty, so the first section that yields
     * a row wins. If result already holds rows on entry, only video games is searched. Once output
     * is false, the short-circuit skips the remaining fetches. For example, if the video-games
     * page gives null and result stays empty, the textbooks and movies steps still notify the
     * listener but do not fetch.
     */
    public static boolean getTradeIns(String strBarcode, List<TradeInRow> result, GetTradeInsListener listener)
    {
        boolean output = true;

        // Check video games section first
        {
            // listener is optional; null means no progress messages are sent.
            if (listener != null)
                listener.notifyMsg("Checking Video Games Section...");
            if (!output || !lookInVideoGames(strBarcode, result))
                output = false;
        }

        // Falls through to textbooks only when video games added no row.
        if (result.size() == 0)
        {
            if (listener != null)
                listener.notifyMsg("Checking Textbooks Section...");
            if (!output || !lookInTextbooks(strBarcode, result))
                output = false;
        }

        if (result.size() == 0)
        {
            if (listener != null)
                listener.notifyMsg("Checking Movies/TV Section...");
            if (!output || !lookInMovies(strBarcode, result))
                output = false;
        }

        return output;
    }

    /**
     * Wraps a URL in a redirect URL. The whole target is escaped and passed as the location
     * parameter, followed by fixed tag and tracking parameters.
     */
    public static String wrapInAffiliateCode(String strUrl)
    {
        String strEscapedUrl = EncodingUtils.urlEscape(strUrl);

        strUrl = "https://www.amazon.com/gp/redirect.html?ie=UTF8&location=" + strEscapedUrl +
            "&tag=YOUR_ASSOCIATE_TAG&linkCode=ur2&camp=1789&creative=9325";

        return strUrl;
    }

    /**
     * Builds the add-to-cart URL for one item id and returns it wrapped by wrapInAffiliateCode.
     * The asin is used as a parameter value and also inside the submit.<asin> field name, whose
     * value is the current time in milliseconds. For example, asin "B0X" at time 1000 gives
     * "...asin=B0X&submit.B0X=1000". The asin is inserted without escaping.
     */
    public static String getAddToCartUrl(String asin)
    {
        long now = System.currentTimeMillis();

        String strUrl = "https://www.amazon.com/gp/tradein/add-to-cart.html?asin=" + asin + "&submit." +
                asin + "=" + now;

        return AmazonUtils.wrapInAffiliateCode(strUrl);
    }
}
