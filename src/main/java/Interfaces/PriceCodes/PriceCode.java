/*
 * Holds one numeric price code and its price tables, grouped as day, night and holiday arrays of
 * entries that each pair a profile type with an integer price. All members are plain getters and
 * setters with no checks, so any array may be null or empty and is kept exactly as passed.
 */
package Interfaces.PriceCodes;

public class PriceCode {

    private int priceCode;
    private Type types;

    public int getPriceCode() {
        return priceCode;
    }

    public void setPriceCode(int priceCode) {
        this.priceCode = priceCode;
    }

    public Type getTypes() {
        return types;
    }

    public void setTypes(Type types) {
        this.types = types;
    }

    /**
     * Type and Price are non-static inner classes, so Java code must create them through an
     * enclosing instance, as in priceCode.new Type() and type.new Price().
     */
    public class Type{

        private Price[] day;
        private Price[] night;
        private Price[] holiday;

        public Price[] getDay() {
            return day;
        }

        public void setDay(Price[] day) {
            this.day = day;
        }

        public Price[] getNight() {
            return night;
        }

        public void setNight(Price[] night) {
            this.night = night;
        }

        public Price[] getHoliday() {
            return holiday;
        }

        public void setHoliday(Price[] holiday) {
            this.holiday = holiday;
        }

        public class Price{
            int profileType;
            int price;

            public int getProfileType() {
                return profileType;
            }

            public void setProfileType(int profileType) {
                this.profileType = profileType;
            }

            public int getPrice() {
                return price;
            }

            public void setPrice(int price) {
                this.price = price;
            }
        }
    }
}
