/*
 * Holds one post read from a JSON object: domain, thumbnail, url, title, creation time and id. The
 * constructor makes the thumbnail an absolute http or https address or null, unescapes three HTML
 * entities in the title, and turns imgur and eho.st page links into direct image links.
 * getThumbnail builds an imgur thumbnail address when none was stored. The class is Serializable
 * so a comic can travel in an intent extra.
 */
package com.cytetec.ragecomics;

import android.net.Uri;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RageComic implements Serializable {
  private static final long serialVersionUID = -9035023077744446093L;

  protected String mDomain;
  protected String mThumbnail;
  protected String mUrl;
  protected String mComicId;
  protected Date mCreated;
  protected String mTitle;

  public RageComic(JSONObject obj) {
    // getJSONString gives null for a missing key, so every text field may be null.
    mDomain = getJSONString(obj, "domain");

    // Thumbnail
    mThumbnail = getJSONString(obj, "thumbnail");
    if (mThumbnail != null) {
      if (mThumbnail.startsWith("/")) {
        mThumbnail = String.format("http://www.reddit.com%s", mThumbnail);
      }
      if (!(mThumbnail.startsWith("http://") || mThumbnail.startsWith("https://"))) {
        // It doesn't seem to work with other protocols...
        mThumbnail = null;
      }
    }

    // URL
    mUrl = getJSONString(obj, "url");

    // Title
    mTitle = getJSONString(obj, "title");
    if (mTitle != null) {
      mTitle = mTitle.trim();
      // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
      mTitle = mTitle.replace("&lt;", "<");
      mTitle = mTitle.replace("&gt;", ">");
      mTitle = mTitle.replace("&amp;", "&");
    }

    // Created
    try {
      long created = obj.getLong("created_utc");
      // The field holds seconds; the long product gives milliseconds for Date.
      mCreated = new Date(created * 1000L);
    } catch (JSONException err) {
      err.printStackTrace();
      mCreated = null;
    }

    // Try to get final image URL out of known source
    if (!isImage()) {
      if (domainIsImgur()) {
        removeUrlQueryAndFragment();

        if (!isImage()) {
          mUrl += ".png";
        }
      } else if (mDomain.contains("eho.st")) {
        removeUrlQueryAndFragment();

        // A trailing "+" is removed before an extension is added.
        if (mUrl.endsWith("+")) {
          mUrl = mUrl.substring(0, mUrl.length() - 1);
        }

        if (!isImage()) {
          mUrl += ".png";
        }
      }
    }

    // Id
    mComicId = getJSONString(obj, "id");
  }

  public RageComic() {
  }

  public String getDomain() {
    return mDomain;
  }

  public void setDomain(String domain) {
    mDomain = domain;
  }

  public String getThumbnail() {
    String thumb = null;
    if (mThumbnail != null) {
      thumb = mThumbnail;
    } else {
      if (domainIsImgur()) {
        Uri uri = Uri.parse(mUrl);
        String path = uri.getPath();
        String[] parts = path.split("\\.", 2);

        if (parts.length == 2) {
          // Append the 's' before the extension of the imgur file. This is a
          // thumbnail
          // version of the image
          thumb = String.format("http://i.imgur.com%ss.%s", parts[0], parts[1]);
        }
      }
    }

    return thumb;
  }

  public void setThumbnail(String thumbnail) {
    mThumbnail = thumbnail;
  }

  public String getUrl() {
    return mUrl;
  }

  public void setUrl(String url) {
    mUrl = url;
  }

  public Date getCreated() {
    return mCreated;
  }

  public void setCreated(Date created) {
    mCreated = created;
  }

  public String getTitle() {
    return mTitle;
  }

  public void setTitle(String title) {
    mTitle = title;
  }

  public String getComicId() {
    return mComicId;
  }

  public void setComicId(String id) {
    mComicId = id;
  }

  public boolean isImage() {
    // The check ignores case, so ".PNG" also counts.
    String lower = mUrl.toLowerCase();

    return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
        || lower.endsWith(".gif") || lower.endsWith(".bmp");
  }

  public String getRageComicsUrl() {
    return String.format("http://ragecomics.com/r/%s", mComicId);
  }

  public String getRageComicsShortUrl() {
    return String.format("http://rage.gs/r/%s", mComicId);
  }

  private String getFinalHost(Uri uri) {
    String host = uri.getHost();

    // Any host containing imgur.com or eho.st is replaced by its i. image host.
    if (host.contains("imgur.com")) {
      host = "i.imgur.com";
    } else if (host.contains("eho.st")) {
      host = "i.eho.st";
    }

    return host;
  }

  private void removeUrlQueryAndFragment() {
    Uri uri = Uri.parse(mUrl);

    // getPort is -1 when the URL has no port; the rebuilt URL keeps scheme, host, port and path
    // and drops query and fragment.
    if (uri.getPort() >= 0) {
      mUrl = String.format("%s://%s:%d%s", uri.getScheme(), getFinalHost(uri), uri.getPort(),
          uri.getPath());
    } else {
      mUrl = String.format("%s://%s%s", uri.getScheme(), getFinalHost(uri), uri.getPath());
    }
  }

  private boolean domainIsImgur() {
    // Matches imgur.com itself or any subdomain of it.
    return mDomain != null
        && (mDomain.equals("imgur.com") || mDomain.equals("i.imgur.com") || mDomain.endsWith(".imgur.com"));
  }

  private static String getJSONString(JSONObject obj, String name) {
    String res;
    try {
      res = obj.getString(name);
    } catch (JSONException err) {
      err.printStackTrace();
      res = null;
    }
    return res;
  }
}
