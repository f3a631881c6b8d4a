/*
 * A corporate within a city, starting active with a day tariff of 0 until parsed.
 */
package app.tma.model;

public class Corporate {

	public long    id;
	public String  name;
	public String  phoneNumberMain;
	public String  phoneNumberSecondary;
	public double  tariffDay;
	public boolean active;
	
	public Corporate() {
		this.tariffDay = 0;
		this.active = true;
	}
	
}
