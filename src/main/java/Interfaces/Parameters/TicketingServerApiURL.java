package Interfaces.Parameters;

/**
 * Base URLs of the ticketing web service, one per environment; ServerManager appends each request
 * path to the one its production flag picks. Parameters.config may carry it as
 * "ticketingServerApiURL": {"productionBaseUrl": .., "testBaseUrl": ..}.
 */
public class TicketingServerApiURL {

    private String productionBaseUrl;
    private String testBaseUrl;

    public TicketingServerApiURL(String productionBaseUrl, String testBaseUrl) {
        this.productionBaseUrl = productionBaseUrl;
        this.testBaseUrl = testBaseUrl;
    }

    public String getProductionBaseUrl() {
        return productionBaseUrl;
    }

    public void setProductionBaseUrl(String productionBaseUrl) {
        this.productionBaseUrl = productionBaseUrl;
    }

    public String getTestBaseUrl() {
        return testBaseUrl;
    }

    public void setTestBaseUrl(String testBaseUrl) {
        this.testBaseUrl = testBaseUrl;
    }
}
