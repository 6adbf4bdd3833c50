package de.lanbera.airid.howto.egk.util;

/**
 * A class containing constants used throughout the application.
 */
public class Constants {

   /**
    * One shared tag, so a single logcat filter catches the output of every class that uses it.
    */
   public static final String LOG_TAG = "EGK Sample";

}
