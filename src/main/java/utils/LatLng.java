package utils;

/**
 * A position in degrees. zones.json writes each corner as {"latitude": .., "longitude": ..}.
 */
public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
