package com.briberia.xadmin.client;

/**
 * Dummy class containing commodity methods to interact with various console log systems
 */
public class ConsoleLogger {

    /**
     * Method writing to the browser console
     */
    public static native void log(String message) /*-{
       if ($wnd.console) {
           $wnd.console.log(message);
       }
   }-*/;
}
