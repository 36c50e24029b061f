package entities;

/**
 * One taxi booking handed to createTaxiBookingTransactions: its id, passenger count, price code,
 * price, reservation status and request id.
 */
public class TransactionData {

    private String transactionId;
    private int passengerCount;
    private int priceCode;
    private int price;
    private int status;
    private long requestId;

    public String getTransactionId() {
        return transactionId;
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    public int getPriceCode() {
        return priceCode;
    }

    public int getPrice() {
        return price;
    }

    public int getStatus() {
        return status;
    }

    public long getRequestId() {
        return requestId;
    }
}
