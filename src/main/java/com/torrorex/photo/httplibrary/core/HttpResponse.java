package com.torrorex.photo.httplibrary.core;

/**
 * Base of every response class. A response class declares the fields of the server's JSON answer
 * under the same names (see {@link HttpRequest#parse(String)}); this base adds none, so no field
 * name is taken from a subclass.
 */
public class HttpResponse {
}
