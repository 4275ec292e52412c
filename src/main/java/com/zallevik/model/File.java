package com.zallevik.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable because it is passed to WebViewActivity as the "file" intent extra.
 */
public class File implements Serializable {
    private String name;
    private String url;
    private Date datetime;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Date getDatetime() {
        return datetime;
    }
}
