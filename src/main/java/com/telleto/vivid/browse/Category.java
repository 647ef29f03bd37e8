/*
 * Builds a category container from a <Category> XML element read with a pull parser, keeping its
 * id, a title chosen by language, a description and an image. parse stores the requested language
 * before parseCategory runs, because title selection reads it. findContainers treats the child
 * containers as MediaSite entries when filtering them.
 */
package com.telleto.vivid.browse;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.views.OnlineContentView;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Category extends MediaEntry {
    private static final Logger LOG = Logger.getLogger(OnlineContentView.class.getName());

    public static Category parse(XmlPullParser parser, String lang) throws IOException, XmlPullParserException {
        Category category = new Category();
        category.lang = lang;
        category.parseCategory(parser);
        return category;
    }

    public String getDescription() {
        return description;
    }

    String description;

    public List<MediaSite> findContainers(String filter, boolean includePremium) {
        // This is an unchecked cast through a raw List. MediaUtils.filterItems does the filtering.
        return MediaUtils.filterItems((List<MediaSite>) (List) getContainers(), filter, includePremium);
    }

    String lang;

    public void setDescription(String description) {

        this.description = description;
    }

    public void parseCategory(XmlPullParser parser) throws IOException, XmlPullParserException {

        String current = parser.getName();
        // Throws XmlPullParserException unless the parser is on a <Category> start tag.
        parser.require(XmlPullParser.START_TAG, null, "Category");
        String image = null;
        String id = parser.getAttributeValue(null, "id");
        setId(id);
        parser.nextTag();
        int eventType = parser.getEventType();

        // nextText consumes each child's text, then nextTag moves to the next child or to
        // </Category>, whose END_TAG ends the loop.
        while (eventType != XmlPullParser.END_TAG && "Category".equals(current)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("Title")) {
                    // With lang "de" and an untagged "News" followed by a de "Nachrichten", the
                    // second title overwrites the first. In the reverse order the untagged title
                    // is skipped because a title is already set.
                    String titleLang = parser.getAttributeValue(null, "lang");
                    String value = parser.nextText();
                    // Prefer the title in the requested language, else the first one without a language
                    if ((lang != null && lang.equalsIgnoreCase(titleLang)) || (titleLang == null && getTitle() == null)) {
                        setTitle(value);
                    }
                }
                else if (name.equals("Description")) {
                    description = parser.nextText();
                } else if (name.equals("Image")) {
                    image = parser.nextText();
                } else {
                    // Unknown children are skipped by reading their text, so they must not contain
                    // nested elements.
                    parser.nextText();
                }
                parser.nextTag();
                eventType = parser.getEventType();
            }
        }
        if (image != null) {
            // Images that are not URLs are icon names; map the "fa-" prefix to "faw_"
            if (!image.startsWith("http")) {
                // replace changes every occurrence, so "fa-film" becomes "faw_film".
                image = image.replace("fa-", "faw_");
            }
            addUrlProperties(image);
        }
    }
}
