/*
 * Holds the authority and content URIs that PodcastProvider's UriMatcher and its callers share.
 * The private constructors keep these classes from being instantiated.
 */
package net.zensalor.android.yapp.provider;

import android.net.Uri;

/**
 * URIs of {@link PodcastProvider}. Single rows are ContentUris.withAppendedId(CONTENT_URI, id).
 */
public final class PodcastContract {
    public static final String AUTHORITY = "net.zensalor.android.yapp.podcast";

    private PodcastContract() {
    }

    public static final class Podcasts {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/podcasts");

        private Podcasts() {
        }
    }

    public static final class Episodes {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/episodes");
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/episodes/");

        private Episodes() {
        }
    }
}
