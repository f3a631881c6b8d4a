/*
 * A plain key and value string pair that AppConfig applies as a setting override.
 */
package app.model;

public class NameValue {
    public String key;
    public String value;
}
