/*
 * Checks how a RageComic is built from one post's JSON, using a fixed id, a padded and
 * entity-encoded title and a creation time in seconds. Only the domain, URL and thumbnail vary
 * between cases. The first test covers how page links become direct image URLs, and the second
 * covers thumbnails, the title and the creation date.
 */
package com.cytetec.ragecomics;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.*;

public class RageComicRulesTest extends AppTestCase {

    private static RageComic post(String domain, String url, String thumbnail) throws Exception {
        return new RageComic(new JSONObject().put("id", "q7r2z").put("domain", domain)
                .put("url", url).put("thumbnail", thumbnail)
                .put("title", "  Me &amp; &lt;3 &gt;:(  ").put("created_utc", 1335010000L));
    }

    @Test
    public void pageLinksBecomeDirectImages() throws Exception {
        // Page links on this image host become its "i." host plus ".png"; a query and a fragment
        // are dropped, and so is the trailing "+" on the second host.
        assertEquals("http://i.imgur.com/Hw3nB7c.png", post("imgur.com", "http://imgur.com/Hw3nB7c", "").getUrl());
        assertEquals("http://i.imgur.com/Qe4r5Tf.png", post("imgur.com", "http://imgur.com/Qe4r5Tf?full#top", "").getUrl());
        assertEquals("http://i.eho.st/kd82mf.png", post("eho.st", "http://eho.st/kd82mf+", "").getUrl());
        // A URL that already points at an image file is kept as it is.
        assertEquals("http://i.imgur.com/a.JPG", post("i.imgur.com", "http://i.imgur.com/a.JPG", "").getUrl());
        // A "self" post is a text page and not an image, so its URL stays the page URL.
        RageComic page = post("self.f", "http://www.reddit.com/r/f/comments/q7r2z/", "self");
        assertFalse(page.isImage());
        assertEquals("http://www.reddit.com/r/f/comments/q7r2z/", page.getUrl());
    }

    @Test
    public void thumbnailsTitleAndCreatedTime() throws Exception {
        // With a "default" thumbnail the image URL is used, with "s" added before the extension.
        assertEquals("http://i.imgur.com/Lp5vX9ds.png",
                post("i.imgur.com", "http://i.imgur.com/Lp5vX9d.png", "default").getThumbnail());
        // A path relative to the site is resolved against the site root.
        assertEquals("http://www.reddit.com/static/t.png",
                post("self.f", "http://www.reddit.com/r/f/", "/static/t.png").getThumbnail());
        assertNull(post("self.f", "http://www.reddit.com/r/f/", "self").getThumbnail());
        assertEquals("https://thumbs.redditmedia.com/t.png",
                post("self.f", "http://www.reddit.com/r/f/", "https://thumbs.redditmedia.com/t.png").getThumbnail());
        RageComic comic = post("i.imgur.com", "http://i.imgur.com/Rg4kP2a.png",
                "http://thumbs.redditmedia.com/Rg4kP2a_t.png");
        assertEquals("http://thumbs.redditmedia.com/Rg4kP2a_t.png", comic.getThumbnail());
        assertEquals("Me & <3 >:(", comic.getTitle());
        // created_utc is in seconds, and the date is that value times 1000 in milliseconds.
        assertEquals(new Date(1335010000000L), comic.getCreated());
    }
}
