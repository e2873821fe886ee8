/*
 * Walks the feed once with a namespace-aware pull parser and tracks two things as it goes: whether
 * it is inside an image element, and which item, if any, is open. The open episode decides whether
 * title, description and pubDate belong to the item or to the channel. An item is added when its
 * end tag is reached. With getAllEpisodes false, parsing stops after the first kept item. Parser
 * errors surface as IOException.
 */
package net.zensalor.android.yapp.rss;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import net.zensalor.android.yapp.model.ATOMPodcast;
import net.zensalor.android.yapp.model.PodcastEpisode;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an RSS 2.0 podcast feed: the channel's title, description and image, and each item's
 * title, description, enclosure URL and raw pubDate. Items without an enclosure have nothing to
 * download or play and are skipped. Missing texts are left as "".
 */
public class ATOMPodcastParser {
    /**
     * Namespace of the iTunes podcast tags. Its image element is the only namespaced element that
     * is read.
     */
    private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    public ATOMPodcast parse(InputStream in, boolean getAllEpisodes, String feedUrl) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);

            ATOMPodcast podcast = new ATOMPodcast();
            podcast.url = feedUrl;
            podcast.title = "";
            podcast.description = "";
            String itunesImage = null;
            String rssImage = null;
            // True between the image start and end tags, so the image's own title, url and
            // description are not taken for the channel's.
            boolean inImage = false;
            PodcastEpisode episode = null;

            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                // Only elements with no namespace are treated as RSS, so an itunes:title, for
                // example, cannot overwrite the plain title.
                boolean plain = "".equals(parser.getNamespace());
                if (event == XmlPullParser.START_TAG && ITUNES_NS.equals(parser.getNamespace())) {
                    // Only the channel-level image counts. An itunes:image inside an item is
                    // ignored.
                    if ("image".equals(name) && episode == null) {
                        itunesImage = parser.getAttributeValue(null, "href");
                    }
                } else if (event == XmlPullParser.START_TAG && plain) {
                    if ("item".equals(name)) {
                        episode = new PodcastEpisode();
                        episode.podcast_url = feedUrl;
                        episode.title = "";
                        episode.description = "";
                        episode.pubDate = "";
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("url".equals(name) && inImage) {
                        // nextText consumes the element through its end tag, so the loop's next
                        // event is the one after that element.
                        rssImage = parser.nextText().trim();
                    } else if ("enclosure".equals(name) && episode != null) {
                        episode.link = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name) && !inImage) {
                        String title = parser.nextText().trim();
                        if (episode != null) {
                            episode.title = title;
                        } else {
                            podcast.title = title;
                        }
                    } else if ("description".equals(name)) {
                        String description = parser.nextText().trim();
                        if (episode != null) {
                            episode.description = description;
                        } else if (!inImage) {
                            podcast.description = description;
                        }
                    } else if ("pubDate".equals(name) && episode != null) {
                        episode.pubDate = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && plain) {
                    if ("image".equals(name)) {
                        inImage = false;
                    } else if ("item".equals(name) && episode != null) {
                        // An item without an enclosure is dropped here. Even when only one episode
                        // is wanted, parsing then goes on to the next item.
                        if (episode.link != null) {
                            podcast.items.add(episode);
                            // Leaving the loop early still lets the image choice below run, so
                            // image_url is set from whatever images were seen before this point.
                            if (!getAllEpisodes) {
                                break;
                            }
                        }
                        episode = null;
                    }
                }
                event = parser.next();
            }

            // An itunes:image href wins over the RSS image url. With neither present, image_url
            // stays null.
            podcast.image_url = itunesImage != null ? itunesImage : rssImage;
            return podcast;
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }
}
