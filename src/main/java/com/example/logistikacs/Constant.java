package com.example.logistikacs;

public class Constant {
    /**
     * Base address ending in a slash. Endpoint file names are appended directly, as in URL +
     * "delivery_find_driver.php". The system property logistikacs.url points it elsewhere.
     */
    public static final String URL = System.getProperty("logistikacs.url", "https://www.freight-app.example/");
}
