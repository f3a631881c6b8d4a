/*
 * A plain holder for a card's holder name, number and validity flag.
 */
package app.model;

public class CardData {
    public String holder;
    public String number;
    public Boolean valid;
}
