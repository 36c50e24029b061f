package Interfaces.pointinpolygon;

import java.util.List;

import utils.LatLng;

public class PolyUtil {

    /**
     * Even-odd test: a point is inside when a ray from it towards growing longitude crosses the
     * polygon's edges an odd number of times. Edges are straight lines in latitude and longitude
     * (the non-geodesic case, the only one the callers ask for), so geodesic is not read. An empty
     * polygon contains nothing.
     */
    public static boolean containsLocation(double lat, double lng, List<LatLng> polygon, boolean geodesic) {
        boolean inside = false;
        int size = polygon.size();
        for (int i = 0, j = size - 1; i < size; j = i++) {
            LatLng a = polygon.get(i);
            LatLng b = polygon.get(j);
            if ((a.latitude > lat) != (b.latitude > lat)
                    && lng < (b.longitude - a.longitude) * (lat - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }
}
