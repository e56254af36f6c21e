/*
 * Disk cache of the public files that H5 pages load (scripts, styles, images, fonts): a file is
 * fetched once over http(s), kept under a name made from its URL, and served from disk from then
 * on. Pages themselves (text/html) and files of unknown type are not cached.
 */
package h5cache;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class H5ResourceCache {
  private final File directory;

  public H5ResourceCache(File directory) {
    this.directory = directory;
  }

  /** Returns the cached file for url, fetching it first when missing; null lets the WebView load it. */
  public WebResourceResponse open(Uri url) {
    String scheme = url.getScheme();
    String type = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url.toString()));
    if (!("http".equals(scheme) || "https".equals(scheme)) || type == null || type.equals("text/html")) {
      return null;
    }
    try {
      File file = new File(directory, name(url.toString()));
      if (!file.isFile()) fetch(url.toString(), file);
      return new WebResourceResponse(type, null, new FileInputStream(file));
    }
    catch (Exception error) {
      return null;
    }
  }

  private void fetch(String url, File file) throws IOException {
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cache unavailable");
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(10_000);
    File part = new File(directory, file.getName() + ".part");
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("not found");
      try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(part)) {
        byte[] chunk = new byte[8192];
        for (int read; (read = input.read(chunk)) != -1; ) output.write(chunk, 0, read);
      }
      // Renamed only when complete, so a broken download is never served.
      if (!part.renameTo(file)) throw new IOException("cache unavailable");
    }
    finally {
      part.delete();
      connection.disconnect();
    }
  }

  private static String name(String url) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
    return String.format("%064x", new BigInteger(1, digest));
  }
}
