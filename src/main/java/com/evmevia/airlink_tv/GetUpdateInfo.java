/*
 * Fetches a URL over HTTP and returns the whole response body as UTF-8 text. The connection is
 * disconnected in the finally block whether or not the read succeeds.
 */
package com.evmevia.airlink_tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetUpdateInfo {
  public static String getUpdataVerJSON(String url) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      InputStream is = conn.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte buf[] = new byte[1024];
      int numread;
      // Loops until read returns -1 at the end of the stream, appending each chunk of up to 1024
      // bytes in order.
      while ((numread = is.read(buf)) > 0) {
        body.write(buf, 0, numread);
      }
      is.close();
      return body.toString("UTF-8");
    } finally {
      conn.disconnect();
    }
  }
}
