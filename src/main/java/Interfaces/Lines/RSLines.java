package Interfaces.Lines;

import java.util.ArrayList;

/**
 * One route system of TripsInterface.json or EmptyTrips.json, filled by Gson from an element of
 * the file's routeSystems array. Only its lines are read.
 */
public class RSLines {

    private Line[] lines;

    public Line[] getLines() {
        return lines;
    }

    /**
     * A line of the route system. polygonArr lists the zone polygons the line passes, in travel
     * order, and stops lists its stops; getEmptyTrips reads the first stop, so a line needs one.
     */
    public class Line {

        private String rte;
        private String lineWithoutLetter;
        private String lineLetter;
        private int direction;
        private String alternate;
        private ArrayList<Integer> polygonArr;
        private Stop[] stops;

        public String getRte() {
            return rte;
        }

        /**
         * The line number as text without its letter; openTripToDataBase parses it as an int.
         */
        public String getLineWithoutLetter() {
            return lineWithoutLetter;
        }

        public String getLineLetter() {
            return lineLetter;
        }

        public int getDirection() {
            return direction;
        }

        public String getAlternate() {
            return alternate;
        }

        public ArrayList<Integer> getPolygonArr() {
            return polygonArr;
        }

        public Stop[] getStops() {
            return stops;
        }

        /**
         * A stop of the line: its index on the line, its stop number and its position in degrees.
         */
        public class Stop {

            private int index;
            private long stopNumber;
            private double lat;
            private double lon;

            public int getIndex() {
                return index;
            }

            public long getStopNumber() {
                return stopNumber;
            }

            public double getLat() {
                return lat;
            }

            public double getLon() {
                return lon;
            }
        }
    }
}
