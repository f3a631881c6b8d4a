/*
 * Cities loaded by loadCities; the list starts empty and is never null.
 */
package app.tma.result;

import app.tma.model.City;

import java.util.ArrayList;

public class CitiesResult extends BaseResult {

	public ArrayList<City> cities;
	
	public CitiesResult() {
		super();
		this.cities = new ArrayList<City>();
	}
	
}
