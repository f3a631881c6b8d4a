/*
 * A selectable service option with an id, a label and a selected flag that defaults to false.
 */
package app.model;

public class ServiceOption {
    public Boolean selected = false;
    public int id;
    public String label;
}
