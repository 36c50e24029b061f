/*
 * Carries one price code with its entry count and revenue as plain ints, all 0 until set, with no
 * link between them and no overflow check.
 */
package entities;

public class TransactionSummary {
    private int priceCode;
    private int entries;
    private int revenue;
    
    public TransactionSummary() {
    	
    }

	public int getPriceCode() {
		return priceCode;
	}

	public void setPriceCode(int priceCode) {
		this.priceCode = priceCode;
	}

	public int getEntries() {
		return entries;
	}

	public void setEntries(int entries) {
		this.entries = entries;
	}

	public int getRevenue() {
		return revenue;
	}

	public void setRevenue(int revenue) {
		this.revenue = revenue;
	}
    
    
}
