/*
 * Wraps a linked list of Bike objects. The list is built empty or from a JSON array whose object
 * elements each become a Bike, and callers add to it, index it, count it and iterate over it.
 */
package com.valdefen.valdefen.objects;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BikeList implements Iterable<Bike> {

	// ---------------------------------------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------------------------------------
	private LinkedList<Bike> bikes;
	
	// ---------------------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------------------
	public BikeList() {
		bikes = new LinkedList<Bike>();
	}

	/**
	 * Elements are read in array order, so a bike's list position matches its array index unless
	 * an earlier element was skipped.
	 */
	public BikeList(JSONArray bikeArray) {
		if(bikeArray != null) {
			bikes = new LinkedList<Bike>();
			int count = bikeArray.length();
			for(int i = 0; i < count; i++) 
			{
				// An element that is not a JSON object is skipped; the other bikes stay in the list.
				try {
					JSONObject bikeJSON = bikeArray.getJSONObject(i);
					Bike bike = new Bike(bikeJSON);
					bikes.add(bike);
				} catch(JSONException e) {
				}
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	// Public Methods
	// ---------------------------------------------------------------------------------------------
	public LinkedList<Bike> getBikeList() { return bikes; }
	
	/**
	 * Indexed access walks the linked list, so the cost grows with pos; an index outside 0 to size
	 * minus one throws IndexOutOfBoundsException.
	 */
	public Bike getBike(int pos) { return bikes.get(pos); }
	
	public void addBike(Bike bike) { bikes.add(bike); }
	
	public int size() { return bikes.size(); }

	// ---------------------------------------------------------------------------------------------
	// Interface Iterable
	// ---------------------------------------------------------------------------------------------	
	public Iterator<Bike> iterator() {
		// Returns the list's own iterator, so removing through it changes this BikeList.
		return bikes.iterator();
	}
}
