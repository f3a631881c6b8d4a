/*
 * A city from the catalog with its corporates; a new city starts active with an empty corporate
 * list.
 */
package app.tma.model;

import java.util.ArrayList;
import java.util.Iterator;

public class City {

	public String 					name;
	public double 					lat;
	public double  					lng;
	public boolean 					active;
	public int     					maxDistance;
	public ArrayList<Corporate> 	corporates;
	
	public City() {
		this.lat = 0;
		this.lng = 0;
		this.active = true;
		this.maxDistance = 0;
		this.corporates = new ArrayList<Corporate>();
	}
	
	/**
	 * True only when the city itself is active and at least one corporate is active; an empty list
	 * gives false.
	 */
	public boolean hasActiveCorporate() {
		boolean act = false;
		Iterator<Corporate> i = this.corporates.iterator();
        while (i.hasNext()) {
        	Corporate corp = i.next();
        	if (corp.active) {
        		act = true;
        		break;
        	}
        }
		return (this.active && act);
	}
	
}
