/*
 * The HTTP verbs a request can use; execute sends the constant's name as the method.
 */
package com.drateno.httpclient;

public enum RequestMethod {
    GET, POST
}
