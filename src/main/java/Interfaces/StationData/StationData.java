/*
 * Models a station as a tree of nested beans. A station has a description, a polygon number, a
 * current azmash value and a map of trips keyed by Integer. Each trip holds a destination polygon,
 * its PriceCodes, further price codes grouped by source azmash and operator, contract numbers and
 * an interchange flag. Every inner class is non-static, so code must create a trip as
 * stationData.new StationDataTrip(), and each deeper level likewise needs its parent instance.
 * Getters return the stored map and arrays themselves, so a caller that modifies them modifies
 * this object.
 */
package Interfaces.StationData;

import java.util.HashMap;

public class StationData implements Cloneable{

    private String description;
    private int polygonNum;
    private int currentAzmash;
    /**
     * Null until setStationDataTrips is called, so callers must check it before iterating or
     * looking up a trip.
     */
    private HashMap<Integer, StationDataTrip> stationDataTrips;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPolygonNum() {
        return polygonNum;
    }

    public void setPolygonNum(int polygonNum) {
        this.polygonNum = polygonNum;
    }

    public int getCurrentAzmash() {
        return currentAzmash;
    }

    public void setCurrentAzmash(int currentAzmash) {
        this.currentAzmash = currentAzmash;
    }

    public HashMap<Integer, StationDataTrip> getStationDataTrips() {
        return stationDataTrips;
    }

    public void setStationDataTrips(HashMap<Integer, StationDataTrip> stationDataTrips) {
        this.stationDataTrips = stationDataTrips;
    }

    public class StationDataTrip{

        private int destinationPolygonNum;
        private PriceCodes priceCodes;
        /**
         * One entry per alternative set. Each entry pairs a source azmash with per-operator
         * price-code lists and a separate priceCodesInterchangeTo value.
         */
        private OtherPriceCodes[] otherPriceCodes;
        /**
         * A trip-level field, separate from the contracts array that StationDataRS holds for the
         * whole route system.
         */
        private int[] contracts;
        /**
         * Being a primitive boolean, it reads false until it is set.
         */
        private boolean interchangeRight;

        public int getDestinationPolygonNum() {
            return destinationPolygonNum;
        }

        public void setDestinationPolygonNum(int destinationPolygonNum) {
            this.destinationPolygonNum = destinationPolygonNum;
        }

        public PriceCodes getPriceCodes() {
            return priceCodes;
        }

        public void setPriceCodes(PriceCodes priceCodes) {
            this.priceCodes = priceCodes;
        }

        public OtherPriceCodes[] getOtherPriceCodes() {
            return otherPriceCodes;
        }

        public void setOtherPriceCodes(OtherPriceCodes[] otherPriceCodes) {
            this.otherPriceCodes = otherPriceCodes;
        }

        public int[] getContracts() {
            return contracts;
        }

        public void setContracts(int[] contracts) {
            this.contracts = contracts;
        }

        public boolean isInterchangeRight() {
            return interchangeRight;
        }

        public void setInterchangeRight(boolean interchangeRight) {
            this.interchangeRight = interchangeRight;
        }

        public class OtherPriceCodes{

            private int azmash_src;
            private PriceCodeList[] priceCodesList;
            private PriceCodes priceCodesInterchangeTo;

            public int getAzmash_src() {
                return azmash_src;
            }

            public void setAzmash_src(int azmash_src) {
                this.azmash_src = azmash_src;
            }

            public PriceCodeList[] getPriceCodesList() {
                return priceCodesList;
            }

            public void setPriceCodesList(PriceCodeList[] priceCodesList) {
                this.priceCodesList = priceCodesList;
            }

            public PriceCodes getPriceCodesInterchangeTo() {
                return priceCodesInterchangeTo;
            }

            public void setPriceCodesInterchangeTo(PriceCodes priceCodesInterchangeTo) {
                this.priceCodesInterchangeTo = priceCodesInterchangeTo;
            }

            /**
             * Groups clusters under a single operator number, and each cluster maps an int code to
             * its own PriceCodes details.
             */
            public class PriceCodeList{

                private int operator;
                private Clusters[] clusters;

                public int getOperator() {
                    return operator;
                }

                public void setOperator(int operator) {
                    this.operator = operator;
                }

                public Clusters[] getClusters() {
                    return clusters;
                }

                public void setClusters(Clusters[] clusters) {
                    this.clusters = clusters;
                }

                public class Clusters{

                    private int code;
                    private PriceCodes codeDetails;

                    public int getCode() {
                        return code;
                    }

                    public void setCode(int code) {
                        this.code = code;
                    }

                    public PriceCodes getCodeDetails() {
                        return codeDetails;
                    }

                    public void setCodeDetails(PriceCodes codeDetails) {
                        this.codeDetails = codeDetails;
                    }
                }
            }
        }
    }

    /**
     * Object.clone makes a shallow copy. The clone shares the same stationDataTrips map reference,
     * so adding or removing trips through either object affects both. The int and String fields
     * are independent in each copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Works only because the class implements Cloneable; without that, Object.clone throws
        // CloneNotSupportedException.
        return super.clone();
    }
}
