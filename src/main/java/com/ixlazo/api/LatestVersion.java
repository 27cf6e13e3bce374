package com.ixlazo.api;

import java.io.Serializable;
import java.util.Date;

/**
 * The newest resource bundle that the update server offers.
 */
public class LatestVersion implements Serializable {
    private static final long serialVersionUID = 1L;

    public int configurationId;
    public String url;
    public String hash;
    public boolean critical;
    public Date modificationTime;
}
