/*
 * The constructor loads named polygons from a JSON file once and stores them in a map keyed by
 * each polygon's name parsed as an integer. Queries then ask whether a latitude/longitude lies
 * inside the polygon with a given number, which is answered by passing that polygon's coordinates
 * to PolyUtil.containsLocation.
 */
package Interfaces.pointinpolygon;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PointInPolygon {

    /**
     * Stays null if the file cannot be opened, and isPointInPolygon treats that the same as having
     * no polygons.
     */
    HashMap<Integer, Poly> polygons;

    public PointInPolygon(String path) {
        
        Type listType = new TypeToken<ArrayList<Poly>>() {
        }.getType();
        
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(path));
            Gson gson = new Gson();
            ArrayList<Poly> polys = gson.fromJson(bufferedReader, listType);
            polygons = new HashMap();
            for(Poly polygon: polys){
                // Integer.valueOf throws NumberFormatException when a name is not numeric, and a
                // repeated name replaces the polygon loaded earlier under that key.
                polygons.put(Integer.valueOf(polygon.getName()), polygon);
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(PointInPolygon.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(PointInPolygon.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public boolean isPointInPolygon(double lat, double lon, int polygonNum){
        
        // An unknown polygon number returns false rather than failing; for example, asking for 210
        // when no polygon is named "210" gives false.
        if((polygons == null) || (polygons.isEmpty()) || (!polygons.containsKey(polygonNum))){
            return false;
        }
        return (PolyUtil.containsLocation(lat, lon, polygons.get(polygonNum).getCoordinates(), false));
       
    }
    
    public static void main(String[] args) {
        
        PointInPolygon pointInPolygon = new PointInPolygon("C:/Users/demo/Desktop/modiinroute.txt");
        
        System.out.println("" + pointInPolygon.isPointInPolygon(32.14641, 34.79267, 210));
    }
    
}
