package Interfaces.Agency;

/**
 * One entry of Agencies.json, filled by Gson. Keyed by agencyId in MainManager.agencies; the name
 * is shown as the operator, acquirer or issuer in the card texts.
 */
public class Agency {

    private int agencyId;
    private String agencyName;

    public int getAgencyId() {
        return agencyId;
    }

    public String getAgencyName() {
        return agencyName;
    }
}
