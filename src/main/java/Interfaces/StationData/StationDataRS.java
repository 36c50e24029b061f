/*
 * Groups the station data of one route system: its id, an array of contract numbers, and a map
 * from Integer keys to StationData. All three are set and read through plain accessors that store
 * whatever they are given.
 */
package Interfaces.StationData;

import java.util.HashMap;

public class StationDataRS {

    private int routeSystemId;
    private int[] contracts;
    private HashMap<Integer, StationData> stationData;

    public int getRouteSystemId() {
        return routeSystemId;
    }

    public void setRouteSystemId(int routeSystemId) {
        this.routeSystemId = routeSystemId;
    }

    public int[] getContracts() {
        return contracts;
    }

    public void setContracts(int[] contracts) {
        this.contracts = contracts;
    }

    public HashMap<Integer, StationData> getStationData() {
        return stationData;
    }

    public void setStationData(HashMap<Integer, StationData> stationData) {
        this.stationData = stationData;
    }
}
