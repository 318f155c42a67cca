/*
 * Stand-in for the host SDK: resource URL helpers.
 */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

public class ResourceUtils {

  /** The local file of a file: or vfs: URL. */
  public static File getFile(URL url) {
    try {
      return new File(URLDecoder.decode(url.getPath(), "UTF-8"));
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
