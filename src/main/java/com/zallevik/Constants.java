/*
 * Holds one shared string constant with the app's web host address.
 */
package com.zallevik;

public interface Constants {
    String ZALLEVIK_URL = "https://www.app-host.example";
}
