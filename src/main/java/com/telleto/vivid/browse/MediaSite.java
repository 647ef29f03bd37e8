/*
 * Describes one media site parsed from a <MediaSite> XML element: its name, title, path, image and
 * a set of playback and display flags. fromParser uses the "p" attribute to decide whether to
 * parse the element or skip it. parseSite reads each child tag into a field, then configures the
 * container with the name as its id and the image as its URL properties. getTitle returns this
 * class's own title field.
 */
package com.telleto.vivid.browse;

import com.telleto.vivid.MediaUtils;

import java.io.IOException;

import org.jupnp.support.model.WriteStatus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaSite extends MediaEntry {
    String title;
    String description;

    public static MediaSite fromParser(XmlPullParser parser) throws IOException, XmlPullParserException {
        String version = parser.getAttributeValue(null, "p");
        // Sites whose "p" attribute does not contain "a" are skipped
        if (version == null || version.contains("a")) {
            MediaSite site = new MediaSite();
            site.parseSite(parser);
            return site;
        } else {
            // A skipped element is consumed whole and the method returns null, so callers must
            // handle a null site.
            MediaUtils.skipElement(parser);
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUseHeaders(boolean useHeaders) {
        this.useHeaders = useHeaders;
    }

    public String getImage() {
        return image;
    }

    public void setPath(String path) {
        this.path = path;
    }

    String name;

    String path;
    String image;
    boolean newSite;
    boolean free;
    boolean forceProxy;
    boolean playInline;
    boolean airPlay;
    /**
     * Downloads stay disabled and the site stays visible unless the XML says otherwise.
     */
    boolean downloadDisabled = true;
    boolean visible = true;
    boolean useHeaders;
    String insertScript;
    String regex;
    String userAgent;
    String categories;
    boolean keepAds = false;

    public void parseSite(XmlPullParser parser) throws IOException, XmlPullParserException {

        String current = parser.getName();
        // Throws XmlPullParserException unless the parser is on a <MediaSite> start tag.
        parser.require(XmlPullParser.START_TAG, null, "MediaSite");
        parser.nextTag();
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_TAG && "MediaSite".equals(current)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("Name")) {
                    this.name = parser.nextText();
                } else if (name.equals("Title")) {
                    this.title = parser.nextText();
                } else if (name.equals("Description")) {
                    this.description = parser.nextText();
                } else if (name.equals("Path")) {
                    this.path = parser.nextText();
                } else if (name.equals("Image")) {
                    this.image = parser.nextText();
                } else if (name.equals("Path")) {
                    this.path = parser.nextText();
                } else if (name.equals("IsFree")) {
                    // A flag is true only for the exact text "true", so "True" or " true " leave
                    // it false.
                    this.free = parser.nextText().equals("true");
                } else if (name.equals("PlayInline")) {
                    this.playInline = parser.nextText().equals("true");
                } else if (name.equals("AirPlay") || name.equals("Hls")) {
                    // AirPlay and Hls share one field, so whichever appears last wins.
                    this.airPlay = parser.nextText().equals("true");
                } else if (name.equals("IsNew")) {
                    this.newSite = parser.nextText().equals("true");
                } else if (name.equals("ForceProxy")) {
                    this.forceProxy = parser.nextText().equals("true");
                } else if (name.equals("RegularExpression")) {
                    this.regex = parser.nextText();
                } else if (name.equals("UA")) {
                    this.userAgent = parser.nextText();
                } else if (name.equals("InsertScript")) {
                    // Script and category texts are trimmed, while the other texts are kept as
                    // read.
                    this.insertScript = parser.nextText().trim();
                } else if (name.equals("Categories")) {
                    this.categories = parser.nextText().trim();
                } else if (name.equals("DownloadDisabled")) {
                    this.downloadDisabled = parser.nextText().equals("true");
                } else if (name.equals("Visible")) {
                    this.visible = parser.nextText().equals("true");
                } else if (name.equals("UseHeaders")) {
                    this.useHeaders = parser.nextText().equals("true");
                }
                else if (name.equals("KeepAds")) {
                    this.keepAds = parser.nextText().equals("true");
                }
                else {
                    // Unrecognised children are skipped by reading their text, so they must hold
                    // text only.
                    parser.nextText();
                }
                parser.nextTag();
                eventType = parser.getEventType();
            }
        }
        // The site's id is the Name text, and it stays null when there is no Name element.
        setId(this.name);
        setTitle(title);
        // creator is not read from the XML, so whatever the inherited field holds is passed
        // through.
        setCreator(creator);
        setClazz(ItemClass.CONTAINER);
        // Unlike MediaFolder, sites are marked restricted.
        setRestricted(true);
        setSearchable(false);
        setWriteStatus(WriteStatus.NOT_WRITABLE);
        addUrlProperties(this.image);
    }

    public String getPath() {
        return path;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isPlayInline() {
        return playInline;
    }

    public boolean isAirPlay() {
        return airPlay;
    }

    public boolean isNew() {
        return newSite;
    }

    @Override
    public String getTitle() {

        return title;
    }

    public boolean isForceProxy() {
        return forceProxy;
    }

    public boolean isDownloadDisabled() {
        return downloadDisabled;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getInsertScript() {
        return insertScript;
    }

    public String getCategories() {
        return categories;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isUseHeaders() {
        return useHeaders;
    }

    public boolean isKeepAds() {
        return keepAds;
    }
}
