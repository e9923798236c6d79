// Stand-in of the host platform (its real code is not available): the web controller and the HTTP response of the current request.
package com.elnovio.pl.web.controller;

import java.io.OutputStream;

public class WebController {
  private final ThreadLocal<Response> _response = new ThreadLocal<>();

  /** The response of the request this thread serves, or null outside a request. */
  public Response getResponse() {
    return _response.get();
  }

  /** Starts (a response) or ends (null) the request of this thread. */
  public void setResponse(Response response) {
    _response.set(response);
  }

  public static class Response {
    private final OutputStream _out;
    private String _contentType;
    private String _fileName;

    public Response(OutputStream out) {
      _out = out;
    }

    public OutputStream getOutputStream() {
      return _out;
    }

    public void setContentType(String contentType) {
      _contentType = contentType;
    }

    public String getFileName() {
      return _fileName;
    }

    public void setFileName(String fileName) {
      _fileName = fileName;
    }
  }
}
