/*
 * Retrofit interface for one GET request that sends nid, version and screen density and returns a
 * LatestVersion.
 */
package com.ixlazo.api;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * The update server's API.
 */
public interface IxlazoService {

    @GET("/api/latestVersion")
    LatestVersion getLatestVersion(@Query("nid") int nid, @Query("version") int version,
                                   @Query("screen_density") String screenDensity);
}
