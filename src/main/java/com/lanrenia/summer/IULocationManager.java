package com.lanrenia.summer;

/**
 * Location manager slot of AppActivity. Nothing creates one in this build.
 */
public class IULocationManager {
}
