package org.weldabex;

/** The same logger as CoreLog, under the name the api package uses. */
public class Log extends CoreLog {
}
