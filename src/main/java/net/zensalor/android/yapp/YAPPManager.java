/*
 * Queries public podcast directories and feeds and turns the answers into ATOMPodcast objects.
 * Each directory URL template is first rebased by atDirectoryBase and only then filled by
 * String.format, fetched through getResponseFromURL, read as UTF-8 and parsed as JSON; feed URLs
 * go to ATOMPodcastParser instead. Network and parse errors are printed and swallowed, so the list
 * methods return an empty list and the feed method returns its fallback podcast or null. A single
 * lazily created instance is shared through getInstance.
 */
package net.zensalor.android.yapp;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import net.zensalor.android.yapp.model.ATOMPodcast;
import net.zensalor.android.yapp.model.OPMLItem;
import net.zensalor.android.yapp.rss.ATOMPodcastParser;
import net.zensalor.android.yapp.rss.OPMLParser;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YAPPManager {

  /**
   * Format templates: %s takes an encoded query or tag and %d a result count, both filled only
   * after the host has been rebased.
   */
  private static final String ITUNES_SEARCH_FOR_PODCASTS = "https://itunes.apple.com/search?term=%s&entity=podcast";
  private static final String GPODDER_SEARCH_FOR_PODCASTS = "http://gpodder.net/search.json?q=%s";
  private static final String GPODDER_TOP_PODCASTS_URL = "http://gpodder.net/toplist/%d.json";
  private static final String GPODDER_PODCASTS_FOR_TAG = "http://gpodder.net/api/2/tag/%s/%d.json";
  private static final String GPODDER_TOP_TAGS_URL = "http://gpodder.net/api/2/tags/%d.json";

  private static final String ITUNES_BASE_URL = "https://itunes.apple.com";
  private static final String GPODDER_BASE_URL = "http://gpodder.net";

  private static YAPPManager mInstance = null;

  private YAPPManager() {
  }

  /**
   * Swaps the host of a directory URL for the JVM system property yapp.itunes.url or
   * yapp.gpodder.url (a stand-in server, for example); without the property the URL is unchanged.
   */
  private static String atDirectoryBase(String url) {
    // Rebasing works on the unformatted template, so the placeholders pass through intact. Any URL
    // not on the iTunes base is assumed to start with the gpodder base, whose length is cut off
    // before the chosen host is prepended.
    if (url.startsWith(ITUNES_BASE_URL)) {
      return System.getProperty("yapp.itunes.url", ITUNES_BASE_URL) + url.substring(ITUNES_BASE_URL.length());
    }
    return System.getProperty("yapp.gpodder.url", GPODDER_BASE_URL) + url.substring(GPODDER_BASE_URL.length());
  }

  public static YAPPManager getInstance() {
    if (mInstance == null) {
      mInstance = new YAPPManager();
    }
    return mInstance;
  }

  /**
   * Returns distinct tag names in first-seen order: an answer listing news, tech, news gives
   * [news, tech]. A failed request returns an empty list.
   */
  public ArrayList<String> getTopTags(int limit) {
    String url = String.format(Locale.US, atDirectoryBase(GPODDER_TOP_TAGS_URL), limit);
    ArrayList<String> retVal = new ArrayList<String>();
    JSONArray json = getJSONArrayFromURL(url, true);
    if (json != null) {
      for (int x = 0; x < json.length(); x++) {
        String tag = json.optJSONObject(x).optString("tag");
        if (!retVal.contains(tag)) {
          retVal.add(tag);
        }
      }
    }

    return retVal;
  }
  
  public ArrayList<ATOMPodcast> getTopPodcasts(int limit) {
    return getTopGPodderPodcasts(limit);
  }
  
  public ArrayList<ATOMPodcast> getPodcastsForTag(String tag, int limit) {
    // The tag fills %s and the limit fills %d, in that order.
    String url = String.format(Locale.US, atDirectoryBase(GPODDER_PODCASTS_FOR_TAG), tag, limit);
    return getPodcastListFromGPODDERURL(url);
  }
  
  public ArrayList<ATOMPodcast> searchiTunesForPodcastsByQuery(String query, int limit) {
    String url = "";
    try {
      // URLEncoder applies form encoding, so a query such as daily news is sent as daily+news.
      url = String.format(Locale.US, atDirectoryBase(ITUNES_SEARCH_FOR_PODCASTS), URLEncoder.encode(query, "UTF-8"), limit);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    ArrayList<ATOMPodcast> retVal = new ArrayList<ATOMPodcast>();
    JSONObject json = getJSONFromURL(url, true);
    if (json != null) {
      // Only the results array is read; null entries are skipped and optString yields an empty
      // string for any missing field. Search hits get an empty description, and every entry starts
      // unsubscribed with auto-update off.
      JSONArray results = json.optJSONArray("results");
      if (results != null) {
        for (int x = 0; x < results.length(); x++) {
          JSONObject jsonPodcast = results.optJSONObject(x);
          if (jsonPodcast != null) {
            ATOMPodcast podcast = new ATOMPodcast();
            podcast.autoUpdate = false;
            podcast.isSubscribed = false;
            podcast.url = jsonPodcast.optString("feedUrl");
            podcast.description = "";
            podcast.image_url = jsonPodcast.optString("artworkUrl600");
            podcast.title = jsonPodcast.optString("collectionName");
  
            retVal.add(podcast);
          }
        }
      }
    }

    return retVal;
  }

  public ArrayList<ATOMPodcast> searchGPODDERForPodcastsByQuery(String query, int limit) {
    String url = "";
    try {
      url = String.format(Locale.US, atDirectoryBase(GPODDER_SEARCH_FOR_PODCASTS), URLEncoder.encode(query, "UTF-8"), limit);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return getPodcastListFromGPODDERURL(url);
  }

  private ArrayList<ATOMPodcast> getTopGPodderPodcasts(int limit) {
    String url = String.format(Locale.US, atDirectoryBase(GPODDER_TOP_PODCASTS_URL), limit);
    return getPodcastListFromGPODDERURL(url);
  }
  
  /**
   * Expects a top-level JSON array of objects with url, description, logo_url and title; a failed
   * or non-array response yields an empty list rather than null.
   */
  private ArrayList<ATOMPodcast> getPodcastListFromGPODDERURL(String url) {
    ArrayList<ATOMPodcast> retVal = new ArrayList<ATOMPodcast>();
    JSONArray json = getJSONArrayFromURL(url, true);
    if (json != null) {
      for (int x = 0; x < json.length(); x++) {
        JSONObject jsonPodcast = json.optJSONObject(x);
        ATOMPodcast podcast = new ATOMPodcast();
        podcast.autoUpdate = false;
        podcast.isSubscribed = false;
        podcast.url = jsonPodcast.optString("url");
        podcast.description = jsonPodcast.optString("description");
        podcast.image_url = jsonPodcast.optString("logo_url");
        podcast.title = jsonPodcast.optString("title");

        retVal.add(podcast);
      }
    }
    return retVal;
  }
  
  private JSONObject getJSONFromURL(String url, boolean useCache) {
    JSONObject retVal = null;
    InputStream is = null;
    // The whole body is read as UTF-8 before parsing; closeQuietly in finally closes the stream on
    // every path and tolerates the null left by a failed connect. Returns null on I/O or JSON
    // errors.
    try {
      is = getResponseFromURL(url, true);
      String rawJSON = IOUtils.toString(is, "UTF-8");
      retVal = new JSONObject(rawJSON);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    } finally {
      IOUtils.closeQuietly(is);
    }
    return retVal;
  }
  
  /**
   * Same flow as getJSONFromURL, for responses whose top level is an array.
   */
  private JSONArray getJSONArrayFromURL(String url, boolean useCache) {
    JSONArray retVal = null;
    InputStream is = null;
    try {
      is = getResponseFromURL(url, true);
      String rawJSON = IOUtils.toString(is, "UTF-8");
      retVal = new JSONArray(rawJSON);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    } finally {
      IOUtils.closeQuietly(is);
    }
    return retVal;
  }

  /**
   * Parses an OPML response into items; returns null rather than an empty list when the request
   * fails.
   */
  private ArrayList<OPMLItem> getGPodderResultsFromURL(String url) {
    ArrayList<OPMLItem> podcasts = null;
    InputStream is = null;
    try {
      is = getResponseFromURL(url, true);

      if (is != null) {
        OPMLParser parser = new OPMLParser();
        podcasts = parser.parse(is);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      IOUtils.closeQuietly(is);
    }
    return podcasts;
  }

  /**
   * The shorter overloads fill in a null fallback podcast and then useCache=true.
   */
  public ATOMPodcast getPodcastFromATOMURL(String itunesBrowseURL, boolean getAllPodcastEpisodes) {
    return getPodcastFromATOMURL(itunesBrowseURL, getAllPodcastEpisodes, null);
  }

  public ATOMPodcast getPodcastFromATOMURL(String itunesBrowseURL, boolean getAllPodcastEpisodes, ATOMPodcast podcast) {
    return getPodcastFromATOMURL(itunesBrowseURL, getAllPodcastEpisodes, podcast, true);
  }
    
  /**
   * A successful parse replaces the passed podcast instead of updating it, so the argument only
   * matters as the value returned when fetching fails. Either way, a non-null result gets its url
   * set to the requested feed URL, overriding whatever the parser stored.
   */
  public ATOMPodcast getPodcastFromATOMURL(String itunesBrowseURL, boolean getAllPodcastEpisodes, ATOMPodcast podcast, boolean useCache) {
    InputStream is = null;
    try {
      is = getResponseFromURL(itunesBrowseURL, useCache);

      if (is != null) {
        ATOMPodcastParser parser = new ATOMPodcastParser();
        podcast = parser.parse(is, getAllPodcastEpisodes, itunesBrowseURL);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      IOUtils.closeQuietly(is);
    }

    if (podcast != null) {
      podcast.url = itunesBrowseURL;
    }

    return podcast;
  }

  /**
   * getInputStream sends the request and throws IOException when it fails. The caller owns the
   * returned stream and must close it; every caller here does so with closeQuietly. Passing false
   * adds a no-cache request header.
   */
  protected InputStream getResponseFromURL(String apiURL, boolean useCacheIfAvailable) throws IOException {

    URL url = new URL(apiURL);
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

    if (useCacheIfAvailable == false) {
      urlConnection.addRequestProperty("Cache-Control", "no-cache");
    }

    return new BufferedInputStream(urlConnection.getInputStream());
  }
}
