package Interfaces.pointinpolygon;

import java.util.ArrayList;

import utils.LatLng;

/**
 * One zone of zones.json, filled by Gson: its name (the polygon number as text) and its corner
 * points in order, the last joined back to the first.
 */
public class Poly {

    private String name;
    private ArrayList<LatLng> coordinates;

    public String getName() {
        return name;
    }

    public ArrayList<LatLng> getCoordinates() {
        return coordinates;
    }
}
