// Stand-in of the host platform (its real code is not available): sends a file to the web client.
package com.elnovio.pl.web.util;

import com.elnovio.pl.system.dependency.PLDependencies;
import com.elnovio.pl.web.controller.WebController.Response;

import java.io.IOException;
import java.io.InputStream;

public class WebFileUtil {
  /** Writes length bytes of the stream to the current response as a download of that name. */
  public static void copyStreamToClient(String contentType, String fileName, InputStream in, int length) throws IOException {
    Response response = PLDependencies.getWebController().getResponse();
    if (response == null) {
      throw new IllegalStateException("No current HTTP response");
    }
    response.setContentType(contentType);
    response.setFileName(fileName);
    response.getOutputStream().write(in.readNBytes(length));
    response.getOutputStream().flush();
  }
}
