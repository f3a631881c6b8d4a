/*
 * Card token as parsed by createToken; used and authorized are Boolean so that a JSON null stays
 * null.
 */
package app.payment.model;

public class CardToken {

    public String  id;
    public int     createdAt;
    public Boolean used;

    public String  company;
    public String  last4;
    public int     expiryYear;
    public int     expiryMonth;
    public String  firstName;
    public String  lastName;
    public int     cardCreatedAt;
    public Boolean authorized;

}
