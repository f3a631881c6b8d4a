/*
 * A card entry whose getBrandName turns the code MD, MC or VI into a brand name and any other code
 * into "".
 */
package app.model;

public class CardInfo {
    public String name;
    public String code;
    public String pan;
    public Boolean expired;

    public String getBrandName() {
        // code must be non-null, because a switch on a null String throws NullPointerException.
        switch(code) {
            case "MD":
                return "Maestro";
            case "MC":
                return "Master Card";
            case "VI":
                return "Visa";
        }
        return "";
    }
}
