package net.zensalor.android.yapp.model;

/**
 * One podcast outline of an OPML document: its title and feed URL.
 */
public class OPMLItem {
    public String title;
    public String url;
}
