package com.rentafen.http.client;

/**
 * Class that holds the constants related to the .http module
 *
 */
public class Constants {

    /**
     * Constants to perform request retries.
     */
    public static final int DEFAULT_HTTP_MAX_RETRY = 5;

}
