package com.example.logistikacs;

public class Constant {
    /**
     * Base address ending in a slash. Endpoint file names are appended directly, as in URL +
     * "delivery_find_driver.php".
     */
    public static final String URL = "https://www.freight-app.example/";
}
