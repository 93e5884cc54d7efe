package com.alvilin.plugincenter.media.player.tvimpl.carousel.proxy;

/**
 * HTTP method enumeration
 */
public enum Method {
    /**
     * get http method
     */
    GET,
    
    /**
     * put http method
     */
    PUT,
    
    /**
     * post http method
     */
    POST,
    
    /**
     * delete http method
     */
    DELETE,
    
    /**
     * head http method
     */
    HEAD,
    
    /**
     * options http method
     */
    OPTIONS;

    /**
     * Case-insensitive name match, e.g. "get" gives GET. Null or unknown input such as "PATCH"
     * gives null.
     */
    static Method lookup(String method) {
        for (Method m : Method.values()) {
            if (m.toString().equalsIgnoreCase(method)) {
                return m;
            }
        }
        return null;
    }
}
