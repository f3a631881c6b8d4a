/*
 * A plain pair of a contact's first name and phone number.
 */
package app.model;

public class ContactInfo {
    public String firstName;
    public String phoneNumber;
}
